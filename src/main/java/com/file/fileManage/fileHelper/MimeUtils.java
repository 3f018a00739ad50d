/*
 * Each check lowercases the type before comparing, so "Application/PDF" and "IMAGE/png" both
 * match. Documents need an exact match against the fixed list, while videos and images only need
 * the prefix. The three checks are independent, so a type may fail all of them.
 */
package com.file.fileManage.fileHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Sorts a MIME type handed in by another app into documents, videos and images. A null type
 * belongs to none of them.
 */
public class MimeUtils {

    /**
     * Entries are all lowercase to match the lowercased input; a whole-string match is needed, so
     * "text/plain; charset=utf-8" is not found.
     */
    private static final List<String> FILE_MIME_TYPES = Arrays.asList(
            "application/pdf", "text/html", "text/plain", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/epub+zip");

    public static boolean hasFileMimeType(String mimeType) {
        return mimeType != null && FILE_MIME_TYPES.contains(mimeType.toLowerCase());
    }

    public static boolean hasVideoMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("video/");
    }

    public static boolean hasImageMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("image/");
    }
}
