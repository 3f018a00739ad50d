/*
 * Runs the Launch class through JUnit from a plain main method, so the program can be started and
 * looked at without a test build. Launch goes through ProgramDriver.startProgram to reach
 * MainActivity and drains the main looper. It then prints every visible text by walking the view
 * tree and draws the decor view into a PNG. The local server is stopped in a finally block
 * whatever happens, and main's exit code follows the JUnit result.
 */
package com.file.fileManage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.file.fileManage.server.LocalApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric (its host here): the stand-in server, then the manifest's
 * launcher activity (SplashActivity), agrees there and follows it to MainActivity; prints the texts
 * on screen and saves a PNG of the window. Not a test.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // Set before runClasses, so the runner already sees it when it starts up.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(Launch.class);
        // Failures only show up here as printed traces; the exit code below is what tells a caller
        // whether the launch worked.
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Robolectric's main thread is not a daemon: exit, or exec:java waits forever
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode lets root.draw paint real pixels into the bitmap. The qualifiers fix
     * the screen at 360x640 dp at xhdpi (2x), which is 720x1280 px.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            try {
                Activity main = ProgramDriver.startProgram();
                System.out.println("started: " + main.getClass().getName());
                // Runs the work that the launch posted to the main looper, so layout has run
                // before the sizes are read. With a zero width or height, createBitmap would
                // throw.
                shadowOf(Looper.getMainLooper()).idle();
                View root = main.getWindow().getDecorView();
                System.out.println("window " + root.getWidth() + "x" + root.getHeight());
                dump(root);
                Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bmp));
                // The system property "screenshot" overrides the path; a relative path resolves
                // against the working directory.
                File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
                try (FileOutputStream fo = new FileOutputStream(out)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
                }
                System.out.println("screenshot: " + out);
            } finally {
                // Runs even when the start or the drawing throws, so the port is freed before main
                // calls System.exit.
                LocalApiServer.stop();
            }
        }

        /**
         * Depth-first, children in order. isShown is false once the view or any ancestor is not
         * VISIBLE, so a hidden subtree is skipped whole. Buttons are TextViews, so their labels
         * print too.
         */
        static void dump(View v) {
            if (!v.isShown()) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("text: " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
            }
        }
    }
}
