package com.file.fileManage.net.net.common.vo;

import java.util.List;
import java.util.Map;

/**
 * Result of the device login: the user ID, the user's paid features and the server config map.
 */
public class LoginVO {
    private String userId;
    private List<UserFeatureVO> userFeatures;
    private Map<String, String> config;

    public String getUserId() {
        return userId;
    }

    public List<UserFeatureVO> getUserFeatures() {
        return userFeatures;
    }

    public void setUserFeatures(List<UserFeatureVO> userFeatures) {
        this.userFeatures = userFeatures;
    }

    public String getConfig(String key, String def) {
        String value = config == null ? null : config.get(key);
        // A missing map and a missing key both give def.
        return value == null ? def : value;
    }

    public boolean getConfigBoolean(String key, boolean def) {
        // Only "true", ignoring case, parses as true; "1" or "yes" give false.
        return Boolean.parseBoolean(getConfig(key, String.valueOf(def)));
    }
}
