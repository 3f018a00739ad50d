package com.file.fileManage.event;

/**
 * Posted when a copy has finished.
 */
public class PasteResultEvent {
    /**
     * CopyFileTask posts false when a file fails or a folder would be copied into itself.
     */
    private boolean success;

    public PasteResultEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
