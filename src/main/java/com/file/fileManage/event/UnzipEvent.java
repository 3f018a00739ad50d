package com.file.fileManage.event;

/**
 * Posted when a zip has been unzipped; carries the folder it went into.
 */
public class UnzipEvent {
    /**
     * A folder path, not the path of the archive.
     */
    private String locationPath;

    public UnzipEvent(String locationPath) {
        this.locationPath = locationPath;
    }

    public String getLocationPath() {
        return locationPath;
    }
}
