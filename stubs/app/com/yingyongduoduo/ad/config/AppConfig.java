/* Stand-in for the yingyongduoduo ad SDK's AppConfig (private, not served): holds the values the
 * app sets; there is no ad configuration to load and the splash ad is never shown. */
package com.yingyongduoduo.ad.config;

import android.content.Context;

public class AppConfig {

    public static String versioncode;
    public static String APPKEY;
    public static String Channel;
    public static String youkulibPath;
    public static String appstorePath;
    public static String GZHPath;

    public static void Init(Context context) {
    }

    public static void InitLocal(Context context) {
    }

    public static boolean isShowKP() {
        return false;
    }
}
