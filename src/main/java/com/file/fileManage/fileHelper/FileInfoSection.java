package com.file.fileManage.fileHelper;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of a sectioned file list: either a date header or one file.
 */
public class FileInfoSection extends SectionEntity<FileInfo> {

    /**
     * A header row. It holds only the date text and no FileInfo.
     */
    public FileInfoSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    /**
     * A file row, not a header.
     */
    public FileInfoSection(FileInfo fileInfo) {
        super(fileInfo);
    }
}
