/* Stand-in for the Tencent X5 (TBS) SDK's core downloader (not served): there is no X5 core to
 * download, the stand-in WebView uses the system one. */
package com.tencent.smtt.sdk;

import android.content.Context;

public class TbsDownloader {

    /**
     * Does nothing, so no TbsListener callback ever comes.
     */
    public static void startDownload(Context context) {
    }
}
