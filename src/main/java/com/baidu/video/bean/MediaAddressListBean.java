/*
 * Describes one slice of a media item: its remote url, a local file path, a size, a duration
 * string and an integer position.
 */
package com.baidu.video.bean;

import android.text.TextUtils;

import com.baidu.video.data.IData;

import java.io.Serializable;

public class MediaAddressListBean implements Serializable, IData {

    private static final long serialVersionUID = 121546846L;
    private String second = "";       // 秒数
    private long fileSize = 0;    // 切片大小
    private int position = 0;
    private String localVideoPath = "";
    private String url = "";    // 实际播放地址

    public MediaAddressListBean() {
        super();
    }


    /**
     * getVideoUrl in PlayerMediaBean passes a seek offset in seconds within this slice as the
     * position, not a list slot.
     */
    public MediaAddressListBean(String _url, int _position) {
        this.url = _url;
        this.position = _position;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public String getSecond() {
        // 需要处理非标准的字符
        if (TextUtils.isEmpty(second)) {
            return "";
        } else {
            // Ideographic full stops become ASCII dots and outer whitespace is dropped, so "12。5 "
            // reads as "12.5".
            return second.replace("。", ".").trim();
        }
    }


    public void setSecond(String second) {
        // null becomes "", so getSecond never sees null.
        this.second = TextUtils.isEmpty(second) ? "" : second;
    }


    public long getFileSize() {
        return fileSize;
    }


    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }


    public String getLocalVideoPath() {
        return localVideoPath;
    }

    public void setLocalVideoPath(String _localVideoPath) {
        localVideoPath = _localVideoPath;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int _position) {
        position = _position;
    }

}
