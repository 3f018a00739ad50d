package com.file.fileManage.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end with one of the given suffixes, e.g. ".mp4" (case ignored).
 */
public class CommonFileFilter implements FileFilter {
    private String[] suffixes;

    public CommonFileFilter(String[] suffixes) {
        this.suffixes = suffixes;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        for (String suffix : suffixes) {
            // Folders never match, even with a matching name. An empty suffix array accepts
            // nothing.
            if (file.isFile() && name.endsWith(suffix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
