package com.file.fileManage.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class CommonUtils {

    /** Lets the media store pick up a new or changed file. */
    public static void scanFile(Context context, String path) {
        // No mime types and no callback are given. The scan completes after this returns.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
