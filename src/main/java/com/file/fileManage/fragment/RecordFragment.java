/*
 * Turns three layout rows into entries that open HistoryActivity, each passing type "1", "2" or
 * "3" as a string extra. Every click first checks the storage write permission. Without it the
 * click only sends a request and is dropped, so the user has to tap again once access is granted.
 * A denied request shows a tip dialog whose OK button asks again with the same request code, which
 * routes that answer back through onRequestPermissionsResult.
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
import com.file.fileManage.ui.HistoryActivity;
import com.file.fileManage.weight.CommonTipDialog2;
import com.dravetix.rar.R;

public class RecordFragment extends BaseFragment  implements View.OnClickListener{

    /**
     * Shared by the first request and the dialog's retry so that both answers take the same case
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;
    private LinearLayout ll_uncompress;
    private LinearLayout ll_compress;
    private LinearLayout ll_visit;

    private CommonTipDialog2 mPermissionTipDialog;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_record;
    }

    @Override
    public void startDo() {
        ll_uncompress = rootView.findViewById(R.id.ll_uncompress);
        ll_compress = rootView.findViewById(R.id.ll_compress);
        ll_visit = rootView.findViewById(R.id.ll_visit);
        ll_uncompress.setOnClickListener(this);
        ll_compress.setOnClickListener(this);
        ll_visit.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Returning here ends the click after the request is sent; the permission callback does
        // not open the history screen.
        if(!checkPermission()) return;
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_uncompress:
                intent = new Intent(getActivity(), HistoryActivity.class);
                // The type is passed as a string, not an int, so the receiving screen has to read
                // it as a string extra.
                intent.putExtra("type","1");
                startActivity(intent);
                break;
            case R.id.ll_compress:
                intent = new Intent(getActivity(), HistoryActivity.class);
                intent.putExtra("type","2");
                startActivity(intent);
                break;
            case R.id.ll_visit:
                intent = new Intent(getActivity(), HistoryActivity.class);
                intent.putExtra("type","3");
                startActivity(intent);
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
                // One denied entry marks the whole request as failed. An empty result array, which
                // Android delivers when the request is interrupted, leaves success true and shows
                // no dialog.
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
        // The dialog and its two listeners are built on first use and reused for every later
        // denial.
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
                    // Asking again from the dialog loops back through onRequestPermissionsResult,
                    // so a second denial shows this same dialog once more.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
                }
            });
        }
        // Showing is skipped when the fragment has no activity or its activity is finishing, which
        // would leave the dialog without a usable window. It is also skipped when the dialog is
        // already up, so a repeated denial does not show it twice.
        if (getActivity() != null && !getActivity().isFinishing() && !mPermissionTipDialog.isShowing()) {
            mPermissionTipDialog.show();
        }
    }
}
