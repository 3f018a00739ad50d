package com.file.fileManage.event;

/**
 * Posted by PayManager.autoLogin when the device login has finished.
 */
public class AutoLoginEvent {
    /**
     * Final, so a subscriber can't change a posted event.
     */
    private final boolean success;

    public AutoLoginEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
