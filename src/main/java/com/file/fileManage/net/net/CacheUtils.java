/*
 * init must run before any BaseDto is built, because BaseDto reads getDeviceId when it is created
 * and gets null before init. The login data is written from the network thread and read elsewhere.
 * Readers go through getLoginData, which supplies an empty LoginVO so that config lookups fall
 * back to their defaults.
 */
package com.file.fileManage.net.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.file.fileManage.base.BaseApplication;
import com.file.fileManage.net.net.common.vo.LoginVO;
import com.file.fileManage.net.net.common.vo.UserFeatureVO;
import com.file.fileManage.net.net.constants.FeatureEnum;

import java.util.List;
import java.util.UUID;

/**
 * Holds the login data of this run (user ID, features, server config) and the device identifier
 * the login is keyed on. Until a login succeeds, payment counts as required and no feature is
 * usable.
 */
public class CacheUtils {
    /**
     * volatile, so a login stored on a network thread is seen by reads on other threads.
     */
    private static volatile LoginVO loginData;
    private static String deviceId;

    public static void init(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            // No ANDROID_ID: a random ID, kept so the device stays the same user.
            SharedPreferences preferences = context.getSharedPreferences("net_cache", Context.MODE_PRIVATE);
            // A stored ID wins. A fresh UUID is used only when none is stored, and it is written
            // back so the next start reads the same one.
            deviceId = preferences.getString("deviceId", UUID.randomUUID().toString());
            preferences.edit().putString("deviceId", deviceId).apply();
        }
    }

    public static SharedPreferences getPublicPreferences() {
        return BaseApplication.appContext.getSharedPreferences("public", Context.MODE_PRIVATE);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static LoginVO getLoginData() {
        // Never returns null; before login the empty LoginVO has no config and no features.
        return loginData != null ? loginData : new LoginVO();
    }

    public static void setLoginData(LoginVO data) {
        loginData = data;
    }

    public static boolean isNeedPay() {
        // Parsed with Boolean.parseBoolean, so any stored value other than "true" in any case, for
        // example "1", reads as false.
        return getLoginData().getConfigBoolean("isNeedPay", true);
    }

    public static boolean isFreePreview() {
        return getLoginData().getConfigBoolean("isFreePreview", false);
    }

    public static String getConfig(String key, String def) {
        return getLoginData().getConfig(key, def);
    }

    public static String getUserID(FeatureEnum feature) {
        String userId = getLoginData().getUserId();
        // Returns "" instead of null before login.
        return userId == null ? "" : userId;
    }

    /**
     * True when any entry for this feature ends later than now in milliseconds; for example,
     * validEndTime = now + 1000 counts. A null list or only expired entries give false.
     */
    public static boolean canUse(FeatureEnum feature) {
        List<UserFeatureVO> features = getLoginData().getUserFeatures();
        if (features != null) {
            for (UserFeatureVO userFeature : features) {
                if (userFeature.getFeature() == feature && userFeature.getValidEndTime() > System.currentTimeMillis()) {
                    return true;
                }
            }
        }
        return false;
    }
}
