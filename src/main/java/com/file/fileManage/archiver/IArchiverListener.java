/*
 * Callbacks for an archive job: start, end with a success flag, and progress as target and current
 * counts.
 */
package com.file.fileManage.archiver;

public interface IArchiverListener {
    void onStartArchiver();
    void onEndArchiver(boolean isSuccess);
    void onProgressArchiver(int target,int current);
}
