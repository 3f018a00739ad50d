package com.file.fileManage.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class GetVersionCodeUtils {

    /** The app's versionCode as text, "" if the package can't be read. */
    public static String getVersionCode(Context context) {
        try {
            // Flags 0 are enough, since only versionCode is read. It comes back as text, e.g.
            // "12".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
