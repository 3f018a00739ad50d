package com.file.fileManage.fileHelper;

/**
 * One breadcrumb of the path bar; holds the full path of that level.
 */
public class PathBean {
    private String pathName;

    /**
     * The path is stored exactly as given.
     */
    public PathBean(String pathName) {
        this.pathName = pathName;
    }

    public String getPathName() {
        return pathName;
    }
}
