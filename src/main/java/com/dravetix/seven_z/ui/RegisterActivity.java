/*
 * Registration screen that checks the phone and both password fields, calls
 * WelecomeInterface.registerLogin, and waits for a RegisterLoginEvent delivered on the main thread
 * through EventBus. On success it sets RESULT_OK and closes, so a caller that used startMe sees
 * the outcome in onActivityResult; on failure the screen stays open. The activity subscribes in
 * init and unsubscribes in onDestroy.
 */
package com.dravetix.seven_z.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.event.RegisterLoginEvent;
import com.dravetix.seven_z.pay.WelecomeInterface;
import com.dravetix.seven_z.weight.TitleVIew;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterActivity extends BaseActivity {

    /**
     * Starts this screen for a result; RESULT_OK is set only after a successful register-and-login
     * event.
     */
    public static void startMe(Activity activity, int requestCode){
        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_register;
    }

    private EditText mEtPhone;

    private EditText mEtPassword;

    private EditText mEtPassword2;

    private ProgressDialog mProgressDialog;

    @Override
    public void init() {
        // The check keeps a repeated init from registering twice, which EventBus rejects with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        ((TitleVIew)findViewById(R.id.title)).setTitle("注册");

        mEtPhone = findViewById(R.id.et_phone);
        mEtPassword = findViewById(R.id.et_password);
        mEtPassword2 = findViewById(R.id.et_password2);

        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the login button starts registration.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_login:{
                registerAndLogin();
            }
            break;
        }
    }

    private void registerAndLogin() {
        String phone = mEtPhone.getText().toString();
        String pass = mEtPassword.getText().toString();
        String pass2 = mEtPassword2.getText().toString();

        // The checks run in order and stop at the first failure: empty phone, empty password,
        // empty confirmation, then mismatch; the dialog is shown and the request sent only after
        // all of them pass.
        if(TextUtils.isEmpty(phone)) {
            Toast.makeText(this,"用户名不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(pass)) {
            Toast.makeText(this,"密码不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(pass2)) {
            Toast.makeText(this,"确认密码不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        if(!pass.equals(pass2)){
            Toast.makeText(this,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog();
        WelecomeInterface.registerLogin(phone,pass);
    }

    private void showLoadingDialog(){
        if(mProgressDialog == null){
            // The dialog is created once and reused; it cannot be cancelled, so it stays until the
            // event dismisses it.
            mProgressDialog = ProgressDialog.show(RegisterActivity.this,"","登录中...",false,false);
        }else {
            mProgressDialog.show();
        }
    }

    private void dismissLoadingDialog(){
        // Skipped while the activity is finishing; onDestroy dismisses any dialog still showing.
        if(isFinishing()){
            return;
        }
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processRegisterLoginEvent(RegisterLoginEvent registerLoginEvent) {
        // The dialog is dismissed before the null check, so even a null event clears it.
        dismissLoadingDialog();
        if (null == registerLoginEvent) {
            return;
        }
        if (registerLoginEvent.success) {
            Toast.makeText(this, "注册登录成功", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, "注册失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with the destroyed activity.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        // The check avoids unregistering an activity that is not registered.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }
}
