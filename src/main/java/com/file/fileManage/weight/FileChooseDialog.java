/*
 * A two-action choose dialog: preview or other, each forwarded to a DialogChooseListener before
 * the fragment dismisses itself. It is opened with show(context, manager, listener), which skips
 * finishing activities and stores the listener after committing a fade transaction tagged "df".
 * onStart sizes the window to 90% of the screen width and dismisses on the back key. It also makes
 * the dialog cancelable again after onCreate's setCancelable(false).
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

public class FileChooseDialog extends DialogFragment implements View.OnClickListener {
    TextView tv_preview;
    TextView tv_other;

    /**
     * Null until show(context, manager, listener) stores it; when it is null, onClick skips the
     * callback but still dismisses.
     */
    private DialogChooseListener l;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_file_choose, container, false);

        tv_preview = view.findViewById(R.id.tv_preview);
        tv_other = view.findViewById(R.id.tv_other);

        tv_preview.setOnClickListener(this);
        tv_other.setOnClickListener(this);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width is 0.9 times the display width, cut to int: a 1440 px display gives 1296.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Returning false lets the back event continue to default handling after dismiss().
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    public void show(Context context, FragmentManager manager, DialogChooseListener l) {
        // The cast requires an Activity; if it is finishing, the dialog is never shown and the
        // listener is never stored.
        if (((Activity) context).isFinishing()) {
            return;
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        show(ft, "df");
        this.l = l;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the two ids wired in onCreateView are handled, and both paths dismiss after the
        // callback.
        if (v.getId() == R.id.tv_preview) {
            if (l != null) {
                l.onPreviewClick();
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
