package com.file.fileManage;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.dravetix.rar.R;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.SplashActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the program from its start, as a user would, for the job tests. */
public final class ProgramDriver {
    public static final int PORT = 18080;

    private ProgramDriver() {
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void idleUntil(BooleanSupplier done) {
        // At most 1500 rounds of 20 ms, about 30 s. After that it returns quietly, and the
        // caller's own asserts report what never happened.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked again after idling, so a wait that is already met skips the
            // sleep.
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so work posted back during the final sleep still runs before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The background looper threads started since the snapshot of threads that are still running. */
    public static List<Thread> loopersStartedSince(Set<Thread> before) {
        List<Thread> loopers = new java.util.ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only HandlerThreads count. Those in the snapshot are skipped even while they still
            // run.
            if (t instanceof HandlerThread && !before.contains(t)) loopers.add(t);
        }
        return loopers;
    }

    /** The next activity the given one started, waiting for it while background work runs. */
    public static Intent nextStarted(Activity from) {
        // A one-element array lets the lambda hand the found intent out.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("no activity was started", next[0]);
        return next[0];
    }

    /** Starts an activity from the intent another one sent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name its component (an explicit intent), or getComponent() is null
            // here. The unchecked cast fails only where the caller assigns the result.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * EventBus.getDefault() outlives a test (Robolectric keeps the app's static state): each start
     * gets a new bus, so screens an earlier test left registered take no events (nor sticky ones).
     */
    private static void newEventBus() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the static instance nulled, the next EventBus.getDefault() builds a new bus.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The manifest's launcher (the splash screen): agree, the permissions are granted, the device
     * logs in, MainActivity opens.
     */
    public static MainActivity startProgram() throws java.io.IOException {
        // The bus is replaced first, before any screen of this start registers on it.
        newEventBus();
        LocalApiServer.start(PORT);
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the splash screen opens, so it finds them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The agree button. The activity it leads to is opened and returned as MainActivity, so a
        // different class fails with ClassCastException.
        splash.findViewById(R.id.btn_ok).performClick();
        return open(nextStarted(splash));
    }
}
