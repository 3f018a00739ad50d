package com.file.fileManage.fileHelper;

/**
 * Type of FileViewInteractionHub's task field; no compression runs through it.
 */
public class ZipTask {
}
