/*
 * Shows the app's about screen. init binds the views, puts the version name with a "V" prefix into
 * both version labels, and shows the user ID read from CacheUtils for FeatureEnum.ZIP. Clicks on
 * the check-version, help and user-ID rows come back to onClick. onResume attaches an ad each time
 * the screen returns to the foreground. Tapping the user-ID row puts that ID on the clipboard
 * through copy.
 */
package com.file.fileManage.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.utils.AppUtils;
import com.file.fileManage.weight.TitleVIew;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

public class AboutUsActivity extends BaseActivity {

    private TextView tv_version, tv_item_version;
    private LinearLayout ll_help, ll_check_version;


    @Override
    public void init() {
        adControl = new ADControl();
        tv_version = findViewById(R.id.tv_version);
        tv_item_version = findViewById(R.id.tv_item_version);
        ll_check_version = findViewById(R.id.ll_check_version);
        ll_help = findViewById(R.id.ll_help);

        TitleVIew title = findViewById(R.id.title);
        title.setTitle("关于我们");

        // A failure reading the version name is only printed, so the screen still opens and the
        // labels keep their layout text.
        try {
            tv_version.setText("V" + AppUtils.getVersionName(this));
            tv_item_version.setText("V" + AppUtils.getVersionName(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ll_check_version.setOnClickListener(this);
        ll_help.setOnClickListener(this);

        ((TextView)findViewById(R.id.tv_userId)).setText(CacheUtils.getUserID(FeatureEnum.ZIP));

        findViewById(R.id.ll_user_id).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so addAd is called again when coming back
        // from HelpActivity.
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before the switch, so any handling in BaseActivity happens first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.ll_check_version:
                // The row shows a fixed message without looking anything up.
                showToast("已经是最新版本");
                break;
            case R.id.ll_help:
                startActivity(new Intent(AboutUsActivity.this, HelpActivity.class));
                break;

            case R.id.ll_user_id:
                // The ID is read again from CacheUtils when the row is clicked, not taken from the
                // TextView.
                copy(this, CacheUtils.getUserID(FeatureEnum.ZIP));
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Puts str on the system clipboard as plain text with an empty label, replacing the previous
     * primary clip.
     */
    public static void copy(Context context, String str) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", str);
        clipboard.setPrimaryClip(clip);
    }
    @Override
    public int getLayoutID() {
        return R.layout.activity_about_us;
    }
}
