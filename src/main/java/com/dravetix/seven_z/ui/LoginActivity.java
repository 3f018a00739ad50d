/*
 * Login screen that checks the phone and password fields, shows a progress dialog and calls
 * WelecomeInterface.login. The outcome comes back as an AutoLoginEvent on the EventBus main
 * thread: success finishes the screen, and failure shows the event's message or a default.
 * Registration runs in RegisterActivity, and an OK result from it also finishes this screen. The
 * activity registers with EventBus in init and unregisters in onDestroy.
 */
package com.dravetix.seven_z.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.event.AutoLoginEvent;
import com.dravetix.seven_z.pay.WelecomeInterface;
import com.dravetix.seven_z.weight.TitleVIew;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
    private static final int REQUEST_CODE_REGISTER = 1;
    private EditText mEtPhone;
    private EditText mEtPassword;
    private ProgressDialog mProgressDialog;

    public static void startMe(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    public void init() {
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        TitleVIew mTitleVIew = findViewById(R.id.title);
        mTitleVIew.setTitle("登录");

        mEtPhone = findViewById(R.id.et_phone);
        mEtPassword = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tvRegisterAndLogin).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.tvRegisterAndLogin:
                RegisterActivity.startMe(this, REQUEST_CODE_REGISTER);
                break;
        }
    }

    private void login() {
        // The phone is trimmed only for this check, so a blank phone is rejected while the value
        // sent below keeps any spaces the user typed.
        if (TextUtils.isEmpty(mEtPhone.getText().toString().trim())) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The password is not trimmed, so a password of only spaces passes this check.
        if (TextUtils.isEmpty(mEtPassword.getText())) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = mEtPhone.getText().toString();
        String password = mEtPassword.getText().toString();
        showLoadingDialog();
        // Nothing is returned here; the outcome is handled in processLoginEvent, which also closes
        // the dialog.
        WelecomeInterface.login(phone, password);
    }

    private void showLoadingDialog() {
        // The dialog is created once as non-cancelable and shown again on later attempts, so the
        // user cannot dismiss it while a login is pending.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", "登录中...", false, false);
        } else {
            mProgressDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        // Skipped while finishing; onDestroy dismisses any dialog still showing.
        if (isFinishing()) return;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processLoginEvent(AutoLoginEvent event) {
        // The dialog is closed before the null check, so it also closes when a null event arrives.
        dismissLoadingDialog();
        if (event == null) return;
        if (event.isSuccess()) {
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Falls back to the default failure text when the event's message is null or empty.
            Toast.makeText(this, TextUtils.isEmpty(event.getMsg()) ? "登录失败" : event.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CODE_REGISTER) {
            // An OK result from registration also closes the login screen.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with the destroyed activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
