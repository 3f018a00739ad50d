/*
 * Shows a local HTML page (agreement, privacy policy, or a file at a given path) in a WebView,
 * chosen by the string "type" extra "1" to "4" that the two gotoAgressmentByType overloads put in
 * the launch intent. Only type "1" keeps the accept and cancel buttons. Accepting clears the
 * "isFirstUser" preference, opens MainActivity and closes this screen. Before any page loads, a
 * JsInterface holding the app label, company name and support QQ is bound so page scripts can read
 * them as "DuanZiObject".
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import com.dravetix.rar.R;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.utils.PublicUtil;
import com.file.fileManage.weight.TitleVIew;

public class UserAgreementActivity extends AppCompatActivity {
    /**
     * Starts as "" but initView replaces it with the intent extra, which is null when no "type"
     * was put; the null check in initView then skips loading any page.
     */
    private String type = "";
    private TextView bt_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        initView();
    }

    protected void initView() {
        type = getIntent().getStringExtra("type");
        Button bt_ok = findViewById(R.id.bt_ok);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing false under "isFirstUser" records that the user accepted; apply writes
                // it without blocking the click.
                CacheUtils.getPublicPreferences().edit().putBoolean("isFirstUser", false).apply();
                Intent intent = new Intent(UserAgreementActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView web_view = findViewById(R.id.webView);
        WebSettings webSettings = web_view.getSettings();
        // The interface is bound before loadUrl below, so it is already in place when a page first
        // runs its scripts; the app name here comes from this class's PackageManager-based
        // getAppName.
        web_view.addJavascriptInterface(new JsInterface(this, getAppName(), PublicUtil.metadata("COMPANY_NAME"), PublicUtil.metadata("KEFU_QQ")), "DuanZiObject");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // JavaScript must be on for the pages to call the bound interface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (this.type != null) {
            // Type "1" is the only branch that leaves the bottom buttons on screen (both are made
            // visible) and so lets the user accept or leave.
            if (this.type.equalsIgnoreCase("1")) {
                web_view.loadUrl("file:///android_asset/policy_and_agreement.html");
                bt_ok.setVisibility(View.VISIBLE);
                TitleVIew titleVIew=(TitleVIew)findViewById(R.id.title);
                titleVIew.setTitle("用户协议及隐私政策");
                bt_cancel.setVisibility(View.VISIBLE);
            } else if (this.type.equalsIgnoreCase("2")) {
                // Types "2" to "4" hide the whole ll_bottom bar, so those pages are read-only and
                // are left with the title bar's own controls.
                web_view.loadUrl("file:///android_asset/user_agreement.html");
                this.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
                TitleVIew titleVIew=(TitleVIew)findViewById(R.id.title);
                titleVIew.setTitle("用户协议");
            } else if (this.type.equalsIgnoreCase("3")) {
                // App name, company and support QQ go to the local policy page as the n, gs and qq
                // query values, formatted in as they are.
                web_view.loadUrl(String.format("file:///android_asset/privacy_policy.html?n=%s&gs=%s&qq=%s", PublicUtil.getAppName(), PublicUtil.metadata("COMPANY_NAME"), PublicUtil.metadata("KEFU_QQ")));
                this.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
                TitleVIew titleVIew=(TitleVIew)findViewById(R.id.title);
                titleVIew.setTitle("隐私政策");
            } else if (this.type.equalsIgnoreCase("4")) {
                String path = this.getIntent().getStringExtra("url");
                web_view.loadUrl("file://" + path);
                this.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
                TitleVIew titleVIew=findViewById(R.id.title);
                // The title for a type "4" page is built from the path by two FileUtil helpers
                // applied in turn: first getNameFromFilepath, then getNameFromFilename on its
                // result.
                titleVIew.setTitle(FileUtil.getNameFromFilename(FileUtil.getNameFromFilepath(path)));
            }
        }
    }

    public static class JsInterface {
        private Context mContext;
        private String appName;
        private String company;
        private String kefuQQ;

        public JsInterface(Context context, String appName, String company, String kefuQQ) {
            this.mContext = context;
            this.appName = appName;
            this.company = company;
            this.kefuQQ = kefuQQ;
        }

        @JavascriptInterface
        public String getAppName() {
            return appName;
        }

        @JavascriptInterface
        public String getCompanyName() {
            return company;
        }

        @JavascriptInterface
        public String getKeFuQQ() {
            return kefuQQ;
        }
    }

    /**
     * Opens one of the fixed pages; type "4" needs the overload that also passes a path.
     */
    public static void gotoAgressmentByType(String type, Context c) {
        Intent intent = new Intent(c, UserAgreementActivity.class);
        intent.putExtra("type", type);
        c.startActivity(intent);
    }

    /**
     * Puts the file path under "url", the key that type "4" reads in initView.
     */
    public static void gotoAgressmentByType(String type, String path, Context c) {
        Intent intent = new Intent(c, UserAgreementActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("url", path);
        c.startActivity(intent);
    }

    /**
     * Reads the app's display label from PackageManager; if the package cannot be found it prints
     * the trace and returns "".
     */
    private String getAppName() {
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = null;

        try {
            ai = pm.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            return (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
