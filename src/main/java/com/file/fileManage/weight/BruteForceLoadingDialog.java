/*
 * A blocking progress dialog with a single cancel button. The constructor inflates the layout, so
 * the listener can be attached before show(). On first show, onCreate installs that view, turns
 * off cancelling by back key or outside touch, and sets the window width. Nothing in this class
 * dismisses the dialog, so the caller's cancel listener has to.
 */
package com.file.fileManage.weight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.file.fileManage.utils.ScreenUtils;
import com.dravetix.rar.R;

public class BruteForceLoadingDialog extends Dialog {
    private View mContentView;
    private Button mBtnCancel;

    public BruteForceLoadingDialog(@NonNull Context context) {
        super(context, R.style.defaultDialogTheme);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Width is the screen width in pixels minus the rounded pixel value ScreenUtils.dip2px
        // gives for 80, which leaves a side margin; the height stays as the theme sets it.
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        mContentView = getLayoutInflater().inflate(R.layout.dialog_brute_force_loading, null);
        mBtnCancel = (Button) mContentView.findViewById(R.id.btn_cancel);
    }

    public void setOnCancelClickListener(View.OnClickListener clickListener) {
        mBtnCancel.setOnClickListener(clickListener);
    }
}
