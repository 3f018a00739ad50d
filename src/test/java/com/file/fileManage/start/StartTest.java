/*
 * Checks how the app starts. In the first test, a full startProgram run leaves a logged-in user
 * ID, the pay flag set and the agreement flag stored, and each bottom radio button shows its own
 * fragment. In the second, a splash built directly, with its permissions granted and without
 * startProgram, fails to log in. It then closes with an error toast and never starts the main
 * screen.
 */
package com.file.fileManage.start;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.fragment.FileFragment;
import com.file.fileManage.fragment.RecordFragment;
import com.file.fileManage.fragment.SettingFragment;
import com.file.fileManage.fragment.TransferFragment;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    @Test
    public void agreeLogsInAndOpensTheFourTabs() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        assertFalse(CacheUtils.getUserID(FeatureEnum.ZIP).isEmpty());
        assertTrue(CacheUtils.isNeedPay());
        // The default of false means an unwritten isAgree flag fails the check.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("common_shared", Context.MODE_PRIVATE)
                .getBoolean("isAgree", false));

        Class<?>[] tabs = {FileFragment.class, RecordFragment.class, TransferFragment.class, SettingFragment.class};
        // Buttons are clicked starting from rb2 and ending with rb1. With the expected index (i +
        // 1) % 4, i = 0 clicks rb2 and expects RecordFragment, and i = 3 clicks rb1 and expects (3
        // + 1) % 4 = 0, FileFragment.
        int[] buttons = {R.id.rb2, R.id.rb3, R.id.rb4, R.id.rb1};
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) main.findViewById(buttons[i])).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = null;
            // The last visible fragment in the manager's list is taken as the one shown.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) shown = f;
            }
            assertEquals(tabs[(i + 1) % 4], shown.getClass());
        }
    }

    @Test
    public void failedLoginClosesTheSplash() {
        // Granted up front so the splash does not stop to ask for these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_ok).performClick();
        idleUntil(splash::isFinishing);
        assertTrue(splash.isFinishing());
        // No started activity means the failed login never opened MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("程序初始化失败，请重新启动App！", ShadowToast.getTextOfLatestToast());
    }
}
