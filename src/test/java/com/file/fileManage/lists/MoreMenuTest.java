/*
 * Checks two entries of the main screen's more menu. The clear entry offers installed apps in a
 * dialog grid, or shows a toast when none fits. The buy entry opens VipActivity. install() fakes
 * an installed app with a launcher activity by registering it with the shadowed PackageManager and
 * LauncherApps, which gives the clear entry apps to find.
 */
package com.file.fileManage.lists;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.VipActivity;
import com.file.fileManage.utils.ScreenUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    /**
     * Stops LocalApiServer after each test.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /**
     * Opens the more popup and clicks the given entry in the popup window most recently shown.
     */
    private static void menu(MainActivity main, int item) {
        main.findViewById(R.id.img_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
    }

    /** Installs an app whose launcher activity has the given label. */
    private static ComponentName install(String pkg, String label) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's Paint knows no glyphs, so the platform's invisible-label check would blank
        // every launcher label (a device has the fonts): that check is switched off.
        Class<?> flags = Class.forName("com.android.internal.hidden_from_bootclasspath.android.content.pm.Flags");
        // FeatureFlags is the interface behind Flags.FEATURE_FLAGS. The proxy forwards every call
        // to the real instance except lightweightInvisibleLabelDetection, which answers false.
        Class<?> featureFlags = Class.forName(flags.getName().replace("Flags", "FeatureFlags"));
        Object real = ReflectionHelpers.getStaticField(flags, "FEATURE_FLAGS");
        ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", java.lang.reflect.Proxy.newProxyInstance(
                featureFlags.getClassLoader(), new Class<?>[]{featureFlags}, (proxy, method, args) ->
                        !method.getName().equals("lightweightInvisibleLabelDetection") && (boolean) method.invoke(real, args)));
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        // nonLocalizedLabel gives the label as plain text, with no resource to look up.
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = activity.applicationInfo;
        info.activities = new ActivityInfo[]{activity};
        shadowOf(app.getPackageManager()).installPackage(info);
        // LauncherActivityInfo's constructor is not public, so it is called through
        // ReflectionHelpers with the context and an internal info that wraps the activity for the
        // current user.
        LauncherActivityInfo launcher = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activity, null, Process.myUserHandle())));
        // Registering the entry with the shadowed LauncherApps makes it visible to launcher
        // queries for the current user; the returned ComponentName is what a launch intent should
        // target.
        shadowOf((LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE)).addActivity(Process.myUserHandle(), launcher);
        return new ComponentName(pkg, activity.name);
    }

    @Test
    public void clearOffersInstalledCleanersAndBuyOpensVip() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        menu(main, R.id.btnClear);
        // With no extra apps installed, the clear entry shows a toast instead of a dialog.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有找到任何相关应用", ShadowToast.getTextOfLatestToast());

        install("com.example.notes", "记事本");
        ComponentName cleaner = install("com.example.cleaner", "手机管家");
        menu(main, R.id.btnClear);
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("df") != null);
        GridView grid = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("df")).getDialog()
                .findViewById(R.id.gridView);
        // Of the two apps installed, only the second is offered; the notes app is left out.
        assertEquals(1, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_app_name);
        assertEquals("手机管家", name.getText().toString());
        // Clicking the item starts the app's launcher activity: an ACTION_MAIN intent aimed at the
        // component that install() returned.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(cleaner, launch.getComponent());

        // The unpaid user's menu shows both rows, so it is the taller window.
        menu(main, R.id.btnBuyVip);
        // 142 dp is converted through ScreenUtils.dip2px; it is the height the menu has when both
        // rows show.
        assertEquals((int) ScreenUtils.dip2px(142), shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getHeight());
        assertEquals(VipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

