package com.file.fileManage.dao;

import org.litepal.crud.LitePalSupport;

/**
 * A file received by Wi-Fi transfer (type "wifi") and its path.
 */
public class TransferFileBean extends LitePalSupport {
    /**
     * Stored through LitePal. The type string is not checked here.
     */
    private String type;
    private String filePath;

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
