/*
 * A DialogFragment that shows a message with cancel and confirm buttons, plus a file-name field in
 * the input variant. It must be built through newInputDialog or newDialog, whose argument bundle
 * onCreateView reads to fill in the message, hint and preset text and to show or hide the field.
 * Cancel reports to the DialogClickListener and dismisses. Confirm validates the trimmed name with
 * checkInput when the field is shown, reports it, and leaves dismissal to the caller. In the input
 * variant, dismiss also hides the soft keyboard.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.callback.DialogClickListener;
import com.dravetix.rar.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomDialog extends DialogFragment implements View.OnClickListener {
    EditText etFileName;
    TextView btnCancel;
    TextView btnConfirm;
    TextView tvMsg;

    /**
     * Kept from the arguments so checkInput can append it to the empty-input prompt.
     */
    private String hint;
    private DialogClickListener l;
    /**
     * Copied from the arguments in onCreateView and read again by dismiss and onClick, which use
     * it to decide on hiding the keyboard and on validation.
     */
    private boolean showInput;

    /**
     * The keys written here ("show_input", "msg", "hint", "text") must match those read in
     * onCreateView; arguments survive fragment recreation, unlike plain fields.
     */
    public static CustomDialog newInputDialog(String msg, String hint, String text) {
        CustomDialog dialog = new CustomDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_input", true);
        bundle.putString("msg", msg);
        bundle.putString("hint", hint);
        bundle.putString("text", text);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static CustomDialog newDialog(String msg) {
        CustomDialog dialog = new CustomDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_input", false);
        bundle.putString("msg", msg);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input, container, false);
        etFileName = (EditText) view.findViewById(R.id.etFileName);
        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnConfirm = (TextView) view.findViewById(R.id.btnConfirm);
        tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        // getArguments() is non-null only when one of the two factories created the dialog.
        String msg = getArguments().getString("msg");
        showInput = getArguments().getBoolean("show_input", false);
        if (showInput) {
            hint = getArguments().getString("hint");
            if (!TextUtils.isEmpty(hint)) {
                etFileName.setHint(hint);
            }
            String text = getArguments().getString("text");
            if (!TextUtils.isEmpty(text)) {
                etFileName.setText(text);
                // Puts the cursor after the preset text, so "report.zip" leaves it at position 10
                // and typing appends.
                etFileName.setSelection(text.length());
            }
        }
        tvMsg.setText(msg);

        // The message-only variant hides the field entirely, but its text is still read on
        // confirm.
        etFileName.setVisibility(showInput ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 90% of the display width, truncated to int: a 720 px display gives 648.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // These run after onCreate's setCancelable(false), so the shown dialog can be cancelled by
        // the back key or an outside touch.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    /**
     * Does nothing when the activity is finishing; the context has to be an Activity for the cast.
     * The listener is stored right after the asynchronous commit, before any click can arrive.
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
        if (showInput) {
            // Uses the field's window token to close the keyboard that may have been opened for
            // typing; getContext needs the fragment to be attached here.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etFileName.getWindowToken(), 0);
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            if (l != null) {
                l.onCancelClicked();
            }
            dismiss();
        } else if (v.getId() == R.id.btnConfirm) {
            // Trimmed, so "  name  " becomes "name", and input of only spaces becomes empty and
            // fails checkInput.
            String input = etFileName.getText().toString().trim();
            // Without an input field, confirm is reported at once with the hidden field's text and
            // skips validation.
            if (!showInput) {
                if (l != null) {
                    l.onConfirmClicked(input);
                }
                return;
            }
            // Confirm never dismisses here; on a valid name only the listener runs, so the caller
            // decides when to close.
            if (checkInput(input)) {
                if (l != null) {
                    l.onConfirmClicked(input);
                }
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows a short toast and returns
     * false: empty input first, then a leading dot (".hidden"), then any special character.
     */
    private boolean checkInput(String input) {
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(getContext(), "请输入" + hint, Toast.LENGTH_SHORT).show();
        } else if (input.startsWith(".")) {
            Toast.makeText(getContext(), "不能以.开头", Toast.LENGTH_SHORT).show();
        } else if (isSpecialChar(input)) {
            Toast.makeText(getContext(), "文件名不能包含~!@#$%^&*()+=|{}':;',/\\等特殊字符", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    public boolean isSpecialChar(String str) {
        // A character class of ASCII and full-width punctuation, plus newline, carriage return and
        // tab. find() succeeds on a single occurrence, so "a:b" is rejected while "a-b", "a.b" and
        // "my file" pass.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }
}
