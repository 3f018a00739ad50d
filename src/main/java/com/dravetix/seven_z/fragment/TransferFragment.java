/*
 * Shows two wireless-transfer entries. One opens TransferActivity directly; the other opens
 * TransferRecordActivity only if write-storage permission is already granted. Otherwise a tip
 * dialog explains why, and its confirm button requests read and write storage through
 * XXPermissions, opening the permission settings page when the denial is permanent.
 * onRequestPermissionsResult shows the tip again when any result under request code 100 is denied.
 */
package com.dravetix.seven_z.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseFragment;
import com.dravetix.seven_z.ui.TransferActivity;
import com.dravetix.seven_z.ui.TransferRecordActivity;
import com.dravetix.seven_z.weight.CommonTipDialog2;

import java.util.List;

/**
 * 无线传输
 */

public class TransferFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout ll_wifi, ll_wifi_record;
    /**
     * onRequestPermissionsResult ignores results that arrive under any other code.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;
    private CommonTipDialog2 mPermissionTipDialog;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_transfer;
    }

    @Override
    public void startDo() {
        // 初始化
        ll_wifi = (LinearLayout) rootView.findViewById(R.id.ll_wifi);
        ll_wifi_record = (LinearLayout) rootView.findViewById(R.id.ll_wifi_record);
        ll_wifi.setOnClickListener(this);
        ll_wifi_record.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_wifi_record:
                // A grant in the permission callbacks does not open the page by itself; the user
                // has to tap the row again.
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), TransferRecordActivity.class));
                }
                break;
            case R.id.ll_wifi:
                startActivity(new Intent(getActivity(), TransferActivity.class));
                break;
            default:
        }
    }

    private boolean checkPermission() {
        // Only the write permission is checked here, and the read permission is not looked at; a
        // missing grant shows the tip dialog instead of prompting straight away.
        int storagePermissionResult = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (storagePermissionResult != PackageManager.PERMISSION_GRANTED) {
            showPermissionTipDialog();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSION) {
            return;
        }
        // An empty grantResults array leaves granted true, so no tip is shown.
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            showPermissionTipDialog();
        }
    }


    private void showPermissionTipDialog() {
        // The dialog and its two buttons are set up once and reused on later calls.
        if (mPermissionTipDialog == null) {
            mPermissionTipDialog = new CommonTipDialog2(getActivity());
            mPermissionTipDialog.setTip(getString(R.string.permisstion_tips));
            mPermissionTipDialog.setOnCancelButtonClickListener("取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPermissionTipDialog.dismiss();
                }
            });
            mPermissionTipDialog.setOnOkButtonClickListener("去授权", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPermissionTipDialog.dismiss();
                    requestPermission();
                }
            });
        }
        // Skipped when the activity is gone or finishing, to avoid showing on a dead window.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!mPermissionTipDialog.isShowing()) {
                mPermissionTipDialog.show();
            }
        }
    }

    private void requestPermission() {
        XXPermissions.with(this)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is false when only some of the requested permissions were granted,
                        // so the user is sent to the app details page by toast.
                        if (!all) {
                            Toast.makeText(requireActivity(), "获取权限失败，请到应用详情开启存储权限", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never means permanently denied; the system can no longer prompt, so the
                        // permission settings page is opened instead.
                        if (never) {
                            XXPermissions.startPermissionActivity(requireActivity(), permissions);
                        }
                    }
                });
    }

    /**
     * Opens the system app-details page for this package. FLAG_ACTIVITY_NEW_TASK lets it start
     * from a non-activity context, and if starting fails a toast asks the user to go to settings
     * manually.
     */
    public void startAppDetailActivity(Context context){
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(context,"请前往系统设置页开启存储权限！",Toast.LENGTH_SHORT).show();
        }
    }
}
