package com.file.fileManage.utils;

/**
 * EventBus events of the compression screens.
 */
public class CompressMessageEvent {

    /** Posted after a finished compression; the screens that led there close themselves. */
    public static class FinishActivityMessageEvent {
    }
}
