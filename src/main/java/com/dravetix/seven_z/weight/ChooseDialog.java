/*
 * Offers a bottom-style choice of preview, uncompress or open-with-other, and forwards the tapped
 * choice to a DialogChooseListener before dismissing itself. Callers construct it, optionally call
 * hidePreview() or hideOther(), then call show(context, manager, listener). The flags are read
 * only when the view is created, so they must be set before showing. onStart resizes the window
 * and makes the dialog closable by back key and outside touch.
 */
package com.dravetix.seven_z.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.callback.DialogChooseListener;

public class ChooseDialog extends DialogFragment implements View.OnClickListener{
    TextView tv_preview;
    TextView tv_uncompress;
    TextView tv_other;
    private DialogChooseListener l;
    /**
     * Read only in onCreateView, so setting this after the view exists has no effect.
     */
    private boolean isHidePreview; //是否隐藏预览
    private boolean isHideOther; //是否隐藏其他应用打开

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
        // onStart runs later and calls setCancelable(true) on the dialog itself, so the dialog
        // still ends up closable by back key and outside touch.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose, container, false);
        tv_preview = (TextView) view.findViewById(R.id.tv_preview);
        tv_uncompress = (TextView) view.findViewById(R.id.tv_uncompress);
        tv_other = (TextView) view.findViewById(R.id.tv_other);
        tv_preview.setOnClickListener(this);
        tv_uncompress.setOnClickListener(this);
        tv_other.setOnClickListener(this);
        // The divider is hidden along with its row so that no stray separator line is left.
        if(isHidePreview) {
            view.findViewById(R.id.line1).setVisibility(View.GONE);
            tv_preview.setVisibility(View.GONE);
        }
        if(isHideOther) {
            view.findViewById(R.id.line2).setVisibility(View.GONE);
            tv_other.setVisibility(View.GONE);
        }
        return view;
    }

    public void hidePreview() {
        this.isHidePreview = true;
    }

    public void hideOther() {
        this.isHideOther = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            //设置dialog的宽度为屏幕宽度的90%，高度自适应
            dialog.getWindow().setLayout((int) (dm.widthPixels*0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets the dialog's own back handling run after this dismiss.
                if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    ChooseDialog.this.dismiss();
                }
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(true); //按空白处可以取消
        dialog.setCancelable(true);//按返回键可以取消
    }

    /**
     * 显示dialog
     */
    public void show(Context context, FragmentManager manager, DialogChooseListener listener) {
        // The context must be an Activity because of the cast; a finishing activity makes this
        // return without showing anything or storing the listener.
        if(((Activity) context).isFinishing()) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // show(ft, tag) adds the fragment under the tag "df" and commits the transaction.
        show(ft, "df");
        // The listener can stay null, for example if show(ft, tag) is used directly; onClick
        // checks for null before each call.
        this.l = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each branch calls the matching listener method first and then dismisses, and it
        // dismisses even when no listener is set.
        if (id == R.id.tv_preview) {
            // 预览
            if(l != null) {
                l.onPreviewClick();
            }
            dismiss();
        } else if (id == R.id.tv_uncompress) {
            // 解压
            if(l != null) {
                l.onUncompressClick();
            }
            dismiss();
        } else if (id == R.id.tv_other) {
            // 他应用打开
            if(l != null) {
                l.onOtherClick();
            }
            dismiss();
        }
    }
}
