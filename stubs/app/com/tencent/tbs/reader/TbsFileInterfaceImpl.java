/* Stand-in for the Tencent TBS document reader (licensed SDK, not served): the reader engine is
 * never loaded, so loading and opening answer action 7002 with a non-zero result and the caller
 * hands the file to the system viewer. */
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class TbsFileInterfaceImpl {

    private static final int ACTION_RESULT = 7002;
    private static final int NOT_AVAILABLE = -1;
    private static final TbsFileInterfaceImpl instance = new TbsFileInterfaceImpl();

    public static TbsFileInterfaceImpl getInstance() {
        return instance;
    }

    public static boolean isEngineLoaded() {
        return false;
    }

    public static int initEngineAsync(Context context, ITbsReaderCallback callback) {
        fail(callback);
        return NOT_AVAILABLE;
    }

    public int openFileReader(Context context, Bundle params, ITbsReaderCallback callback, FrameLayout container) {
        fail(callback);
        return NOT_AVAILABLE;
    }

    public void closeFileReader() {
    }

    private static void fail(final ITbsReaderCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCallBackAction(ACTION_RESULT, NOT_AVAILABLE, null);
            }
        });
    }
}
