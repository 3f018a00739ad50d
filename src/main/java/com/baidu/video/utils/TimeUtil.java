package com.baidu.video.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /** millis (epoch) formatted with the pattern, e.g. "yyyy/MM/dd". */
    public static String getTime(String pattern, long millis) {
        // Formats in the device's default time zone and locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
