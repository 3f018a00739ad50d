/*
 * Checks what the program does when another app hands it a file through an ACTION_VIEW intent,
 * either at cold start or while MainActivity is already running. A running program receives the
 * intent through onNewIntent, which offered calls by reflection, and answers with a choice dialog.
 * The tests tap a choice and check the intent it starts, or check that nothing happens for a file
 * that can't be found. A second test covers split archives, where the handed-in volume decides
 * both the extraction source and the destination folder.
 */
package com.file.fileManage.open;

import static com.file.fileManage.ProgramDriver.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.FakeMediaStore;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.lists.Rows;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.CompressSettingActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.PdfActivity;
import com.file.fileManage.ui.PreviewFileActivity;
import com.file.fileManage.ui.UnCompressSettingActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HandedInTest {

    /**
     * Runs after each test, pass or fail, so each test ends with LocalApiServer stopped.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /**
     * Builds the intent another app would send, carrying both a data URI and a MIME type.
     */
    private static Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    /** The running program (a single task) is handed the intent; the open/compress dialog it offers. */
    private static Dialog offered(MainActivity main, Intent intent) {
        // onNewIntent is protected, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, intent));
        // The dialog is shown by work posted to the main looper, so idling has to come before
        // reading it.
        shadowOf(Looper.getMainLooper()).idle();
        // When an intent shows nothing, this is still the earlier dialog, and the last checks of
        // the first test rely on that.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFileHandedInIsPreviewedOrOfferedToOpenOrCompress() throws Exception {
        FakeMediaStore.install();
        File root = Environment.getExternalStorageDirectory();
        File box = OpenByTypeTest.zip(new File(root, "box.zip"));
        FakeMediaStore.add(box, 0);
        File pdf = Rows.make(root, "doc.pdf", System.currentTimeMillis());
        File txt = Rows.make(root, "note.txt", System.currentTimeMillis());

        // Another app opens the zip through the media store: the archive's choices, without "other".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cold start carries a media store content URI, which the program must resolve to the
        // zip's own path, as the preview extra shows.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class,
                view(Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "1"), "application/zip"))
                .setup().get();
        // For an archive the choices come as a DialogFragment tagged df, not as the plain latest
        // dialog used further down.
        android.support.v4.app.DialogFragment choices = (android.support.v4.app.DialogFragment)
                cold.getSupportFragmentManager().findFragmentByTag("df");
        assertEquals(View.GONE, choices.getDialog().findViewById(R.id.tv_other).getVisibility());
        choices.getDialog().findViewById(R.id.tv_preview).performClick();
        Intent preview = nextStarted(cold);
        assertEquals(PreviewFileActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(box.getPath(), preview.getStringExtra("srcFilePath"));

        // While the program runs, a pdf opens in the viewer and a txt can be compressed.
        MainActivity main = ProgramDriver.startProgram();
        Dialog dialog = offered(main, view(Uri.fromFile(pdf), "application/pdf"));
        assertEquals("打开文件", ((TextView) dialog.findViewById(R.id.tv_first)).getText().toString());
        // A pdf's first choice opens it, and no third choice is offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_third).getVisibility());
        dialog.findViewById(R.id.tv_first).performClick();
        Intent viewer = nextStarted(main);
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf.getPath(), viewer.getStringExtra("path"));

        // For a txt, tv_second is the compress choice.
        offered(main, view(Uri.fromFile(txt), "text/plain")).findViewById(R.id.tv_second).performClick();
        Intent compress = nextStarted(main);
        assertEquals(CompressSettingActivity.class.getName(), compress.getComponent().getClassName());
        // The file to compress is passed in a one-element path array.
        assertArrayEquals(new String[]{txt.getPath()}, compress.getStringArrayExtra("scrPaths"));
        // The default archive goes beside the source: note.txt with its extension replaced gives
        // note.rar.
        assertEquals(new File(root, "note.rar").getPath(), compress.getStringExtra("destpath"));

        // A missing file, or a URI with no path behind it, is ignored.
        Dialog last = ShadowDialog.getLatestDialog();
        // Neither intent shows a new dialog, so the latest dialog is still the one that offered
        // the txt.
        assertEquals(last, offered(main, view(Uri.fromFile(new File(root, "gone.txt")), "text/plain")));
        assertEquals(last, offered(main, view(Uri.parse("content://nobody/file/7"), "text/plain")));
        // Neither ignored intent started any screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A later volume handed in: extraction is offered from the set's first volume, into a folder named by the set. */
    @Test
    public void aVolumeHandedInIsExtractedFromTheFirst() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File parts = new File(root, "parts");
        // The cases below only need these volume files to exist.
        for (String name : new String[]{"a.zip", "a.z01", "v.part1.rar", "v.part2.rar"}) {
            Rows.make(parts, name, System.currentTimeMillis());
        }
        MainActivity main = ProgramDriver.startProgram();
        // Each row holds the handed-in name, the expected srcfile name and the expected output
        // folder. a.z01 stays the source for the zip set, while v.part2.rar leads back to
        // v.part1.rar, and the folders are the sets' base names, a and v.
        String[][] cases = {{"a.z01", "a.z01", "a"}, {"v.part2.rar", "v.part1.rar", "v"}};
        for (String[] c : cases) {
            offered(main, view(Uri.fromFile(new File(parts, c[0])), "application/octet-stream"));
            android.support.v4.app.DialogFragment choices = (android.support.v4.app.DialogFragment)
                    main.getSupportFragmentManager().findFragmentByTag("df");
            // tv_uncompress is the extract choice in the archive dialog.
            choices.getDialog().findViewById(R.id.tv_uncompress).performClick();
            // Queued main-looper work is run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent extract = nextStarted(main);
            assertEquals(UnCompressSettingActivity.class.getName(), extract.getComponent().getClassName());
            assertEquals(new File(parts, c[1]).getPath(), extract.getStringExtra("srcfile"));
            assertEquals(new File(parts, c[2]).getPath(), extract.getStringExtra("unrarPath"));
        }
    }
}
