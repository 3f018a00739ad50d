package com.file.fileManage.net.net.constants;

/**
 * Paid features a user can hold; the server names them the same way.
 */
public enum FeatureEnum {
    /**
     * Renaming a constant breaks its match with the name the server uses.
     */
    ZIP
}
