package com.file.fileManage.net.net.constants;

/**
 * Keys of the server configuration map that comes with the login.
 */
public enum SysConfigEnum {
    /**
     * The configuration map is keyed by this key name, not by the constant name.
     */
    KEFU_QQ("kefuQQ");

    private final String keyName;

    SysConfigEnum(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }
}
