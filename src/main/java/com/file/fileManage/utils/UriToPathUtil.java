package com.file.fileManage.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriToPathUtil {

    /**
     * The file path behind a file:// Uri, or the DATA column of a content:// Uri. Null when the
     * provider gives no path.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // Only the first row is read. A missing DATA column leaves the path null, and
                    // so does any other scheme.
                    if (cursor.moveToFirst() && index > -1) {
                        path = cursor.getString(index);
                    }
                    cursor.close();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
