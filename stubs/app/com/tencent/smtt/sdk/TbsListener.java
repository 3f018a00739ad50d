/* Stand-in for the Tencent X5 (TBS) SDK's download/install listener (not served). */
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int progress);
}
