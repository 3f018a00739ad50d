package com.file.fileManage.event;

/**
 * Asks the open file list to reload its folder.
 */
public class RefreshFileViewEvent {
}
