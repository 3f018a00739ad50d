/*
 * Checks which screen or outside app each file type leads to when it is tapped in the phone memory
 * browser. choose taps a row and then a choice in the df dialog, whereas png and apk files start
 * their target straight from the tap. assertView checks intents that leave the program. zip builds
 * a one-entry archive that HandedInTest also uses.
 */
package com.file.fileManage.open;

import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.lists.Rows;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.FileDisplayActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.PdfActivity;
import com.file.fileManage.ui.PhotoVIewActivity;
import com.file.fileManage.ui.PreviewFileActivity;
import com.file.fileManage.ui.UserAgreementActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenByTypeTest {

    /**
     * Runs after each test, pass or fail, so each test ends with LocalApiServer stopped.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /** Taps the file, then the dialog's given choice; what that starts. */
    static Intent choose(Activity from, String file, int choice) {
        // The tap must bring up the df dialog fragment before the choice can be looked up in it.
        Rows.tap(from.getWindow().getDecorView(), file);
        ((DialogFragment) ((AppCompatActivity) from).getSupportFragmentManager().findFragmentByTag("df"))
                .getDialog().findViewById(choice).performClick();
        // Returns the intent the choice started, for the caller to open or inspect.
        return nextStarted(from);
    }

    static File zip(File file) throws Exception {
        // Closing the stream in try-with-resources finishes the zip, including its central
        // directory, before the file is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The single entry, inner.txt, is what the zip preview is later expected to extract.
            out.putNextEntry(new ZipEntry("inner.txt"));
            out.write("inside".getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Passes only for an ACTION_VIEW intent whose data is the file's file URI and whose type is
     * exactly the given MIME type.
     */
    private static void assertView(Intent intent, File file, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals(type, intent.getType());
    }

    @Test
    public void tappingAFileOpensWhatItsTypeLeadsTo() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // All the files share one modification time.
        long now = System.currentTimeMillis();
        String[] names = {"pic.png", "doc.pdf", "clip.mp4", "page.html", "note.txt", "report.docx", "app.apk"};
        for (String name : names) {
            Rows.make(root, name, now);
        }
        File box = zip(new File(root, "box.zip"));
        MainActivity main = ProgramDriver.startProgram();
        main.findViewById(R.id.btnPhoneMemory).performClick();
        Activity browser = open(nextStarted(main));

        // A png opens PhotoVIewActivity straight from the tap, with no choice dialog.
        Rows.tap(browser.getWindow().getDecorView(), "pic.png");
        PhotoVIewActivity photo = open(nextStarted(browser));
        assertEquals(new File(root, "pic.png").getPath(), photo.getIntent().getStringExtra("imgPath"));

        PdfActivity pdf = open(choose(browser, "doc.pdf", R.id.tv_preview));
        assertEquals(new File(root, "doc.pdf").getPath(), pdf.getIntent().getStringExtra("path"));
        assertEquals("doc.pdf", ((TextView) pdf.findViewById(R.id.txtMainTitle)).getText().toString());

        assertView(choose(browser, "clip.mp4", R.id.tv_preview), new File(root, "clip.mp4"), "video/*");

        // An html page is loaded as a file URL into UserAgreementActivity's WebView.
        UserAgreementActivity page = open(choose(browser, "page.html", R.id.tv_preview));
        assertEquals("file://" + new File(root, "page.html").getPath(),
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        FileDisplayActivity txt = open(choose(browser, "note.txt", R.id.tv_preview));
        // The txt is shown in a WebView added as the first child of the smttWebView container.
        View shown = ((ViewGroup) txt.findViewById(R.id.smttWebView)).getChildAt(0);
        assertEquals("file://" + new File(root, "note.txt").getPath(), shadowOf((WebView) shown).getLastLoadedUrl());

        // No document engine here: the document goes on to the system viewer.
        FileDisplayActivity docx = open(choose(browser, "report.docx", R.id.tv_preview));
        assertView(nextStarted(docx), new File(root, "report.docx"),
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // The display screen finishes itself after handing the document on.
        assertTrue(docx.isFinishing());

        // An apk tap goes straight to an ACTION_VIEW with the package-archive type, with no
        // dialog.
        Rows.tap(browser.getWindow().getDecorView(), "app.apk");
        assertView(nextStarted(browser), new File(root, "app.apk"), "application/vnd.android.package-archive");

        Intent preview = choose(browser, "box.zip", R.id.tv_preview);
        assertEquals(PreviewFileActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(box.getPath(), preview.getStringExtra("srcFilePath"));
        // The path extra names a folder where the archive's entry has already been extracted.
        assertTrue(new File(preview.getStringExtra("path"), "inner.txt").isFile());
        // Drains the main looper's queued tasks before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
