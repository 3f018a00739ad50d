/*
 * A DialogFragment offering up to three actions (preview, uncompress, other); it forwards the
 * tapped one to a DialogChooseListener and then dismisses itself. Callers may drop the preview or
 * other row with hidePreview or hideOther, then open it through show(context, manager, listener).
 * The hide flags are read only while the view is built. onStart then sizes the window to 90% of
 * the screen width and lets the back key or an outside touch close the dialog.
 */
package com.file.fileManage.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.file.fileManage.callback.DialogChooseListener;
import com.dravetix.rar.R;

public class ChooseDialog extends DialogFragment implements View.OnClickListener {
    TextView tv_preview;
    TextView tv_uncompress;
    TextView tv_other;

    private DialogChooseListener l;

    /**
     * Set only by hidePreview and hideOther and read only in onCreateView, so calls made after the
     * view exists do not change it.
     */
    private boolean isHidePreview;
    private boolean isHideOther;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose, container, false);
        tv_preview = view.findViewById(R.id.tv_preview);
        tv_uncompress = view.findViewById(R.id.tv_uncompress);
        tv_other = view.findViewById(R.id.tv_other);

        tv_preview.setOnClickListener(this);
        tv_uncompress.setOnClickListener(this);
        tv_other.setOnClickListener(this);
        // Each hidden action also hides its divider (line1 or line2), so no stray separator
        // remains.
        if (isHidePreview) {
            view.findViewById(R.id.line1).setVisibility(View.GONE);
            tv_preview.setVisibility(View.GONE);
        }
        if (isHideOther) {
            view.findViewById(R.id.line2).setVisibility(View.GONE);
            tv_other.setVisibility(View.GONE);
        }
        return view;
    }

    public void hidePreview() {
        isHidePreview = true;
    }

    public void hideOther() {
        isHideOther = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width is the display width times 0.9, truncated by the int cast: 1080 px gives 972,
            // and 1081 px gives 972.9 and then 972.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Any back-key event dismisses the fragment; returning false leaves the event unconsumed
        // for the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });

        // These run after onCreate's setCancelable(false), so the shown dialog ends up cancelable.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    public void show(Context context, FragmentManager manager, DialogChooseListener l) {
        // Returns without showing when the activity is finishing; the context must be an Activity
        // or the cast throws ClassCastException.
        if (((Activity) context).isFinishing()) {
            return;
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Commits a fade transaction under the tag "df"; the commit runs later on the main thread,
        // so the listener stored next is in place before any tap can reach onClick.
        show(ft, "df");
        this.l = l;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // A null listener is skipped, but the dialog still dismisses after each action.
        if (v.getId() == R.id.tv_preview) {
            if (l != null) {
                l.onPreviewClick();
            }
            dismiss();
        } else if (v.getId() == R.id.tv_uncompress) {
            if (l != null) {
                l.onUncompressClick();
            }
            dismiss();
        } else if (v.getId() == R.id.tv_other) {
            if (l != null) {
                l.onOtherClick();
            }
            dismiss();
        }
    }

}
