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

/**
 * Offers pack, quality and size compression. The quality row starts hidden; a size text of 0
 * hides the size row. The listeners do not dismiss the dialog by themselves.
 */
public class SelectCompressTypeDialog extends Dialog {
    private View mContentView;
    private TextView mTvPack;
    private TextView mTvQuality;
    private TextView mTvSize;

    public SelectCompressTypeDialog(@NonNull Context context) {
        super(context, R.style.defaultDialogTheme);
        // The views are inflated here rather than in onCreate, so the setters work before show().
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
        setCanceledOnTouchOutside(true);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // The width is the screen width less dip2px(80), rounded. If that gives 240, a 1080 px
        // screen yields an 840 px dialog.
        lp.width = dm.widthPixels - Math.round(ScreenUtils.dip2px(80));
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        // Inflated without a parent, so the root's own layout size is dropped. The width is set
        // through the window in onCreate instead.
        mContentView = getLayoutInflater().inflate(R.layout.dialog_select_compress_type, null);
        mTvPack = mContentView.findViewById(R.id.tv_pack_compress);
        mTvQuality = mContentView.findViewById(R.id.tv_quality_compress);
        mTvSize = mContentView.findViewById(R.id.tv_size_compress);
    }

    public void setOnPackCompressClickListener(View.OnClickListener clickListener) {
        mTvPack.setOnClickListener(clickListener);
    }

    public void setQualityCompressTextVisibility(int visibility) {
        mTvQuality.setVisibility(visibility);
    }

    /**
     * Does not change visibility. Call setQualityCompressTextVisibility to show the row.
     */
    public void setOnQualityCompressClickListener(int textResId, View.OnClickListener clickListener) {
        mTvQuality.setText(textResId);
        mTvQuality.setOnClickListener(clickListener);
    }

    public void setOnSizeCompressClickListener(int textResId, View.OnClickListener clickListener) {
        // 0 hides the row and leaves any earlier listener on it. A later non-zero call shows the
        // row again.
        if (textResId == 0) {
            mTvSize.setVisibility(View.GONE);
            return;
        }
        mTvSize.setVisibility(View.VISIBLE);
        mTvSize.setText(textResId);
        mTvSize.setOnClickListener(clickListener);
    }
}
