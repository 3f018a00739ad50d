/*
 * Drives the search screen opened from the main screen. Text typed into etSearch is matched
 * against files registered in FakeMediaStore, the rows are read and tapped through Rows, and a tap
 * opens a file or unzips an archive. type() sets the text and advances the main looper's clock
 * past the one-second pause, so every check follows a started search. The second test holds one
 * query to show that a stale result does not replace the list of a newer search.
 */
package com.file.fileManage.lists;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.dravetix.rar.R;
import com.file.fileManage.FakeMediaStore;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.SearchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /** Types, then lets a second pass: a search runs at once or after a second of no typing. */
    private static void type(EditText box, String text) {
        box.setText(text);
        // 1100 ms is just over the one-second wait after typing, so a search that waits for the
        // pause has started by the time type() returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void typingFindsFilesByPartOfTheirNameAndOpensThem() throws Exception {
        FakeMediaStore.install();
        File root = Environment.getExternalStorageDirectory();
        long now = System.currentTimeMillis();
        FakeMediaStore.add(Rows.make(root, "Documents/report2024.txt", now), 0);
        FakeMediaStore.add(Rows.make(root, "Music/song.mp3", now), 0);
        File reports = new File(root, "Download/reports");
        reports.mkdirs();
        // A folder named reports is registered too; although its name contains report, the first
        // search leaves it out.
        FakeMediaStore.add(reports, 0);
        File zip = new File(root, "Download/report.zip");
        // A real zip with one entry, inner.txt holding the text inside, used later to check
        // extraction.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner.txt"));
            out.write("inside".getBytes("UTF-8"));
        }
        FakeMediaStore.add(zip, 0);
        MainActivity main = ProgramDriver.startProgram();
        main.findViewById(R.id.btnSearch).performClick();
        SearchActivity search = ProgramDriver.open(ProgramDriver.nextStarted(main));
        EditText box = search.findViewById(R.id.etSearch);

        type(box, "REPORT");
        // Upper-case REPORT still matches report2024.txt and report.zip, so matching ignores case;
        // song.mp3 and the reports folder are not listed.
        idleUntil(() -> Rows.of(box.getRootView()).size() == 2);
        assertEquals(asList("report2024.txt", "report.zip"), Rows.of(box.getRootView()));

        type(box, "report2");
        idleUntil(() -> Rows.of(box.getRootView()).size() == 1);
        assertEquals(asList("report2024.txt"), Rows.of(box.getRootView()));
        // Tapping a file that is not an archive starts an ACTION_VIEW intent with the file's URI
        // and its MIME type, text/plain for a .txt file.
        Rows.tap(box.getRootView(), "report2024.txt");
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(root, "Documents/report2024.txt")), view.getData());
        assertEquals("text/plain", view.getType());

        // An empty query lists nothing.
        type(box, "");
        idleUntil(() -> Rows.of(box.getRootView()).isEmpty());
        assertTrue(Rows.of(box.getRootView()).isEmpty());

        // A zip found by search is unzipped into the folder named in the dialog, which then opens.
        type(box, ".zip");
        idleUntil(() -> Rows.of(box.getRootView()).size() == 1);
        // An archive opens a naming dialog, tagged df, instead of a viewer.
        Rows.tap(box.getRootView(), "report.zip");
        DialogFragment name = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("df");
        name.getDialog().findViewById(R.id.btnConfirm).performClick();
        Intent opened = ProgramDriver.nextStarted(search);
        assertEquals(FileViewActivity.class.getName(), opened.getComponent().getClassName());
        // The folder is the zip's name without .zip, beside it: Download/report.zip unzips into
        // Download/report.
        assertEquals(new File(root, "Download/report").getPath(), opened.getStringExtra("path"));
        assertEquals("inside", new String(java.nio.file.Files.readAllBytes(
                new File(root, "Download/report/inner.txt").toPath()), "UTF-8"));
        // The search screen closes itself once the folder is opened.
        assertTrue(search.isFinishing());
    }

    @Test
    public void aSearchStillScanningWhenTheNextOneStartsAddsNothingToIt() throws Exception {
        FakeMediaStore.install();
        File root = Environment.getExternalStorageDirectory();
        long now = System.currentTimeMillis();
        FakeMediaStore.add(Rows.make(root, "Documents/report2024.txt", now), 0);
        FakeMediaStore.add(Rows.make(root, "Download/repo.zip", now), 0);
        MainActivity main = ProgramDriver.startProgram();
        main.findViewById(R.id.btnSearch).performClick();
        SearchActivity search = ProgramDriver.open(ProgramDriver.nextStarted(main));
        EditText box = search.findViewById(R.id.etSearch);

        // Storage is slow to answer the search for "repo"; meanwhile "report" is typed and found.
        CountDownLatch slow = FakeMediaStore.holdQuery("%repo%");
        type(box, "repo");
        idleUntil(FakeMediaStore::queryHeld);
        type(box, "report");
        idleUntil(() -> Rows.of(box.getRootView()).size() == 1);
        assertEquals(asList("report2024.txt"), Rows.of(box.getRootView()));

        // Then the older search gets its answer: the list still shows the newer search's files.
        slow.countDown();
        // About a second of sleeping and idling gives the released query time to finish off the
        // main thread and post its result, which then runs.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // repo.zip matches repo but not report, so its absence shows the late result was not
        // applied.
        assertEquals(asList("report2024.txt"), Rows.of(box.getRootView()));
    }
}
