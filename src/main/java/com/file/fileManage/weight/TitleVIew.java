package com.file.fileManage.weight;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravetix.rar.R;

/**
 * Simple title bar with a back button. Back goes to the host activity's onClick when the host is
 * a click listener (it handles R.id.btnBack), otherwise it finishes the host activity.
 */
public class TitleVIew extends RelativeLayout {
    private TextView tvTitle;

    public TitleVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_title_view, this, true);
        if (getBackground() == null) {
            setBackgroundResource(R.color.colorPrimary);
        }
        tvTitle = findViewById(R.id.tvTitle);
        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // An activity implementing OnClickListener takes over completely, so back does
                // nothing unless its onClick handles R.id.btnBack. A context that is neither, such
                // as a ContextThemeWrapper, ignores the tap.
                if (context instanceof OnClickListener) {
                    ((OnClickListener) context).onClick(v);
                } else if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }
}
