/*
 * Holds one playable media item split into an ordered list of slices and walks through them with a
 * cursor. init resets the cursor, hasNext and nextUrl advance it one slice at a time, and
 * getVideoUrl repositions it from a seek time in seconds. The isLocal flag decides whether a slice
 * yields its local file path or its remote url. Total size and total seconds are derived from the
 * slices when not set directly. getBeforeSecond uses the cursor to sum the seconds of the slices
 * that precede the current one.
 */
package com.baidu.video.bean;

import android.text.TextUtils;

import com.baidu.video.data.IData;
import com.baidu.video.utils.Logger;
import com.baidu.video.utils.TextContentUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlayerMediaBean implements Serializable, IData {

    private static final long serialVersionUID = 37380817L;
    private long fs = 0;  // 文件总大小
    private String td = ""; // 总时长
    private String ti = ""; // 篇名
    private String vid = ""; // 视频VID
    private boolean isLocal = false;  // 当前播放是否本地播放
    /**
     * Every cursor method reads this list, and replacing it through the setter resets neither
     * index nor a cached fs.
     */
    private List<MediaAddressListBean> videoAddrListBeans = new ArrayList<MediaAddressListBean>();
    private String playUrl = "";
    /**
     * Cursor into videoAddrListBeans: it points to the slice nextUrl returns next, which is one
     * past the slice last chosen.
     */
    private int index = 0;

    /**
     * Returns this so the reset can be chained onto construction or reuse.
     */
    public PlayerMediaBean init() {
        index = 0;
        return this;
    }

    public String getTd() {
        return td;
    }

    public void setTd(String td) {
        this.td = td;
    }

    public String getTi() {
        return ti;
    }

    public void setTi(String ti) {
        this.ti = ti;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    /**
     * 0 means not yet known, so the slice sizes are summed and cached; if the sum is 0 it is redone
     * on every call.
     */
    public long getFs() {
        if (fs == 0) {
            for (int i = 0; i < videoAddrListBeans.size(); i++) {
                fs += videoAddrListBeans.get(i).getFileSize();
            }
        }
        return fs;
    }

    public void setFs(long fs) {
        this.fs = fs;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean islocal) {
        isLocal = islocal;
    }


    public List<MediaAddressListBean> getVideoAddrListBeans() {
        return videoAddrListBeans;
    }


    public void setVideoAddrListBeans(List<MediaAddressListBean> videoAddrListBeans) {
        this.videoAddrListBeans = videoAddrListBeans;
    }

    /**
     * Both branches throw when position is past the end. With an empty list both return "" without
     * touching the list, and a negative position fails inside List.get.
     */
    private String getUrl(int position) {
        String url = "";
        if (isLocal) {
            if (videoAddrListBeans.size() > 0) {
                if (position >= videoAddrListBeans.size()) {
                    throw new IndexOutOfBoundsException("index:" + position + " is out of videoAddrListBeans");
                }
                url = videoAddrListBeans.get(position).getLocalVideoPath();
            }
        } else {
            if (videoAddrListBeans.size() > 0) {
                if (position >= videoAddrListBeans.size()) {
                    throw new IndexOutOfBoundsException("index:" + position + " is out of videoAddrListBeans");
                }
                if (!(videoAddrListBeans.size() == 0)) {
                    url = videoAddrListBeans.get(position).getUrl();
                }
            }
        }

        Logger.debug("index:" + position + " play video url:"
                + url);
        return url;
    }


    public boolean hasNext() {
        if (videoAddrListBeans.size() == 0) {
            return false;
        }
        return index < videoAddrListBeans.size();
    }

    /**
     * index advances even when getUrl throws, so a failing slice yields "" and is skipped rather
     * than retried.
     */
    public String nextUrl() {
        String url = "";
        try {
            url = getUrl(index);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("eorro:\n", e);
        }

        Logger.debug("tt", "next index:" + index);
        index++;
        return url;
    }

    public int getVideoSize() {
        return videoAddrListBeans.size();
    }

    public int getSeekMax() {
        int totalSeconds = 0;
        // 直接读取总时长
        if (!TextUtils.isEmpty(td)) {
            // A non-empty td takes precedence, slice seconds are summed only when td is empty, and
            // a non-positive result is returned as 0.
            totalSeconds = TextContentUtil.get4s5r(td);
        } else {
            // 累加各分片时长
            for (int i = 0; i < videoAddrListBeans.size(); i++) {
                totalSeconds += TextContentUtil.get4s5r(videoAddrListBeans.get(i).getSecond());
            }
        }
        Logger.debug("re:" + totalSeconds);
        return totalSeconds <= 0 ? 0 : totalSeconds;
    }


    // seek的时间单位为s；未找到对应分片时返回null，index置为1
    public MediaAddressListBean getVideoUrl(int seek) {
        MediaAddressListBean slice = null;
        int totalSeconds = 0;
        int temp = 0;
        int count = 0;
        if (videoAddrListBeans.size() == 0) {
            // With no slices the result carries getUrl(0), which is "", and the whole seek as its
            // offset.
            slice = new MediaAddressListBean(getUrl(0), seek);
        } else {
            for (int i = 0; i < videoAddrListBeans.size(); i++) {
                temp = TextContentUtil.get4s5r(videoAddrListBeans.get(i).getSecond().trim());
                totalSeconds += temp;
                // Worked example: if get4s5r gives 10, 20 and 30 for three slices and seek is 25,
                // the loop stops at i=1 with a total of 30. The slice then starts at 30-20=10, its
                // position is the offset 15, and index becomes 2.
                if (totalSeconds >= seek) {
                    temp = totalSeconds - temp;
                    slice = new MediaAddressListBean(getUrl(i), seek - (temp >= 0 ? temp : 0));
                    count = i;
                    break;
                }
            }
        }
        // index is set one past the chosen slice, so the following nextUrl continues with the
        // slice after it.
        index = count + 1;
        return slice;
    }

    /**
     * Sums slices 0 through index-2, which are every slice before the one last chosen; in the
     * example above, index 2 gives 10. With index 0 or 1 the loop does not run and 0 is returned.
     */
    public int getBeforeSecond() {
        int second = 0;
        for (int i = 0; i <= index - 2; i++) {
            second += TextContentUtil.get4s5r(videoAddrListBeans.get(i).getSecond().trim());
        }
        return second;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }
}
