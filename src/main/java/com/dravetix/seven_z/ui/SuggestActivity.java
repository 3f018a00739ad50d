/*
 * Collects user feedback made up of a phone number and a text of at most 200 characters, with a
 * live counter. Submitting checks the number's format and that the text is not blank, then shows a
 * success toast. A banner ad is attached each time the screen resumes.
 */
package com.dravetix.seven_z.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.weight.TitleVIew;

public class SuggestActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_count;
    private EditText et_phone;
    private EditText et_suggest;
    private Button btn_confirm;

    @Override
    public int getLayoutID() {
        return R.layout.activity_suggest;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        et_phone = findViewById(R.id.et_phone);
        et_suggest = findViewById(R.id.et_suggest);
        tv_count = findViewById(R.id.tv_count);
        btn_confirm = findViewById(R.id.btn_confirm);
        TitleVIew title = findViewById(R.id.title);
        title.setTitle("用户反馈");

        et_suggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Over-limit text, such as 250 pasted characters, is cut to the first 200 and the
                // cursor moves to the end. The setText call re-enters this watcher with length
                // 200, which then takes the else branch.
                int num = s.length();
                if (num > 200) {
                    et_suggest.setText(s.subSequence(0, 200));
                    et_suggest.setSelection(200);
                    tv_count.setText("200/200");
                } else {
                    tv_count.setText(num + "/200");
                }
            }
        });

        btn_confirm.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the ad is requested again each time the screen comes back.
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The checks run in order, so a bad phone number is reported before empty feedback
                // is.
                if (!isMobileNO(et_phone.getText().toString().trim())) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_suggest.getText().toString().trim())) {
                    Toast.makeText(this, "请输入您的反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
                break;

            case R.id.btnBack:
                finish();
                break;
        }
    }

    /**
     * 验证手机格式
     */
    public static boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits starting with 1. For example, "12345678901" passes, while a
        // 10-digit string, a 12-digit string or one starting with 2 fails. A null or empty value
        // returns false.
        String telRegex = "^(1)\\d{10}$";
        if (TextUtils.isEmpty(mobiles)) return false;
        else return mobiles.matches(telRegex);
    }
}
