/* Stand-in for the Tencent X5 (TBS) SDK's QbSdk (not served): there is no X5 core to fetch; the
 * stand-in WebView wraps the system WebView, so init reports the core as ready at once. */
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    private static TbsListener tbsListener;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            // Always true here; the SDK passes false when it falls back to the system WebView.
            callback.onViewInitFinished(true);
        }
    }

    public static void setTbsListener(TbsListener listener) {
        tbsListener = listener;
    }
}
