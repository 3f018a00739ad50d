/*
 * A plain Dialog with a title, a message and OK/cancel buttons whose labels and listeners the
 * caller sets. Views are inflated in the constructor, so every setter works before show(). On the
 * first show, onCreate attaches that view, allows dismissal by an outside touch and sets the
 * window width. The buttons run only the caller's listeners, so a listener that should close the
 * dialog must call dismiss itself.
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

public class CommonTipDialog extends Dialog {
    private View mContentView;
    private TextView mTvTitle;
    private TextView mTvTip;
    private Button mBtnOk;
    private Button mBtnCancel;

    public CommonTipDialog(@NonNull Context context) {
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
        // Screen width in pixels minus the rounded ScreenUtils.dip2px(80) value, which leaves a
        // margin beside the dialog.
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        dialogWindow.setAttributes(lp);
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
     * Label and listener are set together; passing null as the listener leaves the button with no
     * click action.
     */
    public void setOnOkButtonClickListener(String text, View.OnClickListener clickListener) {
        mBtnOk.setText(text);
        mBtnOk.setOnClickListener(clickListener);
    }

    public void setOnCancelButtonClickListener(String text, View.OnClickListener clickListener) {
        mBtnCancel.setText(text);
        mBtnCancel.setOnClickListener(clickListener);
    }
}
