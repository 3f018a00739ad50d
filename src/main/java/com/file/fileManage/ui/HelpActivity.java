/*
 * Support page: shows the customer-service QQ number from cached config with a fixed fallback,
 * sets the page title, adds an ad on each resume and closes on the back button.
 */
package com.file.fileManage.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.SysConfigEnum;
import com.file.fileManage.weight.TitleVIew;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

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
        String qq = CacheUtils.getConfig(SysConfigEnum.KEFU_QQ.getKeyName(), "12345678");
        // The fallback is applied again here when the config returns an empty value.
        tv_qq.setText(TextUtils.isEmpty(qq) ? "12345678" : qq);
        TitleVIew title = findViewById(R.id.title);
        title.setTitle("客服");
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; then the back button closes the page.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }
}
