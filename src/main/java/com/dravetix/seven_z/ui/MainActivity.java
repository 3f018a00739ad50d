/*
 * Hosts the app's four tab fragments and opens files that other apps hand to it. A RadioGroup
 * picks a fragment from fragmentList by position, and switchFragment hides the current one and
 * adds or shows the chosen one, so each tab keeps its state. When the launching or a new intent
 * carries data, dealOtherAPP starts background setup, asks for storage permission, and only then
 * otherAppProcess resolves the URI to a local path and opens it as an archive or by file type.
 * Startup also logs in with cached credentials or loads configs, and onResume refreshes the ad
 * view.
 */
package com.dravetix.seven_z.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.yingyongduoduo.ad.ADControl;
import com.yingyongduoduo.ad.config.AppConfig;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.base.BaseApplication;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fileHelper.IntentBuilder;
import com.dravetix.seven_z.fragment.FileFragment;
import com.dravetix.seven_z.fragment.RecordFragment;
import com.dravetix.seven_z.fragment.SettingFragment;
import com.dravetix.seven_z.fragment.TransferFragment;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.pay.WelecomeInterface;
import com.dravetix.seven_z.utils.AppUtils;
import com.dravetix.seven_z.utils.CompressUtils;
import com.dravetix.seven_z.utils.UriToPathUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    @Override
    public int getLayoutID() {
        return R.layout.activity_main;
    }

    /**
     * The fragment currently shown in R.id.fl; switchFragment hides it before showing another and
     * then replaces it.
     */
    private Fragment mFragment;
    private FragmentTransaction fragmentTransaction;
    private RadioGroup rg;
    /**
     * Order matters: positions 0 to 3 match rb1 to rb4 in the checked-change listener, so adding
     * or reordering tabs means changing both places.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private long pressTime;
    private boolean hasDeal;

    @Override
    public void init() {
        rg = findViewById(R.id.rg);
        // The listener is set before fragmentList is filled, which works because checked changes
        // only arrive after init returns.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb1:
                        switchFragment(fragmentList.get(0));
                        break;
                    case R.id.rb2:
                        switchFragment(fragmentList.get(1));
                        break;
                    case R.id.rb3:
                        switchFragment(fragmentList.get(2));
                        break;
                    case R.id.rb4:
                        switchFragment(fragmentList.get(3));
                        break;
                }
            }
        });

        // The first fragment is put in by replace and also stored at position 0, so when the user
        // returns to that tab it is already added and switchFragment takes the show branch.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragment = new FileFragment();
        fragmentTransaction.replace(R.id.fl, mFragment).commit();

        fragmentList.add(mFragment);
        fragmentList.add(new RecordFragment());
        fragmentList.add(new TransferFragment());
        fragmentList.add(new SettingFragment());
        adControl = new ADControl();
        // A launch intent without data returns at once, so a normal start only builds the tabs.
        dealOtherAPP(getIntent());

        autoLogin();

        // Loads the payment entry activity class under the package's wxapi subpackage by name; if
        // it is not present, a dialog that a touch outside cannot close tells the user.
        try {
            Class.forName(getPackageName() + ".wxapi.WXPayEntryActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("还未添加微信支付").create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * A stored login re-registers with the cached user name and password; with no login, only the
     * remote configs are loaded.
     */
    private void autoLogin() {
        if (CacheUtils.isLogin()) {
            WelecomeInterface.registerLogin(CacheUtils.getUserPassword().getUserName(), CacheUtils.getUserPassword().getPassword());
        } else {
            WelecomeInterface.loadConfigs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), MainActivity.this);
    }

    /**
     * The setup thread is not awaited, so the permission request and file opening can run while
     * AppConfig.Init is still working.
     */
    private void dealOtherAPP(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfig.Init(MainActivity.this);
                BaseApplication.appContext.initX5Config();
            }
        }).start();
        // Both read and write storage are requested together, because the resolved path is opened
        // directly as a File.
        XXPermissions.with(this)
                .permission(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is false when only some permissions were granted; the file is then
                        // not opened and the user is told to grant storage in app details.
                        if (!all) {
                            Toast.makeText(MainActivity.this, "获取权限失败，请到应用详情开启存储权限", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        otherAppProcess(intent);

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // A plain denial does nothing; only a permanent denial leads to the system
                        // permission settings page.
                        if (never) {
                            Toast.makeText(MainActivity.this, "获取权限失败，请到应用详情开启存储权限", Toast.LENGTH_SHORT).show();
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(MainActivity.this, permissions);
                        }
                    }
                });
    }

    /**
     * Gets a local path, first through the resolver helper and then through the string fallback
     * below, and gives up quietly when neither yields an existing file.
     */
    private void otherAppProcess(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String type = intent.getType();
            String filePath = UriToPathUtil.getRealFilePath(MainActivity.this, uri);

            // Fallback for URIs the resolver cannot map: the path is cut from the primary storage
            // prefix and percent-decoded. For example, ".../storage/emulated/0/a%20b.zip" becomes
            // "/storage/emulated/0/a b.zip"; a plus sign stays a plus sign.
            if (TextUtils.isEmpty(filePath)) {
                String path = uri.toString();
                if (path.contains("/storage/emulated/0/")) {
                    int index = path.indexOf("/storage/emulated/0/");
                    try {
                        filePath = URLDecoder.decode(uri.toString().substring(index).replace("+", "%2B"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("11111", "dealOtherAPP filePath = " + filePath);
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            // A path that does not exist ends the flow without a message.
            if (!new File(filePath).exists()) {
                return;
            }
            // Names that pass the archive check go to openZip with the extra true flag; every
            // other name goes to openFile.
            if (CompressUtils.checkCompressFileName(filePath)) {
                AppUtils.openZip(MainActivity.this, filePath, true);
            } else {
                openFile(filePath);
            }
        }
    }

    /**
     * The checks run in order and the first match wins: archive, document, pdf, video, audio,
     * html, image, then a generic view intent. Extensions are compared after lowercasing the name,
     * so "Clip.MP4" yields "mp4" and opens as video. Any exception is printed and the screen stays
     * as it was.
     */
    private void openFile(String filePath) {
        try {
            File file = new File(filePath);
            if (CompressUtils.checkCompressFileName(filePath)) {
                AppUtils.openZip(MainActivity.this, filePath);
            } else if (FileViewInteractionHub.getDocType(file.getName())) {
                AppUtils.openFileByType(MainActivity.this, file.getAbsolutePath(), "doc");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "pdf")) {
                AppUtils.openFileByType(MainActivity.this, file.getAbsolutePath(), "pdf");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mp4")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "3gp")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mkv")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "avi")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "flv")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "rmvb")) {
                AppUtils.openFileByType(MainActivity.this, file.getAbsolutePath(), "video");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mp3")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "flac")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "wav")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "amr")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "aac")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "m4a")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "wma")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mpeg")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "wave")) {
                AppUtils.openFileByType(MainActivity.this, file.getAbsolutePath(), "music");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "html")) {
                AppUtils.openFileByType(MainActivity.this, file.getAbsolutePath(), "html");
            } else if (FileViewInteractionHub.getImgType(file.getName().toLowerCase())) {
                //图片格式
                PhotoVIewActivity.show(MainActivity.this, file.getAbsolutePath());
            } else {
                // Files with no matching type are passed to IntentBuilder.viewFile with the
                // original path.
                IntentBuilder.viewFile(MainActivity.this, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            dealOtherAPP(intent);
        } else {
            dealOtherAPP(getIntent());
        }
    }

    /**
     * Selecting the tab already shown does nothing. A fragment not yet added is added on top of
     * the hidden one rather than replacing it, so views and state survive tab changes.
     */
    private void switchFragment(Fragment fragment) {
        if (mFragment != fragment) {
            if (!fragment.isAdded()) {
                //隐藏上一个
                getSupportFragmentManager()
                        .beginTransaction()
                        .hide(mFragment)
                        .add(R.id.fl, fragment)
                        .commit();
            } else {
                //隐藏上一个并显示当前
                getSupportFragmentManager()
                        .beginTransaction()
                        .hide(mFragment)
                        .show(fragment)
                        .commit();
            }
            mFragment = fragment;
        }
    }

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    long time;

    @Override
    public void onBackPressed() {
        // When the ad config asks for it, back only shows that ad and never closes the activity
        // here.
        if (AppConfig.isShowTP()) {
            adControl.ShowTPAD(MainActivity.this);
        } else {
            // Two presses within 1500 ms exit. For example, a press at 10000 ms shows the toast
            // and stores 10000; a press at 11200 (a gap of 1200) finishes; a press at 11600 (a gap
            // of 1600) shows the toast again and stores 11600.
            if (System.currentTimeMillis() - time > 1500) {
                time = System.currentTimeMillis();
                Toast.makeText(MainActivity.this, "再按一次返回退出", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
