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
import android.widget.AdapterView;
import android.widget.GridView;

import com.file.fileManage.callback.GridChooseListener;
import com.dravetix.rar.R;

/**
 * Grid of choices whose adapter comes from the listener; a tap closes the dialog and reports the
 * position.
 */
public class GridChooseDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * l is not kept in the saved state. A fragment the system rebuilds has no adapter, and a tap
     * only closes it.
     */
    private GridChooseListener l;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_grid_choose, container, false);
        GridView gridView = view.findViewById(R.id.gridView);
        // The view is created after show() has stored the listener.
        if (l != null) {
            gridView.setAdapter(l.getAdapter());
        }
        gridView.setOnItemClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Runs on every start, so the width is recomputed from the current display. A 1080 px wide
     * screen gives a 972 px dialog, and the height follows the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The context must be an Activity, or the cast fails. If it is finishing, nothing is shown and
     * the listener is not kept.
     */
    public void show(Context context, FragmentManager manager, GridChooseListener l) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        show(ft, "df");
        this.l = l;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closing comes first, so the listener runs with the dialog already being dismissed.
        dismiss();
        if (l != null) {
            l.onItemClick(position);
        }
    }
}
