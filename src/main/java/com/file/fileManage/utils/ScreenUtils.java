package com.file.fileManage.utils;

import android.content.res.Resources;

public class ScreenUtils {

    /** dp to pixels with the screen's density. */
    public static float dip2px(float dp) {
        // Uses the system density; for example, 10 dp at density 3 gives 30 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
