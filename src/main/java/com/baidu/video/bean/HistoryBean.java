/*
 * A persistable record that ORMLite maps to one table row. It holds a video's identifiers,
 * playback position strings, progress, file details, and two sets of thumbnail strings with their
 * scale factors. ORMLite builds rows through the no-arg constructor and fills the annotated fields
 * directly. Code that creates a new entry uses the long constructor instead, which normalizes
 * empty text inputs before the row is saved. The class is also Serializable, and its getters and
 * setters do nothing beyond plain field access.
 */
package com.baidu.video.bean;

import android.text.TextUtils;

import com.baidu.video.data.IData;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * With no tableName given, ORMLite names the table after the class, so renaming the class changes
 * which table is read and written.
 */
@DatabaseTable
public class HistoryBean extends BaseBean implements Serializable, IData {

    /**
     * A fixed serialVersionUID lets earlier serialized instances still deserialize after
     * compatible field changes; changing this value makes them unreadable.
     */
    private static final long serialVersionUID = 654813201L;

    /**
     * generatedId lets the database assign the key on insert, and ORMLite writes it back into this
     * field; the default 0 marks an object that has not been inserted yet.
     */
    @DatabaseField(generatedId = true)
    private int _id = 0;  // 数据库主键
    /**
     * The column is non-null and unique, so inserting a second row with the same vid fails. The
     * long constructor substitutes one fixed string when its vid argument is empty, so every entry
     * built from an empty vid shares that single value.
     */
    @DatabaseField(canBeNull = false, unique = true)
    private String vid = "";    // 视频的ID号
    @DatabaseField
    private String cid = "";

    @DatabaseField
    private String playTime = ""; // 播放记录
    @DatabaseField
    private String allTime = "";  // 总时长
    @DatabaseField
    private int progress = 0; // 进度条进度
    @DatabaseField
    private String name = ""; // 视频名
    @DatabaseField
    private long time = 0;
    @DatabaseField
    private String type = ""; // 视频类型

    @DatabaseField
    private long fileSize = 0;
    @DatabaseField
    private int fileType = 0;

    @DatabaseField
    private String platform = "";

    @DatabaseField
    private String filePath = "";
    @DatabaseField
    private String name_cid = "";

    @DatabaseField
    private int index = 0;

    /**
     * The four scale factors default to 1.2 only for objects built through the no-arg constructor;
     * the long constructor overwrites all of them.
     */
    @DatabaseField
    private float cid_scal_small = 1.2f;
    @DatabaseField
    private float cid_scal_big = 1.2f;
    @DatabaseField
    private String cid_thumbnail = ""; // 小图
    @DatabaseField
    private String cid_bigThumbnail = ""; // 大图

    @DatabaseField
    private float vid_scal_small = 1.2f;
    @DatabaseField
    private float vid_scal_big = 1.2f;
    @DatabaseField
    private String vid_thumbnail = ""; // 小图
    @DatabaseField
    private String vid_bigThumbnail = ""; // 大图

    /**
     * ORMLite calls this no-arg constructor for each row it reads and then assigns the stored
     * column values to the annotated fields.
     */
    public HistoryBean() {
        super();
    }

    /**
     * playTime, allTime, progress, time and filePath are not parameters here, so they keep their
     * field defaults until set separately.
     */
    public HistoryBean(int _index, String _vid, String _cid, String _name, String _name_cid, String _type,
                       String _platform,
                       float _cid_scal_small, float _cid_scal_big, String _cid_thumbnail, String _cid_bigThumbnail,
                       float _vid_scal_small, float _vid_scal_big, String _vid_thumbnail, String _vid_bigThumbnail,
                       long _fileSize, int _fileType) {
        super();
        this.index = _index;

        this.vid = TextUtils.isEmpty(_vid) ? "Defualt vid" : _vid;
        // cid, name, name_cid and type turn null or empty input into "", while platform and the
        // thumbnail strings below are copied as given and may be null.
        this.cid = TextUtils.isEmpty(_cid) ? "" : _cid;
        this.name = TextUtils.isEmpty(_name) ? "" : _name;
        this.name_cid = TextUtils.isEmpty(_name_cid) ? "" : _name_cid;
        this.type = TextUtils.isEmpty(_type) ? "" : _type;
        this.platform = _platform;
        this.cid_scal_small = _cid_scal_small;
        this.cid_scal_big = _cid_scal_big;
        this.cid_thumbnail = _cid_thumbnail;
        this.cid_bigThumbnail = _cid_bigThumbnail;
        this.vid_scal_small = _vid_scal_small;
        this.vid_scal_big = _vid_scal_big;
        this.vid_thumbnail = _vid_thumbnail;
        this.vid_bigThumbnail = _vid_bigThumbnail;
        this.fileSize = _fileSize;
        this.fileType = _fileType;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int get_id() {
        return _id;
    }

    /**
     * ORMLite update and delete locate the row by this id, so changing it changes which row those
     * calls affect.
     */
    public void set_id(int _id) {
        this._id = _id;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getVid() {
        return vid;
    }

    /**
     * Unlike the constructor, this setter does no empty check, and a null vid breaks the
     * canBeNull=false rule when the row is written.
     */
    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getPlayTime() {
        return playTime;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAllTime() {
        return allTime;
    }

    public void setAllTime(String allTime) {
        this.allTime = allTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName_cid() {
        return name_cid;
    }

    public void setName_cid(String name_cid) {
        this.name_cid = name_cid;
    }

    public float getCid_scal_small() {
        return cid_scal_small;
    }

    public void setCid_scal_small(float cid_scal_small) {
        this.cid_scal_small = cid_scal_small;
    }

    public float getCid_scal_big() {
        return cid_scal_big;
    }

    public void setCid_scal_big(float cid_scal_big) {
        this.cid_scal_big = cid_scal_big;
    }

    public String getCid_bigThumbnail() {
        return cid_bigThumbnail;
    }

    public void setCid_bigThumbnail(String cid_bigThumbnail) {
        this.cid_bigThumbnail = cid_bigThumbnail;
    }

    public String getCid_thumbnail() {
        return cid_thumbnail;
    }

    public void setCid_thumbnail(String cid_thumbnail) {
        this.cid_thumbnail = cid_thumbnail;
    }

    public float getVid_scal_small() {
        return vid_scal_small;
    }

    public void setVid_scal_small(float vid_scal_small) {
        this.vid_scal_small = vid_scal_small;
    }

    public float getVid_scal_big() {
        return vid_scal_big;
    }

    public void setVid_scal_big(float vid_scal_big) {
        this.vid_scal_big = vid_scal_big;
    }

    public String getVid_thumbnail() {
        return vid_thumbnail;
    }

    public void setVid_thumbnail(String vid_thumbnail) {
        this.vid_thumbnail = vid_thumbnail;
    }

    public String getVid_bigThumbnail() {
        return vid_bigThumbnail;
    }

    public void setVid_bigThumbnail(String vid_bigThumbnail) {
        this.vid_bigThumbnail = vid_bigThumbnail;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
