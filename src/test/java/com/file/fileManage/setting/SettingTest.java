/*
 * Drives the settings tab (rb4) and the screens it opens. It covers logging in when no login data
 * is cached, the VIP purchase screen, the about, help and share pages, feedback input checks, and
 * the two HTML policy pages. The PayTask in use answers every Alipay payment with resultStatus
 * 4000, so the paid case marks the order paid on LocalApiServer and posts the success PayEvent
 * itself. An Orders subscriber on the default EventBus captures the order number that a payment
 * attempt posts. After each test it is unregistered and the server is stopped. The helpers open
 * screens from main-screen entries and read TextView text by id.
 */
package com.file.fileManage.setting;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.event.PayEvent;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.VipActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Orders orders = new Orders();

    /** Sees the order number each payment attempt reports. */
    public static class Orders {
        /**
         * Subscribers default to ThreadMode.POSTING and run on whatever thread posts, so volatile
         * makes the write visible to the test thread polling it.
         */
        volatile PayEvent last;

        @Subscribe
        public void onPay(PayEvent event) {
            // Only the latest event is kept; an earlier attempt's order is overwritten.
            last = event;
        }
    }

    @After
    public void stop() {
        // EventBus logs a warning rather than throwing when the object was never registered, as in
        // the tests that do not pay.
        EventBus.getDefault().unregister(orders);
        LocalApiServer.stop();
    }

    @Test
    public void unpaidUserSeesProductsAndEveryPaymentEndsUnpaid() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        // No login data, as in a process restored straight into MainActivity: the tab logs in.
        CacheUtils.setLoginData(null);
        ((RadioButton) main.findViewById(R.id.rb4)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The user ID appears only after a login, so the check waits until the text has the form
        // "ID:" followed by digits.
        idleUntil(() -> text(main, R.id.tv_user_id).matches("ID:\\d+"));
        String id = text(main, R.id.tv_user_id);
        assertTrue(id.matches("ID:\\d+"));
        // A new account starts at the ordinary-user level.
        assertEquals("普通用户", text(main, R.id.tv_user_level));
        VipActivity vip = openVip(main);
        // The six plan labels joined by spaces give three plans: 1 month at 9.90, 3 months at
        // 19.90 and 12 months at 49.90 yuan.
        assertEquals("1个月 9.90元 3个月 19.90元 12个月 49.90元", text(vip, R.id.tv_one_month) + " " + text(vip, R.id.tv_one_price)
                + " " + text(vip, R.id.tv_three_month) + " " + text(vip, R.id.tv_three_price)
                + " " + text(vip, R.id.tv_twelve_month) + " " + text(vip, R.id.tv_twelve_price));

        // The twelve-month plan is chosen before paying.
        vip.findViewById(R.id.rl_twelve).performClick();
        vip.findViewById(R.id.btn_alipay).performClick();
        // The toast text matches the memo that PayTask returns along with resultStatus 4000.
        idleUntil(() -> "订单支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("订单支付失败", ShadowToast.getTextOfLatestToast());
        // No WeChat on this device: its button is hidden and a tap is refused.
        assertEquals(View.GONE, vip.findViewById(R.id.btn_wxpay).getVisibility());
        // performClick still fires on a GONE view, so the refusal toast is what the tap yields.
        vip.findViewById(R.id.btn_wxpay).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        // The level is unchanged and the ID matches the first one, so a failed payment neither
        // upgrades the account nor logs in again under a new ID.
        vip.finish();
        switchBack(main);
        assertEquals("普通用户", text(main, R.id.tv_user_level));
        assertEquals(id, text(main, R.id.tv_user_id));
    }

    @Test
    public void orderPaidOnTheServerMakesTheUserVip() throws Exception {
        MainActivity main = settingTab();
        VipActivity vip = openVip(main);
        // The subscriber is registered only now, so orders.last can only come from this payment
        // attempt.
        EventBus.getDefault().register(orders);
        vip.findViewById(R.id.btn_alipay).performClick();
        idleUntil(() -> orders.last != null);
        // markPaid returns true for an order number the server knows, so the next status query
        // finds the order paid.
        assertTrue(LocalApiServer.markPaid(orders.last.getOrderNo()));
        // As when the pay client reports the payment taken: the screen asks the server.
        EventBus.getDefault().post(new PayEvent(true, orders.last.getOrderNo(), null));
        // The dialog shows only after the screen's server query answers, so the test waits until
        // it exists and is showing.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开通成功", shadowOf(done).getMessage().toString());
        // The dialog's positive button closes the VIP screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(vip::isFinishing);
        assertTrue(vip.isFinishing());
        switchBack(main);
        // After the tab is shown again, the level reads VIP and the buy entry is hidden.
        assertEquals("VIP用户", text(main, R.id.tv_user_level));
        assertEquals(View.GONE, main.findViewById(R.id.ll_buy_vip).getVisibility());
    }

    @Test
    public void infoPagesOpenWithTheirContent() throws Exception {
        MainActivity main = settingTab();
        Activity about = openFrom(main, R.id.ll_about_us);
        // The main screen shows the ID with an "ID:" prefix; the about page shows the bare value.
        assertEquals(text(main, R.id.tv_user_id), "ID:" + text(about, R.id.tv_userId));
        assertEquals("V1.0", text(about, R.id.tv_version));
        // The help page's tv_qq is compared against a fixed number.
        assertEquals("800012345", text(openFrom(main, R.id.ll_help), R.id.tv_qq));
        Activity share = openFrom(main, R.id.ll_share_app);
        share.findViewById(R.id.btnBack).performClick();
        // The back button on the share page finishes that activity.
        assertTrue(share.isFinishing());

        Activity suggest = openFrom(main, R.id.ll_suggest);
        // Rows are checked in order: an empty phone number is rejected; "1380013800" has only 10
        // digits; "23800138000" has 11 digits but starts with 2; a valid phone number with empty
        // content gets the content prompt; only the last row passes. This also shows the phone
        // number is checked before the content.
        String[][] tries = {{"", "有用"}, {"1380013800", "有用"}, {"23800138000", "有用"}, {"13800138000", ""},
                {"13800138000", "有用"}};
        String[] answers = {"请输入正确的手机号", "请输入正确的手机号", "请输入正确的手机号", "请输入您的反馈内容", "提交成功"};
        for (int i = 0; i < tries.length; i++) {
            ((EditText) suggest.findViewById(R.id.et_phone)).setText(tries[i][0]);
            ((EditText) suggest.findViewById(R.id.et_suggest)).setText(tries[i][1]);
            suggest.findViewById(R.id.btn_confirm).performClick();
            // The toast after each confirm must equal the answer at the same index.
            assertEquals(answers[i], ShadowToast.getTextOfLatestToast());
        }

        assertPage(openFrom(main, R.id.ll_yonghuxieyi), "用户协议", "file:///android_asset/user_agreement.html");
        // The privacy URL must include "?", since the check only tests the start of the loaded
        // URL.
        assertPage(openFrom(main, R.id.ll_mianzhe), "隐私政策", "file:///android_asset/privacy_policy.html?");
    }

    private static void assertPage(Activity page, String title, String url) throws Exception {
        assertEquals(title, text(page, R.id.tvTitle));
        assertEquals(View.GONE, page.findViewById(R.id.ll_bottom).getVisibility());
        String loaded = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The loaded URL is the failure message, so a mismatch shows what was actually loaded.
        assertTrue(loaded, loaded.startsWith(url));
        String asset = loaded.replaceAll("file:///android_asset/([^?]*).*", "$1");
        try (InputStream in = page.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>" + title));
        }
    }

    private static MainActivity settingTab() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        ((RadioButton) main.findViewById(R.id.rb4)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static VipActivity openVip(MainActivity main) {
        // The buy entry must still be visible, which holds only for a user who is not yet VIP.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_buy_vip).getVisibility());
        VipActivity vip = (VipActivity) openFrom(main, R.id.ll_buy_vip);
        // The purchase content becomes visible only once it is ready, so callers get a screen
        // whose plans can be read and clicked.
        idleUntil(() -> vip.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return vip;
    }

    /** Back on the Setting tab, as after leaving it for another one. */
    private static void switchBack(MainActivity main) {
        ((RadioButton) main.findViewById(R.id.rb1)).setChecked(true);
        ((RadioButton) main.findViewById(R.id.rb4)).setChecked(true);
        // Checking rb4 while it is already checked changes nothing, so rb1 is checked first to
        // make the switch back a real change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openFrom(MainActivity main, int entry) {
        main.findViewById(entry).performClick();
        return open(nextStarted(main));
    }

    private static String text(Activity activity, int id) {
        // EditText and Button extend TextView, so this reads any of the ids used above.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
