package com.file.fileManage.utils;

import java.util.Locale;

public class DateTimeUtils {

    /** Duration as "mm:ss", or "hh:mm:ss" from one hour on. */
    public static String ms2Hms(long ms) {
        // Milliseconds are truncated. For example, 3725000 ms gives "01:02:05" and 65999 ms gives
        // "01:05".
        long seconds = ms / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
