package com.file.fileManage.dao;

import org.litepal.crud.LitePalSupport;

/**
 * One history row: type "compress", "uncompress" or "visit", the file's path and the time
 * (epoch ms) it was made or last opened.
 */
public class HistoryFileBean extends LitePalSupport {
    /**
     * One of the three type strings above. Nothing here checks it.
     */
    private String type;
    private String filePath;
    /**
     * Epoch milliseconds. LitePal stores it with the row.
     */
    private long visitTime;

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setVisitTime(long visitTime) {
        this.visitTime = visitTime;
    }
}
