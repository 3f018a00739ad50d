/*
 * Provides a fixed-width modal dialog with a single cancel button. The view is inflated in the
 * constructor so a cancel listener can be attached before the dialog is shown. onCreate installs
 * the view, blocks dismissal by back key or outside touch, and sizes the window.
 */
package com.dravetix.seven_z.weight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.utils.ScreenUtils;

public class BruteForceLoadingDialog extends Dialog {
    private Button mBtnCancel;
    private View mContentView;

    public BruteForceLoadingDialog(Context context) {
        super(context, R.style.defaultDialogTheme);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
        // With both disabled, only code run by the cancel button's listener can close this dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window window=getWindow();
        WindowManager.LayoutParams lp=window.getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // The width is the screen width minus dip2px(80), leaving a margin on each side; for
        // example, a 1080-px screen where dip2px(80) returns 240 gives a width of 840 px.
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        window.setAttributes(lp);
    }

    private void initViews() {
        mContentView = getLayoutInflater().inflate(R.layout.dialog_brute_force_loading, null);
        mBtnCancel = mContentView.findViewById(R.id.btn_cancel);
    }

    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
        mBtnCancel.setOnClickListener(onCancelClickListener);
    }
}
