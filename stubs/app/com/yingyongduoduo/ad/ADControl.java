/* Stand-in for the yingyongduoduo ad SDK (private, not served): shows no ads. The banner
 * container is hidden, the splash ad reports failure so the splash screen moves on, and the exit
 * ad just closes the activity. */
package com.yingyongduoduo.ad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yingyongduoduo.ad.interfaceimpl.KPAdListener;

public class ADControl {

    public static long lastshowadTime = 0;

    public void addAd(LinearLayout adLayout, Activity activity) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public void ShowKp(Activity activity, RelativeLayout adLayout, TextView skipView, KPAdListener listener) {
        listener.onAdFailed("no ad");
    }

    public void showTPAD(Activity activity) {
        activity.finish();
    }

    public void destroyView() {
    }
}
