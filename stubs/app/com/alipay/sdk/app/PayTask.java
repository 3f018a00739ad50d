/* Stand-in for the Alipay SDK's PayTask (not served): there is no Alipay client to pay with, so
   every payment answers unpaid (resultStatus 4000, "订单支付失败"). */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once and opens no pay page, unlike the SDK, whose call blocks.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "订单支付失败");
        return result;
    }
}
