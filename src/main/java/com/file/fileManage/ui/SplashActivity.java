/*
 * Launch screen that gates the app behind a one-time agreement, then runs auto-login, config
 * loading and an optional splash ad before opening MainActivity. The isAgree flag in the
 * common_shared preferences decides whether the agreement panel or the content is shown. Agreeing
 * stores the flag and asks for any missing phone-state and storage permissions.
 * PayManager.autoLogin answers with an AutoLoginEvent that either loads the ad config or shows an
 * error and closes. Leaving always goes through next(), whose canJump flag, toggled by onPause and
 * onResume, holds the jump to MainActivity until this screen is in front.
 */
package com.file.fileManage.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.event.AutoLoginEvent;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.utils.NetUtils;
import com.file.fileManage.utils.PublicUtil;
import com.jaeger.library.StatusBarUtil;
import com.yingyongduoduo.ad.ADControl;
import com.yingyongduoduo.ad.config.AppConfig;
import com.yingyongduoduo.ad.interfaceimpl.KPAdListener;
import com.dravetix.rar.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    private ADControl adControl;
    private ViewGroup container;
    private RelativeLayout adRelativeLayout;
    private TextView skip_view;
    private MyHandler handler;
    /**
     * True once the screen has resumed or one next() call has arrived while it was false; see
     * next().
     */
    public boolean canJump = false;
    private long fetchSplashADTime;
    private View mContentView, mPermissionView;
    private int minSplashTimeWhenNoAD = 2000;
    /**
     * Pool for the config loading in fetchSplashAd: 3 core threads, up to 5, idle extra threads
     * end after 1 second, and at most 128 tasks wait in the queue.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3,
            5, 1, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(128));

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Registered before any autoLogin can start, so the AutoLoginEvent is not missed;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        container = findViewById(R.id.container);
        adRelativeLayout = findViewById(R.id.adRelativeLayout);
        skip_view = findViewById(R.id.skip_view);
        StatusBarUtil.setColor(this, Color.WHITE);
        handler = new MyHandler(this);
        adControl = new ADControl();
        initPermissionViews();
    }

    private void initPermissionViews() {
        mContentView = findViewById(R.id.content_layout);
        mPermissionView = findViewById(R.id.permission_layout);
        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        ArrayList<String> permissionArray = new ArrayList<>();
        SharedPreferences sharedPreferences = getSharedPreferences("common_shared", Activity.MODE_PRIVATE);
        boolean isAgree = sharedPreferences.getBoolean("isAgree", false);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // A user who agreed before skips the panel and goes straight to login; permissions are not
        // requested again on this path.
        if (isAgree) {
            mContentView.setVisibility(View.VISIBLE);
            mPermissionView.setVisibility(View.GONE);
            PayManager.autoLogin();
        } else {
            String tip = String.format("开启「%s」完整体验", PublicUtil.getAppName());
            TextView tv_open_tip = findViewById(R.id.tv_open_tip);
            tv_open_tip.setText(tip);
            TextView tv_agreement = findViewById(R.id.tv_agreement);
            String agreementTip = getString(R.string.agreement_tip);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(agreementTip);
            // The spans sit at fixed character offsets 25–29 and 32–36 of agreement_tip. Editing
            // that string resource means moving these offsets, or the wrong text becomes
            // clickable.
            spannableStringBuilder.setSpan(new TextClick(1), 25, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new TextClick(2), 32, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_agreement.setHighlightColor(Color.TRANSPARENT);//设置点击文字背景为透明色
            // LinkMovementMethod is what lets the ClickableSpans receive taps.
            tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
            tv_agreement.setText(spannableStringBuilder);
            mContentView.setVisibility(View.GONE);
            mPermissionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // The agreement is saved before permissions are asked, so a later launch skips the
                // panel whatever the permission dialog's outcome.
                setAgreeStatus();
                requestPermission();
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    /**
     * commit() writes the flag synchronously; it is read back by initPermissionViews on later
     * launches.
     */
    private void setAgreeStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences("common_shared", Activity.MODE_PRIVATE);
        boolean isAgreed = sharedPreferences.getBoolean("isAgree", false);
        if (!isAgreed) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isAgree", true);
            editor.commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginResultEvent(AutoLoginEvent event) {
        if (event != null) {
            if (event.isSuccess()) {
                fetchSplashAd();
            } else {
                handleError();
            }
        } else {
            handleError();
        }
    }

    /**
     * The toast depends on connectivity: with a network it reports failed initialisation, without
     * one it asks to enable the network. Both cases close the screen.
     */
    private void handleError() {
        if (NetUtils.isNetworkConnected(this))
            Toast.makeText(this, "程序初始化失败，请重新启动App！", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "请打开网络后重新启动App！", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 拉取开屏广告
     */
    private void fetchSplashAd() {
        // AppConfig.Init and InitLocal run on a pool thread; the ad decision returns to the UI
        // thread because ShowKp and next() touch views.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                AppConfig.Init(SplashActivity.this);
                AppConfig.InitLocal(SplashActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.isShowKP()) {
                            adControl.ShowKp(SplashActivity.this, adRelativeLayout, skip_view, listener);
                        } else {
                            next();
                        }
                    }
                });
            }
        });
        fetchSplashADTime = System.currentTimeMillis();
    }

    /**
     * Routes both ends of the ad, dismissed or failed, through next(), and shows and updates the
     * skip text while the ad runs.
     */
    private KPAdListener listener = new KPAdListener() {
        @Override
        public void onAdDismissed() {
            SplashActivity.this.next();
        }

        @Override
        public void onAdFailed(String message) {
            SplashActivity.this.next();
        }

        @Override
        public void onAdPresent() {
            skip_view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdTick(long millisUntilFinished) {
            // Example: 2600 ms left gives Math.round(2.6f) = 3, formatted into SKIP_TEXT.
            skip_view.setText(String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f)));
        }
    };
    /**
     * Declared after listener but only read when a tick arrives, by which time field
     * initialisation has finished.
     */
    private String SKIP_TEXT = "点击跳过 %d";

    public void onADDismissed() {
        next();
    }

    public void onADPresent() {
    }

    public void onADClicked() {
    }

    public void onADTick(long millisUntilFinished) {
    }

    public void onADExposure() {
    }

    private void jumpWhenCanClick() {
    }

    /**
     * A two-step jump: a call while canJump is false only arms it; a call while it is true opens
     * MainActivity and finishes. Trace: onResume sets canJump, so an ad dismissed on screen jumps
     * at once. If the user left to an ad page, onPause clears canJump, the dismissal only re-arms
     * it, and onResume calls next() to jump when the user returns.
     */
    private void next() {
        if (canJump) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
        } else {
            canJump = true;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // While paused, next() can only arm the flag and never jump.
        canJump = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a jump that arrived while paused.
        if (canJump) {
            next();
        }
        canJump = true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        ArrayList<String> permissionArray = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionArray.size() == 0) {
            mContentView.setVisibility(View.VISIBLE);
            mPermissionView.setVisibility(View.GONE);
            PayManager.autoLogin();
        } else {
            String[] permissions = new String[permissionArray.size()];
            permissionArray.toArray(permissions);
            requestPermissions(permissions, 1024);
        }
    }

    /**
     * Returns false on the first PERMISSION_DENIED entry; an empty array gives true.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mContentView.setVisibility(View.VISIBLE);
        mPermissionView.setVisibility(View.GONE);
        PayManager.autoLogin();
    }

    @Override
    public void onDestroy() {
        // Unregisters only while registered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        handler.removeMessages(100);
        super.onDestroy();
        // Clears every pending message and callback so nothing runs against the destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //避免按返回键跳过开屏
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Consuming the key stops the default handling for Back and Home.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On message 100, if the activity is still alive, clears fullscreen, opens MainActivity with
     * no transition animation and finishes.
     */
    static class MyHandler extends Handler {
        private WeakReference<SplashActivity> act;

        public MyHandler(SplashActivity activity) {
            act = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity activity = act.get();
            if (msg.what == 100 && activity != null) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        }
    }

    /**
     * Clickable part of the agreement text: type 1 opens agreement type "3", type 2 opens type
     * "2", and any other type does nothing.
     */
    private class TextClick extends ClickableSpan {
        private int type;

        TextClick(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            switch (type) {
                case 1:
                    UserAgreementActivity.gotoAgressmentByType("3", SplashActivity.this);
                    break;
                case 2:
                    UserAgreementActivity.gotoAgressmentByType("2", SplashActivity.this);
                    break;
            }
        }


        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the link text blue with no underline.
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(false);
        }
    }
}
