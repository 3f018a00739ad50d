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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.file.fileManage.callback.DialogClickListener;
import com.dravetix.rar.R;

/**
 * Sets the password of a new archive. Confirm passes the password and leaves closing to the
 * listener; cancel closes the dialog itself.
 */
public class SetPwdDialog extends DialogFragment implements View.OnClickListener {
    private EditText etPwd;
    private DialogClickListener l;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_set_pwd, container, false);
        etPwd = view.findViewById(R.id.etPwd);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnConfirm).setOnClickListener(this);
        return view;
    }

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
     * the listener is dropped.
     */
    public void show(Context context, FragmentManager manager, DialogClickListener l) {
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
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPwd.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {
            String pwd = etPwd.getText().toString();
            // Only an empty field is refused, with a toast, and the dialog stays open. A password
            // of spaces is accepted.
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is not dismissed here. It stays open until the listener closes it, and it
            // stays open for good when there is no listener.
            if (l != null) {
                l.onConfirmClicked(pwd);
            }
        } else if (v.getId() == R.id.btnCancel) {
            // Unlike InputPwdDialog, the listener runs before dismiss, while the dialog is still
            // showing.
            if (l != null) {
                l.onCancelClicked();
            }
            dismiss();
        }
    }
}
