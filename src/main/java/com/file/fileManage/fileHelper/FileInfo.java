package com.file.fileManage.fileHelper;

/**
 * One file or folder as the lists show it. The modified date is in epoch milliseconds, the count
 * is the number of children of a folder and the duration (ms) is set for media files.
 */
public class FileInfo {
    /**
     * Plain holder. Each field is what its creator set, and nothing here checks that the name and
     * the path agree.
     */
    private String fileName;
    private String filePath;
    private long fileSize;
    private long modifiedDate;
    private boolean isDir;
    /**
     * Meaningful only for folders. It stays 0 for files unless set.
     */
    private int count;
    /**
     * Selection state for the lists. A successful rename clears it.
     */
    private boolean selected;
    /**
     * Stays 0 until set, so a file without a duration shows 0 ms.
     */
    private long duration;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setDir(boolean dir) {
        isDir = dir;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
