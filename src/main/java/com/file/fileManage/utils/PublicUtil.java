package com.file.fileManage.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.file.fileManage.base.BaseApplication;

public class PublicUtil {

    public static String getAppName() {
        // BaseApplication.appContext must be set before this or metadata is called.
        return BaseApplication.appContext.getApplicationInfo().loadLabel(BaseApplication.appContext.getPackageManager()).toString();
    }

    /** A meta-data value of the manifest as text, "" when it is missing. */
    public static String metadata(String key) {
        try {
            ApplicationInfo info = BaseApplication.appContext.getPackageManager()
                    .getApplicationInfo(BaseApplication.appContext.getPackageName(), PackageManager.GET_META_DATA);
            // Any value type comes back through toString; for example, an integer 5 becomes "5".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
