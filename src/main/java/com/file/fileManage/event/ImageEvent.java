package com.file.fileManage.event;

import com.file.fileManage.fileHelper.FileInfo;

import java.util.List;

/**
 * The images of the folder picked in the image-folder list.
 */
public class ImageEvent {
    private List<FileInfo> fileInfoList;

    /**
     * Holds the caller's list itself, so changes made to it later show through.
     */
    public ImageEvent(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }
}
