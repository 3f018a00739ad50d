/*
 * Feedback form with a phone field and a feedback text capped at 200 characters by a live counter.
 * Confirm checks the phone number first, then that the feedback is not blank, and shows a toast
 * for the first failed check or for success.
 */
package com.file.fileManage.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.weight.TitleVIew;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

public class SuggestActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_phone;
    private EditText et_suggest;
    private TextView tv_count;
    private Button btn_confirm;

    @Override
    public void init() {
        adControl = new ADControl();
        et_phone = findViewById(R.id.et_phone);
        et_suggest = findViewById(R.id.et_suggest);
        tv_count = findViewById(R.id.tv_count);
        btn_confirm = findViewById(R.id.btn_confirm);
        TitleVIew title =  findViewById(R.id.title);
        title.setTitle("用户反馈");
        et_suggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Over 200, for example after a paste reaching 250, the text is cut to 200 and the
                // cursor moved to its end. That setText re-enters this watcher with length 200,
                // which takes the else branch and shows 200/200.
                if (length > 200) {
                    et_suggest.setText(s.subSequence(0, 200));
                    et_suggest.setSelection(200);
                    tv_count.setText("200/200");
                } else {
                    tv_count.setText(length + "/200");
                }
            }
        });
        btn_confirm.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's click handling runs first; then btnBack finishes the screen and
        // btn_confirm validates.
        super.onClick(v);
        int id = v.getId();
        if (id != R.id.btnBack) {
            if (id == R.id.btn_confirm) {
                // Trimmed so surrounding spaces do not fail the check.
                if (!isMobileNO(et_phone.getText().toString().trim())) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(et_suggest.getText().toString().trim())) {
                    Toast.makeText(this, "请输入您的反馈内容", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * True only for exactly 11 digits starting with 1; empty or null input gives false. Example:
     * "1" followed by ten digits passes, while ten digits in total or a leading 0 fails.
     */
    public static boolean isMobileNO(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        }
        String telRegex = "^(1)\\d{10}$";
        return mobiles.matches(telRegex);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_suggest;
    }
}
