/*
 * A three-item menu dialog whose labels and click listeners are all supplied by the caller;
 * hideThirdItem removes the third item and its divider. Views are inflated in the constructor, so
 * the setters and hideThirdItem may be called before show(). On the first show, onCreate attaches
 * the layout, allows dismissal by an outside touch and sets the width. The items do not dismiss
 * the dialog on their own; each listener has to.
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
import android.widget.TextView;

import com.file.fileManage.utils.ScreenUtils;
import com.dravetix.rar.R;

public class ExternalFileDialog extends Dialog {
    private View mContentView;
    private TextView mTvFirst;
    private TextView mTvSecond;
    private TextView mTvThird;
    private View mLine2;

    public ExternalFileDialog(@NonNull Context context) {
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
        // Screen width in pixels minus the rounded ScreenUtils.dip2px(80) value, which leaves room
        // beside the dialog.
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        mContentView = getLayoutInflater().inflate(R.layout.dialog_external_file, null);
        mTvFirst = (TextView) mContentView.findViewById(R.id.tv_first);
        mTvSecond = (TextView) mContentView.findViewById(R.id.tv_second);
        mTvThird = (TextView) mContentView.findViewById(R.id.tv_third);
        mLine2 = mContentView.findViewById(R.id.line2);
    }

    public void setOnFirstClickListener(String text, View.OnClickListener clickListener) {
        mTvFirst.setText(text);
        mTvFirst.setOnClickListener(clickListener);
    }

    public void setOnSecondClickListener(String text, View.OnClickListener clickListener) {
        mTvSecond.setText(text);
        mTvSecond.setOnClickListener(clickListener);
    }

    public void setOnThirdClickListener(String text, View.OnClickListener clickListener) {
        mTvThird.setText(text);
        mTvThird.setOnClickListener(clickListener);
    }

    /**
     * Hides the divider line2 together with the third item, so no separator is left without an
     * item after it.
     */
    public void hideThirdItem() {
        mLine2.setVisibility(View.GONE);
        mTvThird.setVisibility(View.GONE);
    }
}
