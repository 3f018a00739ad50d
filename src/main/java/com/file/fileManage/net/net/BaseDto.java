package com.file.fileManage.net.net;

/**
 * Base request body. Every request carries the device identifier, which the server uses to find
 * the user.
 */
public class BaseDto {
    /**
     * Read when the object is built, so CacheUtils.init must run first or the ID is null.
     */
    private String deviceId = CacheUtils.getDeviceId();
}
