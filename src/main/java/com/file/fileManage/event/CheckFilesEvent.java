package com.file.fileManage.event;

import com.file.fileManage.fileHelper.FileInfo;

import java.util.List;

/**
 * The files chosen for an operation: 1 move, 2 copy, 3 image compress, 4 decompress, 5 compress.
 */
public class CheckFilesEvent {
    /**
     * One of the codes 1 to 5 listed above. Other values are not rejected.
     */
    private int operateType;
    private List<FileInfo> fileInfoList;

    /**
     * The list is kept as given, not copied.
     */
    public CheckFilesEvent(int operateType, List<FileInfo> fileInfoList) {
        this.operateType = operateType;
        this.fileInfoList = fileInfoList;
    }

    public int getOperateType() {
        return operateType;
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }
}
