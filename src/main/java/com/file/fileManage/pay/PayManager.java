package com.file.fileManage.pay;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.event.AutoLoginEvent;
import com.file.fileManage.event.PayEvent;
import com.file.fileManage.net.net.AppExecutors;
import com.file.fileManage.net.net.BaseDto;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.DataResponse;
import com.file.fileManage.net.net.HttpUtils;
import com.file.fileManage.net.net.common.CommonApiService;
import com.file.fileManage.net.net.common.dto.CreateOrderDto;
import com.file.fileManage.net.net.common.vo.LoginVO;
import com.file.fileManage.net.net.common.vo.OrderVO;
import com.file.fileManage.net.net.common.vo.ProductVO;
import com.file.fileManage.net.net.constants.PayTypeEnum;
import com.file.fileManage.ui.VipActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Login, products and payment. The server calls run on AppExecutors and answer through EventBus.
 */
public class PayManager {

    private static CommonApiService api() {
        return HttpUtils.getInstance().getService(CommonApiService.class);
    }

    /**
     * Logs this device in and caches the login data; posts an AutoLoginEvent either way.
     */
    public static void autoLogin() {
        // The server call blocks, so it runs on the network executor. Each event is posted from
        // that thread, and EventBus delivers on the posting thread unless the subscriber picks
        // another thread mode.
        AppExecutors.runNetworkIO(() -> {
            DataResponse<LoginVO> response = api().deviceLogin(new BaseDto());
            // Only a successful login writes the cache; a failed one leaves the cache as it was.
            if (response.success()) {
                CacheUtils.setLoginData(response.getData());
            }
            // Posted on success and on failure, so the subscriber must read the flag in
            // AutoLoginEvent.
            EventBus.getDefault().post(new AutoLoginEvent(response.success()));
        });
    }

    /**
     * Posts the product list, or an empty list when it cannot be had.
     */
    public static void getProductList() {
        AppExecutors.runNetworkIO(() -> {
            DataResponse<List<ProductVO>> response = api().productList(new BaseDto());
            // A failed call and a successful call with null data both end up as an empty list.
            List<ProductVO> list = response.success() ? response.getData() : null;
            // The event is the bare list, so subscribers receive it by its List type. An empty
            // list stands for both "no products" and "request failed".
            EventBus.getDefault().post(list != null ? list : new ArrayList<ProductVO>());
        });
    }

    /**
     * Creates an order for the product and hands it to the Alipay or WeChat SDK. The PayEvent
     * carries the order number once the SDK has taken the payment; whether it is paid is then
     * asked of the server.
     */
    public static void pay(Activity activity, ProductVO product, PayTypeEnum payType, String extra) {
        // Checked before any network work, so a missing product fails at once with a failed
        // PayEvent and no order number.
        if (product == null) {
            EventBus.getDefault().post(new PayEvent(false, null, "未获取到商品信息"));
            return;
        }
        AppExecutors.runNetworkIO(() -> {
            DataResponse<OrderVO> response = api().createOrder(new CreateOrderDto(product.getId(), payType, extra));
            if (!response.success()) {
                EventBus.getDefault().post(new PayEvent(false, null, response.getMsg()));
                return;
            }
            OrderVO order = response.getData();
            Map<String, String> params = order.getPayParams();
            // Any pay type other than ALIPAY_APP takes the WeChat branch.
            if (payType == PayTypeEnum.ALIPAY_APP) {
                // payV2 blocks until the Alipay flow ends, so it must stay off the main thread.
                // Only resultStatus "9000" is reported as success.
                Map<String, String> result = new PayTask(activity).payV2(params.get("orderInfo"), true);
                EventBus.getDefault().post(new PayEvent("9000".equals(result.get("resultStatus")), order.getOrderNo(), result.get("memo")));
            } else {
                IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, params.get("appId"));
                wxApi.registerApp(params.get("appId"));
                PayReq req = new PayReq();
                req.appId = params.get("appId");
                req.partnerId = params.get("partnerId");
                req.prepayId = params.get("prepayId");
                req.packageValue = params.get("packageValue");
                req.nonceStr = params.get("nonceStr");
                req.timeStamp = params.get("timeStamp");
                req.sign = params.get("sign");
                // For WeChat, true only means the request was handed to WeChat, not that the order
                // was paid. The failure text goes along even when sendReq succeeds.
                EventBus.getDefault().post(new PayEvent(wxApi.sendReq(req), order.getOrderNo(), "微信支付启动失败"));
            }
        });
    }

    /**
     * The free compression has been used: open the VIP page.
     */
    public static void goToBuyVIP(Activity activity) {
        activity.startActivity(new Intent(activity, VipActivity.class));
    }

    /**
     * The free previews have been used: open the VIP page.
     */
    public static void previewGoToBuyVIP(BaseActivity activity) {
        goToBuyVIP(activity);
    }
}
