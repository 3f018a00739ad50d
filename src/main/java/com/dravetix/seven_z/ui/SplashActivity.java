/*
 * Runs the launch screen. It gates startup on a stored agreement flag and shows the agreement
 * dialog until that flag is set. It then initialises crash reporting, analytics and ad
 * configuration before showing a splash ad or going straight to MainActivity. Configuration runs
 * on a thread pool and hands back to the UI thread to decide whether an ad is shown. The ad
 * listener, the config check and an 8-second timeout message handled by MyHandler all end in
 * next(). The isOnStop and isToMain flags defer that move while the screen is in the background,
 * and onResume completes it.
 */
package com.dravetix.seven_z.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jaeger.library.StatusBarUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.yingyongduoduo.ad.ADControl;
import com.yingyongduoduo.ad.config.AppConfig;
import com.yingyongduoduo.ad.interfaceimpl.ADListener;
import com.yingyongduoduo.ad.interfaceimpl.GlideRoundTransform;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseApplication;
import com.dravetix.seven_z.utils.NetUtils;
import com.dravetix.seven_z.utils.PublicUtil;
import com.dravetix.seven_z.weight.AgreementDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewGroup container;
    private RelativeLayout adRelativeLayout;
    private long fetchSplashADTime;
    private ADControl adControl;
    private MyHandler handler;
    private int minSplashTimeWhenNoAD = 2000;
    /**
     * Pool that runs the ad configuration work off the UI thread, with room for up to 128 queued
     * tasks.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(128));
    private String SKIP_TEXT = "点击跳过 %d";

    /**
     * Callbacks from the ad SDK. Failure and dismissal both move on to the main screen, while an
     * ad appearing cancels the 8-second timeout so that a visible ad is not cut short.
     */
    private ADListener listener = new ADListener() {
        @Override
        public void onAdFailed(String msg) {
            next();
        }

        @Override
        public void onAdPresent() {
            if (handler != null) {
                handler.removeMessages(100);
            }
        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdDismissed() {
            next();
        }

        @Override
        public void onAdTick(final long millisUntilFinished) {

        }
    };
    /**
     * Set by onPause and onStop and cleared in onResume. While it is true, next() only records the
     * request to leave.
     */
    private boolean isOnStop = false;
    /**
     * Records that next() was requested, so that onResume can finish a transition that was
     * deferred.
     */
    private boolean isToMain = false;

    /**
     * Span that opens an agreement page: type 1 opens page "3", type 2 opens page "2", and any
     * other type does nothing. Links are drawn blue without an underline.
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
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        container = (ViewGroup) this.findViewById(R.id.container);
        adRelativeLayout = (RelativeLayout) this.findViewById(R.id.adRelativeLayout);
        TextView appNameTv = findViewById(R.id.textView2);
        appNameTv.setText(PublicUtil.getAppName());
        ImageView iconView = findViewById(R.id.imageView4);
        // A result of 0 means there is no icon resource, so the image view keeps whatever the
        // layout gives it.
        int icon = PublicUtil.getIconDrawable(this);
        if (icon != 0) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .priority(Priority.HIGH)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new GlideRoundTransform(10));
            Glide.with(this).load(icon).apply(options).into(iconView);
        }
        StatusBarUtil.setColor(this, Color.WHITE);
        // The handler must exist before fetchSplashAd posts its timeout message, which is why it
        // is created before initPermissionViews runs.
        handler = new MyHandler(this);
        adControl = new ADControl();
        initPermissionViews();
    }



    private View mContentView;
    private View mPermissionView;

    private void initPermissionViews() {
        mContentView = findViewById(R.id.content_layout);
        mPermissionView = findViewById(R.id.permission_layout);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        SharedPreferences mSharedPreferences = getSharedPreferences("common_shared", Context.MODE_PRIVATE);
        // Once the user has agreed, the permission panel is hidden and the ad fetch starts at
        // once; otherwise the agreement dialog decides what happens.
        if (mSharedPreferences.getBoolean("isAgree", false)) {
            mContentView.setVisibility(View.VISIBLE);
            mPermissionView.setVisibility(View.GONE);
            fetchSplashAd();
        } else {
            showFirstDialog();
        }
    }

    /**
     * Declining the agreement closes the screen. Accepting goes straight to the ad fetch, which
     * also stores the agreement flag through setAgreeStatus.
     */
    private void showFirstDialog() {
        final AgreementDialog mAgreementDialog = new AgreementDialog(this);
        mAgreementDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgreementDialog.dismiss();
                finish();
            }
        });
        mAgreementDialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgreementDialog.dismiss();
                fetchSplashAd();
            }
        });
        if (!isFinishing()) {
            mAgreementDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The OK button on the permission panel records agreement before asking for storage
        // permissions.
        if (i == R.id.btn_ok) {
            setAgreeStatus();
            requestPermission();

        } else if (i == R.id.btn_cancel) {
            finish();

        }
    }

    /**
     * Acts only while the flag is unset. Analytics is initialised with keys from manifest metadata
     * and the flag is saved, so repeat calls from onClick and fetchSplashAd do not initialise
     * analytics twice.
     */
    private void setAgreeStatus() {
        SharedPreferences mSharedPreferences = getSharedPreferences("common_shared", Context.MODE_PRIVATE);
        if (!mSharedPreferences.getBoolean("isAgree", false)) {
            UMConfigure.init(this
                    , PublicUtil.metadata("UMENG_APPKEY")
                    , PublicUtil.metadata("UMENG_CHANNEL")
                    , UMConfigure.DEVICE_TYPE_PHONE, null);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("isAgree", true);
            editor.apply();
        }
    }

    /**
     * Picks the message by network state: when connected it reports an initialisation failure, and
     * when offline it asks the user to turn on the network. Either way the screen closes.
     */
    private void handleError() {
        if (NetUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "程序初始化失败，请重新启动App！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "请打开网络后重新启动App！", Toast.LENGTH_SHORT).show();
        }
        finish();
    }


    /**
     * 拉取开屏广告
     */
    private void fetchSplashAd() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        setAgreeStatus();
        // Safety net: if no ad callback arrives within 8 seconds, message 100 makes MyHandler call
        // next().
        handler.sendEmptyMessageDelayed(100, 8 * 1000);
        // Configuration loading runs on the pool so the UI thread is not blocked. The result is
        // then read back on the UI thread, where the splash ad is shown only if the config allows
        // it.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                AppConfig.Init(SplashActivity.this);
                BaseApplication.appContext.initX5Config();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (AppConfig.isShowKP()) {
                            adControl.ShowKp(SplashActivity.this, adRelativeLayout, null, listener);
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
     * While the screen is paused or stopped, this only sets isToMain and returns. Otherwise it
     * cancels the timeout, opens MainActivity and closes the splash screen.
     */
    private void next() {
        isToMain = true;
        if (isOnStop) {
            return;
        }
        if (handler != null) {
            handler.removeMessages(100);
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag first lets a deferred next() run all the way through here.
        isOnStop = false;
        if (isToMain)
            next();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOnStop = true;
    }

    /**
     * Pausing counts as stopped too, so a transition is deferred as soon as the screen loses the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOnStop = true;
    }

    /**
     * Collects only the storage permissions not yet granted. With none missing it proceeds
     * immediately; otherwise it requests them with request code 1024.
     */
    private void requestPermission() {
        List<String> lack = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lack.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lack.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (lack.size() == 0) {
            mContentView.setVisibility(View.VISIBLE);
            mPermissionView.setVisibility(View.GONE);
            fetchSplashAd();

        } else {
            String[] array = new String[lack.size()];
            lack.toArray(array);
            requestPermissions(array, 1024);
        }
    }

    /**
     * Returns true when no entry is denied, which includes an empty array.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Continues to the ad fetch whatever the outcome of the request; the individual grant results
     * are not examined here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mContentView.setVisibility(View.VISIBLE);
        mPermissionView.setVisibility(View.GONE);
        fetchSplashAd();

    }

    /**
     * The timeout message is removed before super.onDestroy and every pending message after it, so
     * no delayed next() runs on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeMessages(100);
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key presses are consumed, so these keys do not close the splash screen.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity weakly so that a pending delayed message does not keep a finished
     * activity alive. If the reference has been cleared, the message is simply dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<SplashActivity> act;

        public MyHandler(SplashActivity a) {
            act = new WeakReference<SplashActivity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity a = act.get();
            if (msg.what == 100 && a != null) {
                a.next();
            }
        }

    }
}
