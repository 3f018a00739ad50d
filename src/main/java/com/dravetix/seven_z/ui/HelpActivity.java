/*
 * Shows the customer-service QQ number with an ad, and the back button closes the screen. The
 * number is the cached config value for KEFU_QQ, or PublicUtil.metadata("KEFU_QQ") when that value
 * is empty.
 */
package com.dravetix.seven_z.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.SysConfigEnum;
import com.dravetix.seven_z.utils.PublicUtil;
import com.dravetix.seven_z.weight.TitleVIew;

/**
 * 帮助页面
 */
public class HelpActivity extends BaseActivity {
    private TextView tv_qq;

    @Override
    public int getLayoutID() {
        return R.layout.activity_help;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        tv_qq = findViewById(R.id.tv_qq);
        tv_qq.setOnClickListener(this);
        String cfg = CacheUtils.getConfig(SysConfigEnum.KEFU_QQ.getKeyName(), "");
        String qq = "";
        // The cached value wins; the fallback is used only when the cache returns an empty string.
        if (TextUtils.isEmpty(cfg)) {
            qq = PublicUtil.metadata("KEFU_QQ");
        } else {
            qq = cfg;
        }

        tv_qq.setText(qq);
        TitleVIew titleVIew = findViewById(R.id.title);
        titleVIew.setTitle("客服");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is loaded into adLinearLayout again on every resume.
        LinearLayout adLinearLayout = findViewById(R.id.adLinearLayout);
        adControl.addAd(adLinearLayout,this);
    }

    @Override
    public void onClick(View view) {
        // The base handler runs first, then btnBack finishes the activity.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }
}
