package com.file.fileManage.fileHelper;

/**
 * A folder and the first visible row of its listing, kept so going back restores the position.
 */
public class PathScrollPositionItem {
    private String path;
    /**
     * This is a row index, not a pixel offset.
     */
    private int pos;

    public PathScrollPositionItem(String path, int pos) {
        this.path = path;
        this.pos = pos;
    }

    public String getPath() {
        return path;
    }

    public int getPos() {
        return pos;
    }

    /**
     * Only the position can change; the path is fixed for the item's lifetime.
     */
    public void setPos(int pos) {
        this.pos = pos;
    }
}
