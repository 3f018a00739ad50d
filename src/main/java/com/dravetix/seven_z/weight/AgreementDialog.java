/*
 * Shows the app's welcome and agreement prompt, whose message turns two bracketed titles into
 * blue, un-underlined links that open the agreement screen. The constructor inflates and fills the
 * view at once, so callers can attach the cancel and OK listeners before show(); onCreate then
 * installs that prebuilt view.
 */
package com.dravetix.seven_z.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.ui.UserAgreementActivity;
import com.dravetix.seven_z.utils.PublicUtil;

public class AgreementDialog extends Dialog{
    private TextView mTvCancel;
    private TextView mTvOk;
    private View mContentView;

    public AgreementDialog(Context context) {
        super(context, R.style.defaultDialogTheme);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
    }

    private void initViews() {
        // Inflated with a null parent because the dialog window becomes its parent in onCreate
        // through setContentView.
        mContentView = getLayoutInflater().inflate(R.layout.dialog_agreement, null);
        TextView textView = mContentView.findViewById(R.id.tv_content);
        String content = "欢迎您使用" + PublicUtil.getAppName() +  "，请您充分阅读并理解《用户协议》和《隐私政策》，点击同意按钮表示您同意以上协议。";
        String yonghu = "《用户协议》";
        String yinsi = "《隐私政策》";
        // Each title is located by its first occurrence in the full message, so the spans follow
        // the title even though the app name before it varies in length.
        int start1 = content.indexOf(yonghu);
        int start2 = content.indexOf(yinsi);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(content);
        // The span length of 6 equals the length of each bracketed title (two brackets plus four
        // characters), so the whole title is clickable.
        stringBuilder.setSpan(new TextClick(1), start1, start1 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new TextClick(2), start2, start2 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setHighlightColor(Color.TRANSPARENT);        //设置点击后的颜色为透明，否则会一直出现高亮
        // Without LinkMovementMethod the ClickableSpan objects draw but never receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        textView.setText(stringBuilder);

        mTvCancel = (TextView) mContentView.findViewById(R.id.tv_cancel);
        mTvOk = (TextView) mContentView.findViewById(R.id.tv_ok);
    }

    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
        mTvCancel.setOnClickListener(onCancelClickListener);
    }

    public void setOnOkClickListener(View.OnClickListener onOkClickListener) {
        mTvOk.setOnClickListener(onOkClickListener);
    }

    private class TextClick extends ClickableSpan {
        private int type;

        TextClick(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            // Span type 1 (first title) passes "2" and type 2 (second title) passes "3"; any other
            // type does nothing.
            switch(type) {
                case 1:
                    UserAgreementActivity.gotoAgressmentByType("2", getContext());
                    break;
                case 2:
                    UserAgreementActivity.gotoAgressmentByType("3", getContext());
                    break;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link style, so the link colour is fixed blue rather than the
            // theme's link colour.
            ds.setColor(Color.BLUE);//设置文字颜色
            ds.setUnderlineText(false);//去掉下划线
        }
    }
}
