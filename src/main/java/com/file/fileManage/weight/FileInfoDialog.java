package com.file.fileManage.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.file.fileManage.callback.DialogClickListener;
import com.dravetix.rar.R;

/**
 * Shows a file's name, path, modified time and size. With showGoto the confirm button ("打开所在位置")
 * is shown and passes the path to the listener.
 */
public class FileInfoDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Not kept in the arguments. After the dialog is recreated it is null, and clicks then only
     * dismiss.
     */
    private DialogClickListener l;

    /**
     * Values go through the arguments Bundle, so they survive recreation.
     */
    public static FileInfoDialog newDialog(boolean showGoto, String name, String path, String modified, String size) {
        FileInfoDialog dialog = new FileInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_goto", showGoto);
        bundle.putString("name", name);
        bundle.putString("path", path);
        bundle.putString("modified", modified);
        bundle.putString("size", size);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_file_info, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tv_name)).setText(args.getString("name"));
        ((TextView) view.findViewById(R.id.tv_path)).setText(args.getString("path"));
        ((TextView) view.findViewById(R.id.tv_time)).setText(args.getString("modified"));
        ((TextView) view.findViewById(R.id.tv_size)).setText(args.getString("size"));
        View btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(args.getBoolean("show_goto") ? View.VISIBLE : View.GONE);
        btnConfirm.setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width is 90% of the screen, e.g. 972 px on a 1080 px screen. Height wraps the
            // content.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void show(Context context, FragmentManager manager, DialogClickListener l) {
        // context must be an Activity. A finishing one gets no dialog, and the listener is not
        // stored.
        if (((Activity) context).isFinishing()) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        show(ft, "df");
        // show commits the transaction asynchronously, so the listener is in place before the view
        // exists and can be clicked.
        this.l = l;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, because confirming may finish the host activity.
        dismiss();
        if (l == null) {
            return;
        }
        if (v.getId() == R.id.btnConfirm) {
            // Returns the path given at creation, not text read back from the view.
            l.onConfirmClicked(getArguments().getString("path"));
        } else {
            l.onCancelClicked();
        }
    }
}
