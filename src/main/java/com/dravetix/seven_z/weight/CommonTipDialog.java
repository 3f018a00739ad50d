/*
 * Builds a general confirm-style dialog with a title, a message and two buttons whose text and
 * click handlers the caller supplies. The views are looked up in the constructor, so every setter
 * works before show(); onCreate installs the view, allows an outside touch to close it, and sizes
 * the window.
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
import android.widget.TextView;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.utils.ScreenUtils;

public class CommonTipDialog extends Dialog {
    private TextView mTvTitle;
    private TextView mTvTip;
    private Button mBtnOk;
    private Button mBtnCancel;
    private View mContentView;

    public CommonTipDialog(Context context) {
        super(context, R.style.defaultDialogTheme);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
        // Cancelable is left at its default here, unlike BruteForceLoadingDialog, so the back key
        // can also close it.
        setCanceledOnTouchOutside(true);
        Window window=getWindow();
        WindowManager.LayoutParams lp=window.getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // The width is the screen width minus dip2px(80), the same sizing rule as
        // BruteForceLoadingDialog.
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        window.setAttributes(lp);
    }

    private void initViews() {
        mContentView = getLayoutInflater().inflate(R.layout.dialog_common_tip, null);
        mTvTitle = (TextView) mContentView.findViewById(R.id.tv_title);
        mTvTip = (TextView) mContentView.findViewById(R.id.tv_tip);
        mBtnOk = (Button) mContentView.findViewById(R.id.btn_ok);
        mBtnCancel = (Button) mContentView.findViewById(R.id.btn_cancel);
    }

    public void setCommonTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setTip(String tip) {
        mTvTip.setText(tip);
    }

    /**
     * The listener goes straight onto the button, and nothing in this class dismisses the dialog,
     * so the listener must call dismiss() itself if the dialog should close.
     */
    public void setOnOkButtonClickListener(String btnText, View.OnClickListener onOkButtonClickListener) {
        mBtnOk.setText(btnText);
        mBtnOk.setOnClickListener(onOkButtonClickListener);
    }

    public void setOnCancelButtonClickListener(String btnText, View.OnClickListener onCancelButtonClickListener) {
        mBtnCancel.setText(btnText);
        mBtnCancel.setOnClickListener(onCancelButtonClickListener);
    }
}
