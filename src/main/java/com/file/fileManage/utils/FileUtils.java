package com.file.fileManage.utils;

import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it. With delRoot false a folder is only
     * emptied.
     */
    public static void delDir(String path, boolean delRoot) {
        File file = new File(path);
        // listFiles is null for a plain file or an unreadable folder, so the recursion stops
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delDir(child.getPath(), true);
            }
        }
        if (delRoot) {
            // Delete results are ignored, so a folder that couldn't be emptied stays.
            file.delete();
        }
    }

    /** Total size of the files as text, e.g. "3.2 MB". */
    public static String calcFileSize(List<FileInfo> files) {
        long size = 0;
        for (FileInfo file : files) {
            // For example, three files of 1048576 bytes each sum to 3145728.
            size += file.getFileSize();
        }
        return FileUtil.convertStorage(size);
    }

    /** Copies a file or folder into destDir under its own name. */
    public static boolean copy(String srcPath, String destDir) {
        File src = new File(srcPath);
        return copyFile(src, new File(destDir, src.getName()));
    }

    /** Copies a file, or a folder with everything in it, to dest (replacing a file there). */
    public static boolean copyFile(File src, File dest) {
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            // An empty folder still copies. A null listing, or a target folder that can't be made,
            // fails.
            if (children == null || !(dest.isDirectory() || dest.mkdirs())) {
                return false;
            }
            for (File child : children) {
                if (!copyFile(child, new File(dest, child.getName()))) {
                    // Stops at the first failed child. Files already copied stay.
                    return false;
                }
            }
            return true;
        }
        // FileOutputStream truncates an existing file at dest.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
