/*
 * On confirm, a pay check runs first. When paid use is required and the ZIP feature is locked, a
 * stored UnVipBean that already records an extraction sends the user to buy VIP. Otherwise the
 * archive is probed for a password, which either opens the password dialog or extracts at once
 * with an empty password. Both extraction paths end in onUnCompressEnd. That method either asks
 * for a password again, or records history, marks the free extraction as used, opens the output
 * folder and closes.
 */
package com.file.fileManage.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.File.Command;
import com.file.fileManage.archiver.ArchiverManager;
import com.file.fileManage.archiver.IArchiverListener;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.dao.UnVipBean;
import com.file.fileManage.event.CheckFilesEvent;
import com.file.fileManage.event.RefreshFileViewEvent;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.weight.InputPwdDialog;
import com.file.fileManage.weight.SimpleToolbar;
import com.hzy.libp7zip.P7ZipApi;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Extracts the archive in "srcfile" into the folder in "unrarPath": the whole archive, or only the
 * entries named by "checkFilePaths" (paths inside the archive, from a preview). The folder picker
 * writes the chosen folder to the static unrarPath, which onRestart shows again.
 */
public class UnCompressSettingActivity extends BaseActivity {

    private EditText et_des_path;
    private SimpleToolbar toolBar;

    private String srcfile;
    /**
     * Null means the whole archive is extracted; otherwise each element is extracted on its own.
     */
    private String[] checkFilePaths;
    private AlertDialog dialog;

    /**
     * Shared static state: init overwrites it from the intent each time this screen is created, so
     * any value left by an earlier screen is replaced.
     */
    public static String unrarPath;

    @Override
    public int getLayoutID() {
        return R.layout.activity_uncompress_setting;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);
        toolBar.setMainTitle("解压文件设置");
        toolBar.setBackClickListener(this);
        et_des_path = (EditText) findViewById(R.id.et_des_path);
        // Not focusable, so the destination cannot be typed and changes only through the folder
        // picker.
        et_des_path.setFocusable(false);
        findViewById(R.id.btn_choose).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        Intent intent = getIntent();
        srcfile = intent.getStringExtra("srcfile");
        checkFilePaths = intent.getStringArrayExtra("checkFilePaths");
        unrarPath = intent.getStringExtra("unrarPath");
        ((TextView) findViewById(R.id.tv_src_name)).setText(FileUtil.getNameFromFilepath(srcfile));
        et_des_path.setText(unrarPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //选择解压路径后返回
        et_des_path.setText(unrarPath);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnBack:
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_choose:
                // Posted sticky before the picker starts, so the picker can still receive the
                // event after it registers.
                EventBus.getDefault().postSticky(new CheckFilesEvent(4, null));
                startActivity(new Intent(this, PastFileViewActivity.class));
                break;
            case R.id.btn_confirm:
                // As with compression: without VIP one free extraction is allowed, recorded in
                // UnVipBean.hasUnCompress.
                if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
                    // Looks up the free-use record by the ZIP user ID; only the first match is
                    // consulted.
                    List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                    if (unVipBeans != null && unVipBeans.size() > 0 && unVipBeans.get(0).isHasUnCompress()) {
                        PayManager.goToBuyVIP(this);
                        break;
                    }
                }
                boolean needPwd;
                // A throw while probing is reported as a damaged archive, and nothing is
                // extracted.
                try {
                    needPwd = ArchiverManager.checkIsPassword(srcfile);
                } catch (Exception e) {
                    Toast.makeText(this, "文件损坏，无法解压", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (needPwd) {
                    inputPwd();
                } else {
                    doUnCompress("");
                }
                break;
        }
    }

    private void inputPwd() {
        InputPwdDialog inputPwdDialog = new InputPwdDialog();
        inputPwdDialog.hideBruteForce();
        inputPwdDialog.show(this, getSupportFragmentManager(), new InputPwdDialog.InputPwdDialogClickListener() {
            @Override
            public void onConfirmClicked(String pwd) {
                doUnCompress(pwd);
            }

            @Override
            public void onBruteForceClick() {
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    private void doUnCompress(final String password) {
        // Read from the field, which onRestart refreshes from unrarPath after the picker returns.
        final String outDir = et_des_path.getText().toString().trim();
        // The non-cancelable dialog is built here but shown only when work starts: by
        // onStartArchiver for the whole archive, and right away for checked entries.
        dialog = new SpotsDialog.Builder()
                .setContext(this)
                .setMessage("文件解压中...")
                .setCancelable(false)
                .build();
        if (checkFilePaths == null) {
            ArchiverManager.getInstance().doUnArchiver(srcfile, outDir, password, new IArchiverListener() {
                @Override
                public void onStartArchiver() {
                    // The dialog is shown only while the activity is not finishing; progress
                    // updates are ignored.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }

                @Override
                public void onProgressArchiver(int target, int current) {
                }

                @Override
                public void onEndArchiver(boolean isSuccess) {
                    onUnCompressEnd(isSuccess, outDir, password);
                }
            });
            return;
        }
        dialog.show();
        // Only the checked entries, each named by its path inside the archive, as the preview's
        // delete does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                // Each entry runs as its own 7z command, and the results are ANDed. One failure
                // marks the whole run failed, yet the remaining entries are still tried: exit
                // codes 0, 2, 0 give false.
                for (String path : checkFilePaths) {
                    String cmd = Command.getExtractPartCmd(srcfile, outDir, path);
                    // The password argument is appended only when one was entered, so the first
                    // attempt with "" runs without it.
                    if (!TextUtils.isEmpty(password)) {
                        cmd += " " + Command.getPasswordArg(password);
                    }
                    result &= P7ZipApi.executeCommand(cmd) == 0;
                }
                final boolean isSuccess = result;
                // Returns to the UI thread, since onUnCompressEnd dismisses the dialog, shows
                // toasts and starts activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUnCompressEnd(isSuccess, outDir, password);
                    }
                });
            }
        }).start();
    }

    private void onUnCompressEnd(boolean isSuccess, String outDir, String password) {
        // Skipped while finishing, matching the guard that may have kept the dialog from showing
        // at all.
        if (dialog != null && !isFinishing()) {
            dialog.dismiss();
        }
        if (!isSuccess) {
            // rar and 7z archives are not recognised by checkIsPassword, so a failure asks for a
            // password; after a wrong one it asks again.
            if (!TextUtils.isEmpty(password)) {
                Toast.makeText(this, "解压失败", Toast.LENGTH_SHORT).show();
            }
            // A failure without a password opens the dialog silently; a failure with one shows a
            // toast first. Each failure reopens the dialog, and its cancel button does nothing,
            // which ends the loop.
            inputPwd();
            return;
        }
        // On success, listening screens refresh their listings, and a history entry of type
        // "uncompress" records the output folder.
        EventBus.getDefault().post(new RefreshFileViewEvent());
        Toast.makeText(this, "解压成功", Toast.LENGTH_SHORT).show();
        HistoryFileBean historyFileBean = new HistoryFileBean();
        historyFileBean.setType("uncompress");
        historyFileBean.setFilePath(outDir);
        historyFileBean.setVisitTime(System.currentTimeMillis());
        historyFileBean.save();
        // Same check as in onClick. The flag is set only when the free use counts, creating the
        // record if none exists, so the next confirm goes to the VIP purchase.
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
            List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
            UnVipBean bean = unVipBeans == null || unVipBeans.size() == 0 ? new UnVipBean() : unVipBeans.get(0);
            bean.setUserID(CacheUtils.getUserID(FeatureEnum.ZIP));
            bean.setHasUnCompress(true);
            bean.save();
        }
        // Opens the output folder in the file browser, then reports RESULT_OK to the caller and
        // closes.
        startActivity(new Intent(this, FileViewActivity.class).putExtra("path", outDir));
        setResult(RESULT_OK);
        finish();
    }
}
