/*
 * Shows the user ID and membership level, and opens the purchase, about, help, share, feedback and
 * agreement screens. refreshUI reads the account state from CacheUtils for the ZIP feature. It
 * runs on resume, when the fragment is shown again after being hidden, and when an AutoLoginEvent
 * reports success. When no user ID is cached it starts PayManager.autoLogin; a later successful
 * AutoLoginEvent, delivered on the main thread, refreshes the screen again.
 */
package com.file.fileManage.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.file.fileManage.base.BaseFragment;
import com.file.fileManage.event.AutoLoginEvent;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.ui.AboutUsActivity;
import com.file.fileManage.ui.HelpActivity;
import com.file.fileManage.ui.ShareAppActivity;
import com.file.fileManage.ui.SuggestActivity;
import com.file.fileManage.ui.UserAgreementActivity;
import com.file.fileManage.ui.VipActivity;
import com.dravetix.rar.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class  SettingFragment extends BaseFragment implements View.OnClickListener{

    private TextView tv_user_id;
    private TextView tv_user_level;
    private LinearLayout ll_buy_vip;
    private LinearLayout ll_about_us;
    private LinearLayout ll_help;
    private LinearLayout ll_share_app;
    private LinearLayout ll_suggest;
    private LinearLayout ll_yonghuxieyi;
    private LinearLayout ll_mianzhe;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_setting;
    }

    @Override
    public void startDo() {
        // Registration here pairs with the unregister in onDestroyView, so events reach this
        // fragment only between finding its views and destroying them.
        EventBus.getDefault().register(this);
        ll_buy_vip = rootView.findViewById(R.id.ll_buy_vip);
        ll_about_us = rootView.findViewById(R.id.ll_about_us);
        ll_suggest = rootView.findViewById(R.id.ll_suggest);
        ll_help = rootView.findViewById(R.id.ll_help);
        ll_share_app = rootView.findViewById(R.id.ll_share_app);
        tv_user_id = rootView.findViewById(R.id.tv_user_id);
        tv_user_level = rootView.findViewById(R.id.tv_user_level);
        ll_yonghuxieyi = rootView.findViewById(R.id.ll_yonghuxieyi);
        ll_mianzhe = rootView.findViewById(R.id.ll_mianzhe);
        ll_buy_vip.setOnClickListener(this);
        ll_about_us.setOnClickListener(this);
        ll_suggest.setOnClickListener(this);
        ll_help.setOnClickListener(this);
        ll_share_app.setOnClickListener(this);
        ll_yonghuxieyi.setOnClickListener(this);
        ll_mianzhe.setOnClickListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // refreshUI writes to the views found in startDo, so it must not run before startDo has
        // assigned them.
        refreshUI();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not call onResume, so the account state is also refreshed
        // here whenever the fragment becomes visible.
        if (!hidden) {
            refreshUI();
        }
    }

    private void refreshUI() {
        tv_user_id.setText("ID:" + CacheUtils.getUserID(FeatureEnum.ZIP));
        // The "VIP用户" label in #FF6600 appears only when payment is needed and the ZIP feature is
        // usable; every other case gets "普通用户" in #666666. For example, isNeedPay false gives the
        // ordinary label even when canUse returns true.
        tv_user_level.setText(CacheUtils.isNeedPay() && (CacheUtils.canUse(FeatureEnum.ZIP))?"VIP用户":"普通用户");
        tv_user_level.setTextColor(Color.parseColor(CacheUtils.isNeedPay() && (CacheUtils.canUse(FeatureEnum.ZIP))?"#FF6600":"#666666"));
        // The buy row is visible only when payment is needed and the feature is not usable, so it
        // never appears together with the VIP label.
        ll_buy_vip.setVisibility(CacheUtils.isNeedPay() && !(CacheUtils.canUse(FeatureEnum.ZIP)) ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(CacheUtils.getUserID(FeatureEnum.ZIP))) {
            PayManager.autoLogin();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void AutoLoginEvent(AutoLoginEvent event) {
        // A null or failed event leaves the screen unchanged.
        if (event != null && event.isSuccess()) {
            refreshUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_buy_vip:
                startActivity(new Intent(getActivity(),VipActivity.class));
                break;
            case R.id.ll_about_us:
                startActivity(new Intent(getActivity(),AboutUsActivity.class));
                break;
            case R.id.ll_share_app:
                startActivity(new Intent(getActivity(),ShareAppActivity.class));
                break;
            case R.id.ll_help:
                startActivity(new Intent(getActivity(),HelpActivity.class));
                break;
            case R.id.ll_suggest:
                startActivity(new Intent(getActivity(),SuggestActivity.class));
                break;
            case R.id.ll_yonghuxieyi:
                // The agreement screen is chosen by the string type passed to
                // UserAgreementActivity: "2" for this row and "3" for the next.
                UserAgreementActivity.gotoAgressmentByType("2",getActivity());
                break;
            case R.id.ll_mianzhe:
                UserAgreementActivity.gotoAgressmentByType("3",getActivity());
                break;
            default:
                break;
        }
    }
}
