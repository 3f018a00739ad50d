/* Stand-in for StatusBarUtil (com.jaeger.library, not served): colours the status bar on
 * Android 5.0 and later. */
package com.jaeger.library;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    public static void setColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The library darkens the colour with its default alpha; this stub sets it unchanged
            // and does nothing below 5.0.
            window.setStatusBarColor(color);
        }
    }
}
