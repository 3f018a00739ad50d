package com.file.fileManage.utils;

public class ConvertUtils {

    /** 0 when the text is missing or not a whole number. */
    public static int convertInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are ignored, so " 42 " gives 42. Values outside the int range
            // also give 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 0 when the text is missing or not a whole number. */
    public static long convertLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
