/*
 * The tip dialog without a title: one message plus OK and cancel buttons, each given a label and a
 * listener by the caller. The layout is inflated in the constructor, so setters may run before
 * show(). On the first show, onCreate attaches it, lets an outside touch dismiss the dialog and
 * narrows the window by a fixed margin. Closing on a button press is left to the caller's
 * listeners.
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
import android.widget.TextView;

import com.file.fileManage.utils.ScreenUtils;
import com.dravetix.rar.R;

public class CommonTipDialog2 extends Dialog {
    private View mContentView;
    private TextView mTvTip;
    private Button mBtnOk;
    private Button mBtnCancel;

    public CommonTipDialog2(@NonNull Context context) {
        super(context, R.style.defaultDialogTheme);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
        setCanceledOnTouchOutside(true);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Window width equals the screen width in pixels minus the rounded pixel value of
        // ScreenUtils.dip2px(80).
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        mContentView = getLayoutInflater().inflate(R.layout.dialog_common_tip2, null);
        mTvTip = mContentView.findViewById(R.id.tv_tip);
        mBtnOk = mContentView.findViewById(R.id.btn_ok);
        mBtnCancel =  mContentView.findViewById(R.id.btn_cancel);
    }

    public void setTip(String tip) {
        mTvTip.setText(tip);
    }

    public void setOnOkButtonClickListener(String text, View.OnClickListener clickListener) {
        mBtnOk.setText(text);
        mBtnOk.setOnClickListener(clickListener);
    }

    public void setOnCancelButtonClickListener(String text, View.OnClickListener clickListener) {
        mBtnCancel.setText(text);
        mBtnCancel.setOnClickListener(clickListener);
    }
}
