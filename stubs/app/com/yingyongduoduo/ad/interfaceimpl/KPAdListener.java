/* Stand-in for the yingyongduoduo ad SDK's splash ad listener (private, not served). */
package com.yingyongduoduo.ad.interfaceimpl;

public interface KPAdListener {
    void onAdDismissed();

    void onAdFailed(String message);

    void onAdPresent();

    void onAdClick();

    void onAdTick(long millisUntilFinished);
}
