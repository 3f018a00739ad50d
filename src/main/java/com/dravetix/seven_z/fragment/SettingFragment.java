/*
 * Builds the settings screen, showing the account header, the VIP row and links to other pages.
 * startDo registers with EventBus and wires every row to the single onClick. refreshUI redraws the
 * header and VIP row from CacheUtils on resume, on becoming unhidden, and when a successful login,
 * auto-login or account-deletion event arrives. Deleting the account takes several steps: the row
 * opens LogoutDialog, the typed password is confirmed in an AlertDialog, then the loading dialog
 * is shown and WelecomeInterface.logoutAccount is called. processLogoutEvent later receives the
 * result, closes the spinner and reports the outcome.
 */
package com.dravetix.seven_z.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseFragment;
import com.dravetix.seven_z.event.AutoLoginEvent;
import com.dravetix.seven_z.event.DeleteUserEvent;
import com.dravetix.seven_z.event.RegisterLoginEvent;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.FeatureEnum;
import com.dravetix.seven_z.pay.WelecomeInterface;
import com.dravetix.seven_z.ui.AboutMeActivity;
import com.dravetix.seven_z.ui.HelpActivity;
import com.dravetix.seven_z.ui.LoginActivity;
import com.dravetix.seven_z.ui.PayVipActivity;
import com.dravetix.seven_z.ui.ShareAppActivity;
import com.dravetix.seven_z.ui.SuggestActivity;
import com.dravetix.seven_z.ui.UserAgreementActivity;
import com.dravetix.seven_z.weight.LogoutDialog;

import dmax.dialog.SpotsDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout ll_buy_vip, ll_about_us, ll_suggest, ll_help, ll_share_app, ll_yonghuxieyi, ll_mianzhe;
    private TextView tv_user_id, tv_user_level;
    private LinearLayout mLogoutLayout;
    /**
     * Created lazily by showLogoutDialog and reused afterwards. processLogoutEvent closes it once
     * the account is deleted.
     */
    private LogoutDialog mLogoutDialog;
    /**
     * Spinner shown while the account-deletion request is pending. It is built once on first use
     * and kept for later requests.
     */
    private AlertDialog mLoadingDialog;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_setting;
    }

    @Override
    public void startDo() {
        // Registration here is paired with unregister in onDestroyView, so the three @Subscribe
        // handlers only run while this view exists.
        EventBus.getDefault().register(this);
        ll_buy_vip = (LinearLayout) rootView.findViewById(R.id.ll_buy_vip);
        ll_about_us = (LinearLayout) rootView.findViewById(R.id.ll_about_us);
        ll_suggest = (LinearLayout) rootView.findViewById(R.id.ll_suggest);
        ll_help = (LinearLayout) rootView.findViewById(R.id.ll_help);
        ll_share_app = (LinearLayout) rootView.findViewById(R.id.ll_share_app);
        tv_user_id = (TextView) rootView.findViewById(R.id.tv_user_id);
        tv_user_level = (TextView) rootView.findViewById(R.id.tv_user_level);
        ll_yonghuxieyi = (LinearLayout) rootView.findViewById(R.id.ll_yonghuxieyi);
        ll_mianzhe = (LinearLayout) rootView.findViewById(R.id.ll_mianzhe);
        mLogoutLayout = (LinearLayout) rootView.findViewById(R.id.ll_logout);

        ll_buy_vip.setOnClickListener(this);
        ll_about_us.setOnClickListener(this);
        ll_suggest.setOnClickListener(this);
        ll_help.setOnClickListener(this);
        ll_share_app.setOnClickListener(this);
        ll_yonghuxieyi.setOnClickListener(this);
        ll_mianzhe.setOnClickListener(this);
        tv_user_id.setOnClickListener(this);
        mLogoutLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login or VIP state can change in LoginActivity or PayVipActivity, so the header is
        // recomputed every time the fragment resumes.
        refreshUI();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only a switch to visible needs a redraw; becoming hidden leaves the views untouched.
        if (!hidden) {
            refreshUI();
        }
    }

    private void refreshUI() {
        // When logged out, the header reads "登录" (which onClick turns into a login shortcut), the
        // level is blanked and the account-deletion row is hidden.
        if (CacheUtils.isLogin()) {
            setLoginViewData();
        } else {
            tv_user_id.setText("登录");
            tv_user_level.setText("");
            mLogoutLayout.setVisibility(View.GONE);
        }
        // The buy-VIP row shows only when payment is required and ZIP is not yet usable. For
        // example, isNeedPay true and canUse false gives VISIBLE, while isNeedPay false gives GONE
        // whether or not the user is logged in.
        ll_buy_vip.setVisibility((CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) ? View.VISIBLE : View.GONE);
    }

    private void setLoginViewData() {
        tv_user_id.setText("帐号:" + CacheUtils.getUserPassword().getUserName());
        // Only the case where payment is required and ZIP is usable yields "VIP用户" in orange.
        // Every other combination, including isNeedPay false, yields "普通用户" in grey.
        tv_user_level.setText(CacheUtils.isNeedPay() ? (CacheUtils.canUse(FeatureEnum.ZIP) ? "VIP用户" : "普通用户") : "普通用户");
        tv_user_level.setTextColor(Color.parseColor(CacheUtils.isNeedPay() ? (CacheUtils.canUse(FeatureEnum.ZIP) ? "#FF6600" : "#666666") : "#666666"));
        mLogoutLayout.setVisibility(View.VISIBLE);
    }

    //自动登录
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void AutoLoginEvent(AutoLoginEvent event) {
        // Null or failed auto-login events leave the screen as it is.
        if (event != null && event.isSuccess()) {
            refreshUI();
        }
    }

    //登陆或注册事件接收
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processRegisterAndLoginEvent(RegisterLoginEvent event) {
        if (event == null) {
            return;
        }
        if (event.success) {
            refreshUI();
        }
    }

    //注销事件接收
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processLogoutEvent(DeleteUserEvent event) {
        // Dismissal runs before the null check, so the spinner closes whatever the result.
        dismissLoadingDialog();
        if (event == null) {
            return;
        }
        if (event.isSuccess()) {
            Toast.makeText(getContext(), "注销成功", Toast.LENGTH_SHORT).show();
            // On success the password dialog is closed as well, and refreshUI redraws from
            // whatever CacheUtils now reports.
            mLogoutDialog.dismiss();
            refreshUI();
        } else {
            // Falls back to a generic failure text when the event carries no message.
            Toast.makeText(getContext(), TextUtils.isEmpty(event.getMsg()) ? "注销失败" : event.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_about_us:
                startActivity(new Intent(getActivity(), AboutMeActivity.class));
                break;
            case R.id.ll_logout:
                showLogoutDialog();
                break;
            // Logged-out users are sent to login instead of the payment page.
            case R.id.ll_buy_vip:
                if (CacheUtils.isLogin()) {
                    startActivity(new Intent(getActivity(), PayVipActivity.class));
                } else {
                    LoginActivity.startMe(getActivity());
                }
                break;
            case R.id.ll_mianzhe:
                // The string type is passed straight to UserAgreementActivity, which chooses the
                // page to show.
                UserAgreementActivity.gotoAgressmentByType("3", getActivity());
                break;
            case R.id.ll_yonghuxieyi:
                UserAgreementActivity.gotoAgressmentByType("2", getActivity());
                break;
            case R.id.ll_share_app:
                startActivity(new Intent(getActivity(), ShareAppActivity.class));
                break;
            case R.id.ll_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.ll_suggest:
                startActivity(new Intent(getActivity(), SuggestActivity.class));
                break;
            case R.id.tv_user_id:
                // The id text acts as a login shortcut only while logged out, when it reads "登录";
                // when logged in it shows the account name and tapping does nothing.
                if (!CacheUtils.isLogin()) {
                    LoginActivity.startMe(getActivity());
                }
                break;
            default:

        }
    }

    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            // setCancelable(false) stops the user from dismissing the spinner, so only
            // dismissLoadingDialog closes it.
            mLoadingDialog = new SpotsDialog.Builder()
                    .setContext(getContext())
                    .setMessage("请求数据中...")
                    .setCancelable(false)
                    .build();
        }
        // Skipped when the activity is gone or finishing, because showing a dialog on a dead
        // window can throw.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }
    }

    private void dismissLoadingDialog() {
        // Same guard as showLoadingDialog: nothing is touched once the activity is gone or
        // finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void showLogoutDialog() {
        // The listener is attached only when the dialog is first built; reused instances keep it.
        // It reads the password at click time, not at creation.
        if (mLogoutDialog == null) {
            mLogoutDialog = new LogoutDialog(getActivity());
            mLogoutDialog.setOnLogoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String password = mLogoutDialog.getInputText();
                    // An empty password is rejected before any confirmation or request.
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(getContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A second confirmation is asked for; only the positive button sends the
                    // request. The result arrives later as a DeleteUserEvent.
                    new AlertDialog.Builder(getContext()).setMessage("确定注销该帐号吗？\n注销后将会清空该帐号所有数据")
                            .setTitle("提示")
                            .setPositiveButton("注销", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showLoadingDialog();
                                    WelecomeInterface.logoutAccount(password);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!mLogoutDialog.isShowing()) {
                mLogoutDialog.show();
            }
        }
    }

}
