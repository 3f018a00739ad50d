/*
 * Shows a membership purchase screen. On init it registers with EventBus, shows a loading dialog
 * and asks PayManager for the product list, which comes back as a List<ProductVO> event to VipBus
 * on the main thread. Up to three products fill three selectable tiles, and choose records the
 * picked product in chooseData, which both pay buttons pass to PayManager.pay. A successful
 * PayEvent starts getOrderStatus, which polls the order on a network thread while shouldLoading is
 * set and posts a PayResultEvent that ends in a dialog closing the screen. A separate recover path
 * sends a typed order number to WelecomeInterface and handles the MergeFeatureEvent reply.
 */
package com.dravetix.seven_z.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.event.MergeFeatureEvent;
import com.dravetix.seven_z.event.PayEvent;
import com.dravetix.seven_z.event.PayResultEvent;
import com.dravetix.seven_z.net.net.AppExecutors;
import com.dravetix.seven_z.net.net.BaseDto;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.DataResponse;
import com.dravetix.seven_z.net.net.HttpUtils;
import com.dravetix.seven_z.net.net.common.CommonApiService;
import com.dravetix.seven_z.net.net.common.dto.OrderStatusDto;
import com.dravetix.seven_z.net.net.common.vo.LoginVO;
import com.dravetix.seven_z.net.net.common.vo.OrderVO;
import com.dravetix.seven_z.net.net.common.vo.ProductVO;
import com.dravetix.seven_z.net.net.common.vo.UserFeatureVO;
import com.dravetix.seven_z.net.net.constants.PayTypeEnum;
import com.dravetix.seven_z.pay.PayManager;
import com.dravetix.seven_z.pay.WelecomeInterface;
import com.dravetix.seven_z.weight.RecoverVipDialog;
import com.dravetix.seven_z.weight.TitleVIew;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayVipActivity extends BaseActivity {
    private static final int REQUEST_CODE_PERMISSION = 100;
    private Button btn_alipay, btn_wxpay;

    /**
     * The tiles map to list positions by order, not by their names: rl_one shows product 0,
     * rl_three product 1 and rl_twelve product 2, whatever periods those products are.
     */
    private RelativeLayout rl_one, rl_three, rl_twelve;
    private TextView tv_one_price, tv_one_month, tv_three_price, tv_three_month;
    private TextView tv_twelve_price, tv_twelve_month, tv_vip_status;
    private AlertDialog dialog;

    /**
     * Key of the last tile passed to choose: "one", "three" or "twelve".
     */
    String vip_month;

    /**
     * The product sent to PayManager.pay. VipBus presets it to the first product, so a pay button
     * works without a tile tap. It stays null until a non-empty list arrives.
     */
    private ProductVO chooseData;

    /**
     * A copy of the last delivered list. choose indexes into it by tile position.
     */
    private List<ProductVO> productVOList;

    /**
     * Controls the polling loop in getOrderStatus. Set to true when polling starts, and set to
     * false once the order is paid, refunded or closed, or the screen is destroyed.
     */
    private AtomicBoolean shouldLoading = new AtomicBoolean(false);
    private View mContentLayout;
    private RecoverVipDialog mRecoverVipDialog;
    private AlertDialog mLoadingDialog;

    @Override
    public int getLayoutID() {
        return R.layout.activity_vip;
    }

    @Override
    public void init() {
        // Registration must come before PayManager.getProductList at the end of init, or the
        // product-list event could arrive with no subscriber.
        EventBus.getDefault().register(this);
        adControl = new ADControl();
        tv_vip_status = findViewById(R.id.tv_vip_status);

        btn_alipay = findViewById(R.id.btn_alipay);
        btn_wxpay = findViewById(R.id.btn_wxpay);
        rl_one = findViewById(R.id.rl_one);
        rl_three = findViewById(R.id.rl_three);
        rl_twelve = findViewById(R.id.rl_twelve);
        TitleVIew titleVIew = findViewById(R.id.title);
        titleVIew.setTitle("VIP至尊会员");
        tv_one_price = findViewById(R.id.tv_one_price);
        tv_one_month = findViewById(R.id.tv_one_month);
        tv_three_price = findViewById(R.id.tv_three_price);
        tv_three_month = findViewById(R.id.tv_three_month);

        tv_twelve_price = findViewById(R.id.tv_twelve_price);
        tv_twelve_month = findViewById(R.id.tv_twelve_month);

        btn_alipay.setOnClickListener(this);
        btn_wxpay.setOnClickListener(this);
        rl_one.setOnClickListener(this);
        rl_three.setOnClickListener(this);
        rl_twelve.setOnClickListener(this);

        mContentLayout = findViewById(R.id.content_layout);

        // The WX pay button is shown only when the cached login config has a non-empty wxappId.
        String wxappId = CacheUtils.getLoginData().getConfig("wxappId", "");
        btn_wxpay.setVisibility(TextUtils.isEmpty(wxappId) ? View.GONE : View.VISIBLE);

        // The default of false keeps the Alipay button visible when the config lacks the key.
        boolean disableAlipay = CacheUtils.getLoginData().getConfigBoolean("disableAlipay", false);
        btn_alipay.setVisibility(disableAlipay ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_recover_vip).setOnClickListener(this);
        // This dialog can be cancelled by the user. VipBus dismisses it once the product list
        // arrives.
        dialog = new SpotsDialog.Builder()
                .setContext(this)
                .setMessage("请求VIP数据中...")
                .setCancelable(true)
                .build();
        dialog.show();
        // The reply is delivered as an EventBus event to VipBus, not as a return value.
        PayManager.getProductList();
    }

    /**
     * Builds the WX API with the same configured app id. Returns true only if the app is installed
     * and supports the API. onClick checks this before wxpay.
     */
    public boolean isWxInstall() {
        IWXAPI app_id = WXAPIFactory.createWXAPI(this, CacheUtils.getLoginData().getConfig("wxappId", ""));
        return app_id.isWXAppInstalled() && app_id.isWXAppSupportAPI();
    }

    /**
     * Checks only whether some installed activity can resolve the scheme URI. Nothing is launched.
     */
    public boolean isAlipayInstall() {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        return componentName != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is re-added on every resume, not only on the first start.
        adControl.addAd(findViewById(R.id.adLinearLayout), this);

    }

    /**
     * 获取VIP数据的广播通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipBus(List<ProductVO> vipData) {
        // A null or empty list leads to the retry dialog. Otherwise the first product is
        // preselected and the hidden content layout is shown.
        if (null != vipData && vipData.size() > 0) {
            chooseData = vipData.get(0);
            mContentLayout.setVisibility(View.VISIBLE);
            setData(vipData);
        } else {
            showGetDataFail();
        }
        // The dismiss is skipped once the activity is finishing.
        if (!isFinishing())
            dialog.dismiss();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResultEvent(PayResultEvent event) {
        // Every branch shows showPaySuccessDialog, whose button finishes the screen. A null event
        // gets a generic sync-failure message, and a failed event shows its own result text.
        if (event != null) {
            if (event.isSuccess()) {
                showPaySuccessDialog("提示", "开通成功");
            } else {
                showPaySuccessDialog("提示", event.getResult());
            }
        } else {
            showPaySuccessDialog("提示", "数据同步失败，请重新登录或联系客服");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payEvent(PayEvent event) {
        // Only a successful event carries an order number to poll. A failure just shows the
        // event's message as a toast.
        if (event.isSucceed()) {
            getOrderStatus(event.getOrderNo());
        } else {
            Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    //处理合并订单的订单返回信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processMergeFeatureVipEvent(MergeFeatureEvent event) {
        // The loading dialog is dismissed before the null check, so even a null event clears it.
        dismissLoadingDialog();
        if (event == null) {
            return;
        }
        if (event.isSuccess()) {
            //关闭对话框
            mRecoverVipDialog.dismiss();
            Toast.makeText(this, "恢复会员成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, TextUtils.isEmpty(event.getMsg()) ? "恢复会员失败" : event.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Polls on the network IO executor while shouldLoading is true. PENDING sleeps 3000 ms and
     * asks again. PAID, REFUNDED and CLOSED clear the flag and post a PayResultEvent, which
     * payResultEvent handles on the main thread. For example, replies of PENDING, PENDING, PAID
     * make three requests with about 6 s of sleep before the success event.
     */
    private void getOrderStatus(String orderNo) {
        // The flag is set before the task is submitted, so the loop's first check passes.
        shouldLoading.set(true);
        AppExecutors.runNetworkIO(() -> {
            CommonApiService commonApiService = HttpUtils.getInstance().getService(CommonApiService.class);
            // onDestroy also clears this flag; the loop then stops at its next check.
            while (shouldLoading.get()) {
                DataResponse<OrderVO> orderVOResponse = commonApiService.orderStatus(new OrderStatusDto(orderNo));

                if (orderVOResponse.success()) {
                    switch (orderVOResponse.getData().getPayStatus()) {
                        case PENDING:
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        case PAID:
                            // The flag is cleared before the features request, so the loop ends
                            // even if that request fails.
                            shouldLoading.set(false);
                            // Reloads the user's features after payment so that the cached login
                            // data reflects the purchase before the success event is posted.
                            DataResponse<List<UserFeatureVO>> userFeatureRespose = commonApiService.userFeatures(new BaseDto());
                            if (userFeatureRespose.success()) {
                                LoginVO loginVO = CacheUtils.getLoginData();
                                loginVO.setUserFeatures(userFeatureRespose.getData());
                                // The updated features are written back so that later reads of
                                // CacheUtils.getLoginData see them.
                                CacheUtils.setLoginData(loginVO);
                                //发送
                                EventBus.getDefault().post(new PayResultEvent().setSuccess(true));
                            } else {
                                EventBus.getDefault().post(new PayResultEvent()
                                        .setSuccess(false)
                                        .setResult("支付成功,获取信息出错,请重启软件")
                                );
                            }
                            break;
                        case REFUNDED:
                            shouldLoading.set(false);
                            EventBus.getDefault().post(new PayResultEvent().setSuccess(false)
                                    .setResult("已退款"));
                            break;
                        case CLOSED:
                            shouldLoading.set(false);
                            EventBus.getDefault().post(new PayResultEvent().setSuccess(false)
                                    .setResult("交易已关闭"));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Copies the list, then shows one tile per product for lists of 1 to 3, each with the price
     * plus a "元" suffix and the product name. A list of four or more matches no branch, so the
     * tiles keep their layout visibility and texts.
     */
    private void setData(List<ProductVO> vipData) {
        productVOList = new ArrayList<>();
        productVOList.addAll(vipData);
        if (productVOList.size() == 1) {
            rl_one.setVisibility(View.VISIBLE);
            rl_three.setVisibility(View.GONE);
            rl_twelve.setVisibility(View.GONE);

            tv_one_price.setText(productVOList.get(0).getPrice().toString() + "元");
            tv_one_month.setText(productVOList.get(0).getName());

        } else if (productVOList.size() == 2) {
            rl_one.setVisibility(View.VISIBLE);
            rl_three.setVisibility(View.VISIBLE);
            rl_twelve.setVisibility(View.GONE);

            tv_one_price.setText(productVOList.get(0).getPrice().toString() + "元");
            tv_one_month.setText(productVOList.get(0).getName());

            tv_three_price.setText(productVOList.get(1).getPrice().toString() + "元");
            tv_three_month.setText(productVOList.get(1).getName());

        } else if (productVOList.size() == 3) {
            rl_one.setVisibility(View.VISIBLE);
            rl_three.setVisibility(View.VISIBLE);
            rl_twelve.setVisibility(View.VISIBLE);

            tv_one_price.setText(productVOList.get(0).getPrice().toString() + "元");
            tv_one_month.setText(productVOList.get(0).getName());

            tv_three_price.setText(productVOList.get(1).getPrice().toString() + "元");
            tv_three_month.setText(productVOList.get(1).getName());

            tv_twelve_price.setText(productVOList.get(2).getPrice().toString() + "元");
            tv_twelve_month.setText(productVOList.get(2).getName());


        }
    }

    /**
     * The retry button requests the list again, and the reply goes through VipBus as before.
     */
    private void showGetDataFail() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("初始化数据失败，请重试！")
                .setCancelable(true)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PayManager.getProductList();
                    }
                })
                .create();
        // An outside touch can't close it, but back still can, because setCancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Used for every pay result. It can't be cancelled, so only the button closes it, and that
     * button sets RESULT_OK and finishes even when the message reports a failure.
     */
    private void showPaySuccessDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.btn_alipay://支付宝支付
                // Unlike the WX path, no install check is made before paying.
                alipay();

                break;
            case R.id.btn_wxpay://微信支付

                // Returns without paying when the app is missing or its API isn't supported.
                if (!isWxInstall()) {
                    Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
                wxpay();

                break;
            // Tile clicks only change the selection; payment starts only from the two pay buttons.
            case R.id.rl_one://一个月VIP选择
                choose("one");

                break;
            case R.id.rl_three: //三个月VIP选择
                choose("three");

                break;
            case R.id.rl_twelve://一年VIP选择
                choose("twelve");

                break;
            case R.id.btnBack: //返回按钮
                finish();
                break;
            case R.id.btn_recover_vip://恢复VIP
                showRecoverVipDialog();
                break;
        }
    }

    /**
     * Built once and reused. The OK listener reads the typed order number and hands it to
     * mergeVipOrder. The dialog is shown only while the activity isn't finishing and the dialog
     * isn't already open.
     */
    private void showRecoverVipDialog() {
        if (mRecoverVipDialog == null) {
            mRecoverVipDialog = new RecoverVipDialog(this);
            mRecoverVipDialog.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String orderNo = mRecoverVipDialog.getInputOrder();
                    mergeVipOrder(orderNo);
                }
            });
        }
        if (!isFinishing()) {
            if (!mRecoverVipDialog.isShowing()) {
                mRecoverVipDialog.show();
            }
        }
    }

    /**
     * Built lazily and reused. It can't be cancelled, so it stays up until
     * processMergeFeatureVipEvent dismisses it.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setMessage("请求数据中...")
                    .setCancelable(false)
                    .build();
        }
        if (!isFinishing()) {
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }
    }

    private void dismissLoadingDialog() {
        if (!isFinishing()) {
            if (mLoadingDialog != null) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * An empty order number only shows a toast and sends nothing. Otherwise the loading dialog
     * stays up until the MergeFeatureEvent reply arrives.
     */
    private void mergeVipOrder(String orderNo) {
        if (TextUtils.isEmpty(orderNo)) {
            Toast.makeText(this, "单号不能为空", Toast.LENGTH_SHORT).show();
        } else {
            showLoadingDialog();
            WelecomeInterface.mergeFeatureFromOrder(orderNo);
        }
    }

    //选择时切换
    private void choose(String month) {
        this.vip_month = month;
        allNormal();
        if (month.equalsIgnoreCase("one")) {
            tv_one_price.setTextColor(Color.parseColor("#ffffff"));
            tv_one_price.setBackgroundResource(R.drawable.vip_check_bg);
            tv_one_month.setBackgroundResource(R.drawable.vip_month_check);
            tv_one_month.setTextColor(Color.parseColor("#ffffff"));
            if (productVOList != null) {
                chooseData = productVOList.get(0);
            }

        } else if (month.equalsIgnoreCase("three")) {
            tv_three_price.setTextColor(Color.parseColor("#ffffff"));
            tv_three_price.setBackgroundResource(R.drawable.vip_check_bg);
            tv_three_month.setBackgroundResource(R.drawable.vip_month_check);
            tv_three_month.setTextColor(Color.parseColor("#ffffff"));
            if (productVOList != null) {
                chooseData = productVOList.get(1);
            }
        } else if (month.equalsIgnoreCase("twelve")) {
            tv_twelve_price.setTextColor(Color.parseColor("#ffffff"));
            tv_twelve_price.setBackgroundResource(R.drawable.vip_check_bg);
            tv_twelve_month.setBackgroundResource(R.drawable.vip_month_check);
            tv_twelve_month.setTextColor(Color.parseColor("#ffffff"));
            if (productVOList != null) {
                chooseData = productVOList.get(2);
            }
        }
    }

    //未选中时状态
    private void allNormal() {
        tv_one_price.setTextColor(Color.parseColor("#0066ff"));
        tv_one_price.setBackgroundResource(R.drawable.vip_normal_bg);
        tv_one_month.setBackgroundResource(R.drawable.vip_month_normal);
        tv_one_month.setTextColor(Color.parseColor("#0066ff"));

        tv_three_price.setTextColor(Color.parseColor("#0066ff"));
        tv_three_price.setBackgroundResource(R.drawable.vip_normal_bg);
        tv_three_month.setBackgroundResource(R.drawable.vip_month_normal);
        tv_three_month.setTextColor(Color.parseColor("#0066ff"));

        tv_twelve_price.setTextColor(Color.parseColor("#0066ff"));
        tv_twelve_price.setBackgroundResource(R.drawable.vip_normal_bg);
        tv_twelve_month.setBackgroundResource(R.drawable.vip_month_normal);
        tv_twelve_month.setTextColor(Color.parseColor("#0066ff"));

    }


    /**
     * Starts payment for chooseData. The outcome comes back as a PayEvent to payEvent.
     */
    private void alipay() {
        PayManager.pay(this, chooseData, PayTypeEnum.ALIPAY_APP, "");
    }


    /**
     * Same flow as alipay with the WX pay type; the result also comes back as a PayEvent.
     */
    private void wxpay() {
        PayManager.pay(this, chooseData, PayTypeEnum.WXPAY_APP, "");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops the polling loop after the screen is gone. Unregistering stops
        // EventBus from delivering events to this activity.
        shouldLoading.set(false);
        EventBus.getDefault().unregister(this);
    }
}
