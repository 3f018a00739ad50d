/*
 * Offers a Wi-Fi transfer entry and a transfer-record entry. Only the record entry needs the
 * storage write permission. Without that permission, a click on the record entry only sends a
 * request, and a denial shows a tip dialog whose OK button asks again. The dialog is created on
 * first use and then reused.
 */
package com.file.fileManage.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.file.fileManage.base.BaseFragment;
import com.file.fileManage.ui.TransferActivity;
import com.file.fileManage.ui.TransferRecordActivity;
import com.file.fileManage.weight.CommonTipDialog2;
import com.dravetix.rar.R;

public class TransferFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout ll_wifi;
    private LinearLayout ll_wifi_record;

    private CommonTipDialog2 mPermissionTipDialog;

    /**
     * The same code serves the first request and the dialog's retry, so both answers are handled
     * by one case.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_transfer;
    }

    @Override
    public void startDo() {
        ll_wifi = rootView.findViewById(R.id.ll_wifi);
        ll_wifi_record = rootView.findViewById(R.id.ll_wifi_record);
        ll_wifi.setOnClickListener(this);
        ll_wifi_record.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wifi:
                // This entry opens without any permission check, unlike the record entry below.
                startActivity(new Intent(getActivity(), TransferActivity.class));
                break;
            case R.id.ll_wifi_record:
                // When the permission is missing, the record screen is not opened after the user
                // grants it; the user has to tap again.
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), TransferRecordActivity.class));
                }
                break;
            default:
                break;
        }
    }

    private boolean checkPermission() {
        boolean writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writePermission) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                boolean success = true;
                // One denied entry is enough to show the dialog, while an empty array from an
                // interrupted request shows nothing.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
                if (!success) {
                    showPermissionTipDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示没有权限提示对话框
     */
    private void showPermissionTipDialog() {
        // The dialog and its listeners are built only once, and later denials reuse them.
        if (mPermissionTipDialog == null) {
            mPermissionTipDialog = new CommonTipDialog2(getActivity());
            mPermissionTipDialog.setTip("App访问设备上的存储内容，需要您授予访问权限，否则部分功能将无法正常使用！");
            mPermissionTipDialog.setOnCancelButtonClickListener("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPermissionTipDialog.dismiss();
                }
            });
            mPermissionTipDialog.setOnOkButtonClickListener("去授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPermissionTipDialog.dismiss();
                    // The answer to this retry comes back through onRequestPermissionsResult, so
                    // another denial reopens the dialog.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
                }
            });
        }
        // Showing is skipped when there is no activity or it is finishing, and also when the
        // dialog is already showing.
        if (getActivity() != null && !getActivity().isFinishing() && !mPermissionTipDialog.isShowing()) {
            mPermissionTipDialog.show();
        }
    }
}
