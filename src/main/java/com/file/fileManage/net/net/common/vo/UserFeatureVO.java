package com.file.fileManage.net.net.common.vo;

import com.file.fileManage.net.net.constants.FeatureEnum;

/**
 * One paid feature of the user, usable until validEndTime (milliseconds since 1970).
 */
public class UserFeatureVO {
    private FeatureEnum feature;
    /**
     * Uses the same unit as System.currentTimeMillis(), so the two compare directly.
     */
    private long validEndTime;

    public FeatureEnum getFeature() {
        return feature;
    }

    public long getValidEndTime() {
        return validEndTime;
    }
}
