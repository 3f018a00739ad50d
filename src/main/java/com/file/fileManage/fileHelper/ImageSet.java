package com.file.fileManage.fileHelper;

import java.util.List;

/**
 * One image folder: its name and the images in it (never empty).
 */
public class ImageSet {
    /**
     * The folder's own name without its path; two folders with the same name form separate sets.
     */
    public String name;
    public List<FileInfo> imageItems;
}
