package com.file.fileManage.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the volume parts of an archive, "<archive name>.<digits>" (e.g. x.zip.001), not the
 * archive itself.
 */
public class VolumeFileNameFilter implements FilenameFilter {
    private Pattern pattern;

    public VolumeFileNameFilter(String archiveFileName) {
        // The name is quoted so its dots match literally. "x.zip" accepts "x.zip.001" but not
        // "x.zip.a".
        pattern = Pattern.compile(Pattern.quote(archiveFileName) + "\\.\\d+");
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
