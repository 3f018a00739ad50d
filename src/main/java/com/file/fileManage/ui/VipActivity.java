/*
 * Runs the VIP purchase screen: it loads the products, lets the user pick one and pay through
 * Alipay or WeChat, and then waits for the order to settle. init wires the views, decides which
 * pay buttons to show and calls checkPermission. Once READ_PHONE_STATE is granted, a spinner
 * appears and PayManager.autoLogin runs; a successful AutoLoginEvent asks for the product list,
 * which comes back as a List<ProductVO> on the EventBus and fills up to three tiles. A PayEvent
 * carrying an order number starts a background poll, and that poll posts a PayResultEvent, which
 * shows a closing dialog. The fields dialog, chooseData, productVOList and shouldLoading carry
 * state between these EventBus callbacks and the poll thread.
 */
package com.file.fileManage.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.event.AutoLoginEvent;
import com.file.fileManage.event.PayEvent;
import com.file.fileManage.event.PayResultEvent;
import com.file.fileManage.net.net.AppExecutors;
import com.file.fileManage.net.net.BaseDto;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.DataResponse;
import com.file.fileManage.net.net.HttpUtils;
import com.file.fileManage.net.net.common.CommonApiService;
import com.file.fileManage.net.net.common.dto.OrderStatusDto;
import com.file.fileManage.net.net.common.vo.LoginVO;
import com.file.fileManage.net.net.common.vo.OrderVO;
import com.file.fileManage.net.net.common.vo.ProductVO;
import com.file.fileManage.net.net.common.vo.UserFeatureVO;
import com.file.fileManage.net.net.constants.PayTypeEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.weight.TitleVIew;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipActivity extends BaseActivity {

    private Button btn_alipay;
    private Button btn_wxpay;
    private RelativeLayout rl_one;
    private RelativeLayout rl_three;
    private RelativeLayout rl_twelve;
    private TextView tv_vip_status;
    /**
     * Copy of the last non-empty product list; it stays null until VipBus first receives products,
     * and choose() indexes into it by tile position.
     */
    private List<ProductVO> productVOList;
    private TextView tv_one_price, tv_three_price, tv_twelve_price, tv_one_month, tv_three_month, tv_twelve_month;
    /**
     * Holds the key of the last tapped tile ("one", "three" or "twelve"); only choose() sets it.
     */
    String vip_month;
    /**
     * Product handed to PayManager.pay. VipBus sets it to the first product, so paying without
     * tapping a tile buys that product; it is null until a list arrives.
     */
    private ProductVO  chooseData;
    private View mContentLayout;

    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Loading spinner. It is built only on the permission-granted paths and is dismissed by VipBus
     * or by a failed login.
     */
    private AlertDialog dialog;

    @Override
    public void init() {
        // Registers before any request is started so that login, product and payment events reach
        // this screen; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        adControl = new ADControl();

        tv_vip_status = findViewById(R.id.tv_vip_status);
        btn_alipay = findViewById(R.id.btn_alipay);
        btn_wxpay = findViewById(R.id.btn_wxpay);
        rl_one = findViewById(R.id.rl_one);
        rl_three = findViewById(R.id.rl_three);
        rl_twelve = findViewById(R.id.rl_twelve);

        TitleVIew title = findViewById(R.id.title);
        title.setTitle("VIP至尊会员");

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

        // WeChat counts as disabled when the cached login config has no wxappId. Alipay is
        // disabled only by an explicit config flag, which defaults to false.
        boolean wxDisabled = TextUtils.isEmpty(CacheUtils.getLoginData().getConfig("wxappId", ""));
        boolean aliDisabled = CacheUtils.getLoginData().getConfigBoolean("disableAlipay", false);
        // Both buttons start hidden, so only the checks below can reveal them.
        btn_alipay.setVisibility(View.GONE);
        btn_wxpay.setVisibility(View.GONE);

        if(!aliDisabled){
            btn_alipay.setVisibility(View.VISIBLE);
        }
        // WeChat pay is hidden when Alipay is offered and WeChat is missing or Alipay is installed
        if (wxDisabled || (!aliDisabled && (!isWxInstall() || isAlipayInstall()))) {

        } else {
            // WeChat is shown when wxappId is set and either Alipay is disabled, or WeChat
            // supports pay and no Alipay app is found. Example: Alipay enabled, WeChat installed,
            // Alipay app absent → both buttons are visible.
            btn_wxpay.setVisibility(View.VISIBLE);
        }

        // Starts the permission check and, through it, the login and product loading.
        checkPermission();
    }

    /**
     * Builds a WeChat API handle with the configured app id. It returns true only when WeChat is
     * installed and its supported API level reaches the SDK's pay threshold.
     */
    public boolean isWxInstall() {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, CacheUtils.getLoginData().getConfig("wxappId", ""));
        return msgApi.isWXAppInstalled() && msgApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    public boolean isAlipayInstall() {
        // Only asks the package manager whether any activity resolves the alipays scheme; nothing
        // is launched.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if (componentName != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is added again on every resume, not only on the first creation.
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Receives the product list on the main thread. A null or empty list shows the retry dialog
     * instead of the content. Either way the spinner is dismissed unless the activity is
     * finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipBus(List<ProductVO> productVOS) {
        if(null != productVOS && productVOS.size() > 0) {
            // Preselects the first product as the purchase target, but no tile highlight is
            // applied here.
            chooseData = productVOS.get(0);
            mContentLayout.setVisibility(View.VISIBLE);
            setData(productVOS);
        }else{
            showGetDataFail();
        }
        if(! isFinishing()){
            dialog.dismiss();
        }
    }

    /**
     * Shows the closing dialog for every outcome. A null event gets a data-sync failure message,
     * and a failed event shows its own result text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResultEvent(PayResultEvent event) {
        if (null != event) {
            if (event.isSuccess()) {
                showPaySuccessDialog("提示", "开通成功");
            } else {
                showPaySuccessDialog("提示", event.getResult());
            }
        } else {
            showPaySuccessDialog("提示", "数据同步失败，请重新登录或联系客服");
        }
    }

    /**
     * Login is the first step of loading. On success the spinner stays up while products are
     * requested, and VipBus later dismisses it. A null or failed event dismisses it here and
     * offers a retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginResultEvent(AutoLoginEvent event){
        if(event == null){
            if(! isFinishing()){
                dialog.dismiss();
            }
            showGetDataFail();
            return;
        }

        if(event.isSuccess()){
            PayManager.getProductList();
        }else{
            if(! isFinishing()){
                dialog.dismiss();
            }
            showGetDataFail();
        }
    }

    /**
     * A successful pay launch carries the order number used for polling. Otherwise the event's
     * message is shown as a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payEvent(PayEvent event) {
        if (event.isSucceed()){
            getOrderStatus(event.getOrderNo());
        }
        else
            Toast.makeText(VipActivity.this, event.getMsg(), Toast.LENGTH_SHORT).show();
    }


    /**
     * Controls the polling loop; it is set on the main thread and cleared on the network thread,
     * hence the atomic. It is set true before each poll starts, and only a terminal order status
     * sets it false.
     */
    private AtomicBoolean shouldLoading = new AtomicBoolean(false);
    private void getOrderStatus(String orderNo) {
        shouldLoading.set(true);
        // The loop makes blocking HTTP calls, so it runs on the network executor and not on the UI
        // thread.
        AppExecutors.runNetworkIO(() -> {
            CommonApiService api = HttpUtils.getInstance().getService(CommonApiService.class);
            while (shouldLoading.get()) {
                DataResponse<OrderVO> response = api.orderStatus(new OrderStatusDto(orderNo));
                if (response.success()) {
                    switch (response.getData().getPayStatus()){
                        // An unpaid order waits 3 seconds before the next query. An interrupt is
                        // only printed, and the loop keeps polling.
                        case PENDING: {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Stops polling, then refreshes the user's features and saves them into
                        // the cached login data so later checks see the new VIP state. A success
                        // event is posted only when that refresh works; if it fails, the user is
                        // told payment succeeded but loading the info failed.
                        case PAID:{
                            shouldLoading.set(false);
                            DataResponse<List<UserFeatureVO>> response1 = api.userFeatures(new BaseDto());
                            if (response1.success()) {
                                LoginVO loginData = CacheUtils.getLoginData();
                                loginData.setUserFeatures(response1.getData());
                                CacheUtils.setLoginData(loginData);
                                EventBus.getDefault().post(new PayResultEvent().setSuccess(true));
                            } else {
                                EventBus.getDefault().post(new PayResultEvent().setSuccess(false).setResult("支付成功,获取信息出错,请重启软件"));
                            }
                            break;
                        }
                        // Refunded and closed orders are terminal and end the poll with a failure
                        // reason. Any status not listed here leaves the flag set, so polling
                        // continues.
                        case REFUNDED:shouldLoading.set(false); EventBus.getDefault().post(new PayResultEvent().setSuccess(false).setResult("已退款")); break;
                        case CLOSED:shouldLoading.set(false); EventBus.getDefault().post(new PayResultEvent().setSuccess(false).setResult("交易已关闭")); break;
                    }
                }
            }
        });
    }

    /**
     * Copies the list and shows one tile per product, in order, up to three. Each tile shows the
     * price followed by "元" and the product name. Example: two products → the "one" and "three"
     * tiles are visible and "twelve" is hidden. A list of more than three matches no branch, so
     * the tiles keep their layout state.
     */
    private void setData(List<ProductVO> productVOS) {
        productVOList = new ArrayList<>();
        productVOList.addAll(productVOS);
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
     * Retry calls autoLogin again, and its result arrives back in loginResultEvent. The back key
     * can dismiss this dialog, but an outside touch cannot.
     */
    private void showGetDataFail(){
        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("初始化数据失败，请重试！")
                .setCancelable(true)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PayManager.autoLogin();
                    }
                }).create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Cannot be cancelled; its only button sets RESULT_OK and closes the screen, whether the
     * payment succeeded or not.
     */
    private void showPaySuccessDialog(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }).show();
    }


    @Override
    public void onClick(View v) {
        // Lets the base class handle the click first, then dispatches on the view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_alipay:
                alipay();
                break;
            case R.id.btn_wxpay:
                // WeChat support is checked again at tap time, because it may have changed since
                // the buttons were laid out.
                if (! isWxInstall()) {
                    Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    wxpay();
                }
                break;
            case R.id.rl_one:
                choose("one");
                break;
            case R.id.rl_three:
                choose("three");
                break;
            case R.id.rl_twelve:
                choose("twelve");
                break;

            default:
                break;
        }
    }

    /**
     * Resets every tile, then highlights the chosen one and maps its key to a list index: "one" →
     * 0, "three" → 1, "twelve" → 2. Before products arrive productVOList is null, so only the
     * highlight changes and chooseData is left as it was.
     */
    private void choose(String value) {
        vip_month = value;
        allNormal();
        if (value.equalsIgnoreCase("one")) {
            tv_one_price.setTextColor(Color.parseColor("#ffffff"));
            tv_one_price.setBackgroundResource(R.drawable.vip_check_bg);
            tv_one_month.setBackgroundResource(R.drawable.vip_month_check);
            tv_one_month.setTextColor(Color.parseColor("#ffffff"));
            if(null != productVOList){
                chooseData = productVOList.get(0);
            }
        } else if (value.equalsIgnoreCase("three")) {
            tv_three_price.setTextColor(Color.parseColor("#ffffff"));
            tv_three_price.setBackgroundResource(R.drawable.vip_check_bg);
            tv_three_month.setBackgroundResource(R.drawable.vip_month_check);
            tv_three_month.setTextColor(Color.parseColor("#ffffff"));
            if(null != productVOList){
                chooseData = productVOList.get(1);
            }
        } else if (value.equalsIgnoreCase("twelve")) {
            tv_twelve_price.setTextColor(Color.parseColor("#ffffff"));
            tv_twelve_price.setBackgroundResource(R.drawable.vip_check_bg);
            tv_twelve_month.setBackgroundResource(R.drawable.vip_month_check);
            tv_twelve_month.setTextColor(Color.parseColor("#ffffff"));
            if(null != productVOList){
                chooseData = productVOList.get(2);
            }
        }
    }

    /**
     * Restores every tile to the unselected look (blue text on normal backgrounds) so that only
     * one stays highlighted after choose().
     */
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
     * Pays for the current selection through the Alipay app channel. The outcome comes back as a
     * PayEvent.
     */
    private void alipay() {
        PayManager.pay(this, chooseData, PayTypeEnum.ALIPAY_APP, "");
    }


    /**
     * Same as alipay() but through the WeChat app channel.
     */
    private void wxpay() {
        PayManager.pay(this, chooseData, PayTypeEnum.WXPAY_APP, "");
    }


    /**
     * Without READ_PHONE_STATE the content is hidden and the permission is requested, and loading
     * waits for onRequestPermissionsResult. With it, the spinner is shown and login starts right
     * away.
     */
    private void checkPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            mContentLayout.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION);
        } else {
            dialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setMessage("请求VIP数据中...")
                    .setCancelable(true)
                    .build();
            dialog.show();
            PayManager.autoLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // An empty grantResults array leaves this flag true, so that case continues
                // loading as if the permission had been granted.
                boolean allPermissionGranted = true;
                for(int grant : grantResults){
                    if(grant != PackageManager.PERMISSION_GRANTED){
                        allPermissionGranted = false;
                        break;
                    }
                }
                if (! allPermissionGranted) {
                    // Refusing the permission closes the screen, since loading never starts
                    // without it.
                    finish();
                } else {
                    // Repeats the granted branch of checkPermission: spinner first, then login.
                    dialog = new SpotsDialog.Builder()
                            .setContext(this)
                            .setMessage("请求VIP数据中...")
                            .setCancelable(true)
                            .build();
                    dialog.show();
                    PayManager.autoLogin();
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops bus delivery to this destroyed activity; it pairs with the register call in init.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutID() {
        // Layout inflated for this screen, which supplies every view id looked up in init.
        return R.layout.activity_vip;
    }

}
