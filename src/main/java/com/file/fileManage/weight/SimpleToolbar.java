package com.file.fileManage.weight;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetix.rar.R;

/**
 * Title bar with a back button, a centred title and optional menu icons. Every menu view stays
 * hidden until its setter is called; an icon resource of 0 keeps the default icon.
 */
public class SimpleToolbar extends Toolbar {
    private TextView txtMainTitle;
    private View btnBack;
    private ImageView imgTitleMenuLeft;
    private ImageView imgTitleMenuMiddle;
    private ImageView imgTitleMenuRight;
    private ImageView iv_add;
    private TextView tv_delete;

    public SimpleToolbar(Context context) {
        this(context, null);
    }

    public SimpleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_simple_toolbar, this, true);
        // Toolbar reserves a start inset by default. Zeroing it lets the inflated layout span the
        // full width.
        setContentInsetsAbsolute(0, 0);
        // A background set in XML is kept. Only a toolbar without one gets the primary colour.
        if (getBackground() == null) {
            setBackgroundResource(R.color.colorPrimary);
        }
        txtMainTitle = findViewById(R.id.txtMainTitle);
        // The default back listener casts the context, so the toolbar must sit in an Activity
        // unless setBackClickListener replaces that listener before a tap.
        btnBack = findViewById(R.id.btnBack);
        // Until a screen sets its own listener, back closes the screen.
        btnBack.setOnClickListener(v -> ((Activity) context).finish());
        imgTitleMenuLeft = findViewById(R.id.imgTitleMenuLeft);
        imgTitleMenuMiddle = findViewById(R.id.imgTitleMenuMiddle);
        imgTitleMenuRight = findViewById(R.id.imgTitleMenuRight);
        iv_add = findViewById(R.id.iv_add);
        tv_delete = findViewById(R.id.tv_delete);
    }

    /**
     * The title is shown by setMainTitle only. The window title that setSupportActionBar hands
     * over is ignored, so no second title appears.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    public void setMainTitle(String title) {
        txtMainTitle.setText(title);
    }

    public void setBackClickListener(View.OnClickListener l) {
        btnBack.setOnClickListener(l);
    }

    public void showImgTitleBack(boolean show) {
        btnBack.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setMenuLeft(int iconRes, View.OnClickListener l) {
        showMenu(imgTitleMenuLeft, iconRes, l);
    }

    public void setMenuMid(int iconRes, View.OnClickListener l) {
        showMenu(imgTitleMenuMiddle, iconRes, l);
    }

    /**
     * Only swaps the icon. It neither shows the view nor sets a listener, and 0 is passed straight
     * through.
     */
    public void setMenuMid(int iconRes) {
        imgTitleMenuMiddle.setImageResource(iconRes);
    }

    public void setMenuRight(int iconRes, View.OnClickListener l) {
        showMenu(imgTitleMenuRight, iconRes, l);
    }

    public void setHistoryDelete(View.OnClickListener l) {
        tv_delete.setVisibility(View.VISIBLE);
        tv_delete.setOnClickListener(l);
    }

    public void setIv_add(View.OnClickListener l) {
        iv_add.setVisibility(View.VISIBLE);
        iv_add.setOnClickListener(l);
    }

    /**
     * An icon of 0 keeps whatever the layout set, and the view is shown even then.
     */
    private void showMenu(ImageView menu, int iconRes, View.OnClickListener l) {
        if (iconRes != 0) {
            menu.setImageResource(iconRes);
        }
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(l);
    }
}
