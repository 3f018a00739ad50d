/*
 * Hosts four tab fragments in one container, switched by a `RadioGroup`. It also requests storage
 * and phone-state permissions on Android 6.0+ and opens files that other apps hand over as intent
 * data. Tabs are swapped by hiding the current fragment and adding or showing the target, with
 * `mFragment` tracking the visible one. The activity registers with EventBus in `init` and
 * unregisters in `onDestroy`.
 */
package com.file.fileManage.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.base.BaseApplication;
import com.file.fileManage.event.AutoLoginEvent;
import com.file.fileManage.fileHelper.MimeUtils;
import com.file.fileManage.fragment.FileFragment;
import com.file.fileManage.fragment.RecordFragment;
import com.file.fileManage.fragment.SettingFragment;
import com.file.fileManage.fragment.TransferFragment;
import com.file.fileManage.utils.AppUtils;
import com.file.fileManage.utils.CompressUtils;
import com.file.fileManage.utils.UriToPathUtil;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private FragmentTransaction fragmentTransaction;
    /**
     * `mFragment` is the fragment currently visible in `R.id.fl`; `switchFragment` hides it and
     * then replaces it.
     */
    private Fragment mFragment;
    /**
     * Index order matches the buttons: `rb1` to 0, `rb2` to 1, `rb3` to 2 and `rb4` to 3.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private RadioGroup rg;
    private boolean hasDeal;
    private long pressTime;
    @Override
    public void init() {
        EventBus.getDefault().register(this);
        rg = (RadioGroup) findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the four buttons are ignored. The listener only fires on later
                // checks, after `fragmentList` has been filled below.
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
        requestPermission();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragment = new FileFragment();
        fragmentTransaction.replace(R.id.fl, mFragment).commit();
        fragmentList.add(new FileFragment());
        fragmentList.add(new RecordFragment());
        fragmentList.add(new TransferFragment());
        fragmentList.add(new SettingFragment());
        adControl = new ADControl();
        // Handles a file this launch was opened with, if any.
        dealOtherAPP(getIntent());
        new PayTask(this);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        // Below API 23 permissions are granted at install time, so nothing is requested.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            return;
        }
        List<String> permissionsList = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Only permissions not yet granted are asked for; with none missing, no dialog appears.
        if (permissionsList.size() == 0) {
            return;
        }
        String[] permissions = new String[permissionsList.size()];
        permissionsList.toArray(permissions);
        // Request code 1024 reaches `onRequestPermissionsResult`, which only calls super, so this
        // class does not act on a denial.
        requestPermissions(permissions, 1024);
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Resolves the intent's data URI to a file path and opens it. There is no URI, an empty path
     * or a missing file leads to nothing. The file name is tested for an archive first, before the
     * MIME type, so an archive goes to the zip viewer whatever type the intent gives. Otherwise,
     * document types open as "pdf", "html" or else "doc", then video, then image. Types matching
     * none of these are ignored.
     */
    private void dealOtherAPP(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // Config is set up only when there is a file to open.
        BaseApplication.initConfig();
        String type = intent.getType();
        String path = UriToPathUtil.getRealFilePath(this, uri);
        if(TextUtils.isEmpty(path)) return;
        File file=new File(path);
        if(!file.exists()) return;

        if(CompressUtils.checkCompressFileName(path)){
            AppUtils.openZip(this,path,true);
        }else if(MimeUtils.hasFileMimeType(type)){
            if(type.equalsIgnoreCase("application/pdf")){
                AppUtils.openExternalFileByType(this,path,"pdf");
            }else if(type.equalsIgnoreCase("text/html")){
                AppUtils.openExternalFileByType(this,path,"html");
            }else {
                AppUtils.openExternalFileByType(this,path,"doc");
            }

        }else if(MimeUtils.hasVideoMimeType(type)){
            AppUtils.openExternalFileByType(this,path,"video");
        }else if(MimeUtils.hasImageMimeType(type)){
            AppUtils.openExternalFileByType(this,path,"image");
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Permissions are checked again before the new intent's file is handled, since this
        // activity may already have been running when another app sent the file.
        requestPermission();
        if(intent!=null){
            dealOtherAPP(intent);
        }else {
            dealOtherAPP(getIntent());
        }
    }

    /**
     * Fragments are hidden rather than replaced, so each keeps its state. A target is added to
     * `R.id.fl` on first use and only shown afterwards. Choosing the fragment that is already
     * visible does nothing.
     */
    private void switchFragment(Fragment target) {
        if (mFragment != target) {
            if (!target.isAdded()) {
                getSupportFragmentManager().beginTransaction().hide(mFragment).add(R.id.fl, target).commit();
            } else {
                getSupportFragmentManager().beginTransaction().hide(mFragment).show(target).commit();
            }
            mFragment = target;
        }
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so back does not close the activity here; what happens is left to
        // `adControl.showTPAD`.
        adControl.showTPAD(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the `register` call in `init`.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_main;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginResultEvent(AutoLoginEvent event) {
    }
}
