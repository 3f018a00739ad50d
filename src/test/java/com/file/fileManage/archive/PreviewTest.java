/*
 * Tests previewing a zip inside the app. PreviewFileActivity lists the archive's entries from a
 * temp folder next to it, opens an entry, deletes entries from the zip on disk and hands the
 * checked ones to UnCompressSettingActivity for extraction. A last test counts free previews
 * before the VIP screen. Every change is checked twice. listed reads what the screen's adapter
 * holds, and entries reopens the zip file with zip4j, so the screen and the archive must agree.
 */
package com.file.fileManage.archive;

import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.archive.ArchiveSteps.dialog;
import static com.file.fileManage.archive.ArchiveSteps.enterPassword;
import static com.file.fileManage.archive.ArchiveSteps.next;
import static com.file.fileManage.archive.ArchiveSteps.readDir;
import static com.file.fileManage.archive.ArchiveSteps.row;
import static com.file.fileManage.archive.ArchiveSteps.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.PhotoVIewActivity;
import com.file.fileManage.ui.PreviewFileActivity;
import com.file.fileManage.ui.UnCompressSettingActivity;
import com.file.fileManage.ui.VipActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /** Job 6: a zip with a password (a blank and a quote in it) is previewed, an entry opened, one deleted, the checked ones extracted. */
    @Test
    public void previewListsOpensDeletesAndExtractsTheChecked() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        File src = new File(root, "src");
        // From the assertions below, src then holds a.txt, b.bin and dir/c.txt, and the returned
        // map gives each name's content.
        Map<String, String> files = ArchiveSteps.makeFiles(src);
        // p.png is written after the map is made, so it is not in files. It is never extracted,
        // and the readDir check at the end leaves it out.
        ArchiveSteps.write(new File(src, "p.png"), new byte[]{1, 2, 3});
        File zip = new File(root, "z.zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        // ZIP_STANDARD is zip4j's traditional ZipCrypto encryption, and the password again has a
        // blank and a quote.
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile zipFile = new ZipFile(zip, "p w's".toCharArray())) {
            for (File f : src.listFiles()) {
                if (f.isDirectory()) {
                    // addFolder stores the folder's entries under its name, which gives the "dir/"
                    // and "dir/c.txt" entries checked below.
                    zipFile.addFolder(f, params);
                } else {
                    zipFile.addFile(f, params);
                }
            }
        }

        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        row(browser, "z.zip").performClick();
        dialog(browser).findViewById(R.id.tv_preview).performClick();
        // An encrypted zip asks for the password in the browser before the preview screen starts.
        enterPassword(browser, "p w's");
        PreviewFileActivity preview = next(browser, PreviewFileActivity.class).get();
        // Entries are shown from a temp folder named after the zip plus "_temp": root/z.zip gives
        // root/z_temp.
        assertEquals(root + "/z_temp", preview.currentPath);
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.bin", "dir", "p.png")), listed(preview));

        row(preview, "p.png").performClick();
        Intent photo = nextStarted(preview);
        // Opening an image entry starts the photo viewer with the entry.
        assertEquals(PhotoVIewActivity.class.getName(), photo.getComponent().getClassName());

        select(preview, "b.bin");
        preview.findViewById(R.id.btnFileDelete).performClick();
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "dir", "p.png")), listed(preview));
        // The delete reaches the archive itself. b.bin is gone from the zip's headers and not only
        // from the screen.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "dir/", "dir/c.txt", "p.png")), entries(zip));

        select(preview, "a.txt", "dir");
        preview.findViewById(R.id.btnUncompress).performClick();
        UnCompressSettingActivity setting = next(preview, UnCompressSettingActivity.class).get();
        setting.findViewById(R.id.btn_confirm).performClick();
        // The extraction asks for the password again, apart from the one typed for the preview.
        enterPassword(setting, "p w's");
        assertEquals(root + "/z", nextStarted(setting).getStringExtra("path"));
        files.remove("b.bin");
        // Only the checked a.txt and the dir folder were extracted, so the expected map is files
        // minus b.bin. p.png was never in it.
        assertEquals(files, readDir(new File(root, "z")));
        // The setting screen's result is fed back to the preview as the device would, and the
        // preview then finishes.
        shadowOf(preview).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), null);
        assertTrue(preview.isFinishing());
    }

    /**
     * Inside a folder of the previewed archive, a deleted and an extracted entry are the ones
     * there, not those of the same name at the top; the root-path button, then Back, closes.
     */
    @Test
    public void previewDeletesAndExtractsOnlyTheEntryInTheFolder() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        File src = new File(root, "src");
        // The same names sit at the top and inside dir, and each file's content is its own path.
        // An entry taken from the wrong level would show in the checks below.
        for (String name : new String[]{"c.txt", "d.txt", "dir/c.txt", "dir/d.txt"}) {
            ArchiveSteps.write(new File(src, name), ArchiveSteps.bytes(name));
        }
        File zip = new File(root, "z.zip");
        // No password is set, so no prompt comes up in this test.
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (File f : src.listFiles()) {
                if (f.isDirectory()) {
                    zipFile.addFolder(f);
                } else {
                    zipFile.addFile(f);
                }
            }
        }

        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        row(browser, "z.zip").performClick();
        dialog(browser).findViewById(R.id.tv_preview).performClick();
        PreviewFileActivity preview = next(browser, PreviewFileActivity.class).get();
        row(preview, "dir").performClick();
        assertEquals(new TreeSet<>(Arrays.asList("c.txt", "d.txt")), listed(preview));
        select(preview, "c.txt");
        preview.findViewById(R.id.btnFileDelete).performClick();
        // Only dir/c.txt is gone, and the top-level c.txt is still in the archive.
        assertEquals(new TreeSet<>(Arrays.asList("c.txt", "d.txt", "dir/", "dir/d.txt")), entries(zip));

        select(preview, "d.txt");
        preview.findViewById(R.id.btnUncompress).performClick();
        UnCompressSettingActivity setting = next(preview, UnCompressSettingActivity.class).get();
        setting.findViewById(R.id.btn_confirm).performClick();
        // The destination gets the open folder appended: root/z plus "/dir".
        assertEquals(root + "/z/dir", nextStarted(setting).getStringExtra("path"));
        // readDir's values are contents. The single value "dir/d.txt" therefore proves the inner
        // d.txt was extracted, not the top one.
        assertEquals(Collections.singletonList("dir/d.txt"), new ArrayList<>(readDir(new File(root, "z")).values()));

        preview.findViewById(R.id.btnRootPath).performClick();
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The root-path button leaves the folder, and a full Back press (down and up) then closes
        // the preview.
        assertTrue(preview.isFinishing());
    }

    /** Five previews are free for the unpaid user; the sixth opens the VIP screen. */
    @Test
    public void sixthPreviewOfUnpaidUserGoesToVip() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        // This puts a.txt at the storage root, which the zip below then holds as its only entry.
        ArchiveSteps.makeFiles(root);
        try (ZipFile zipFile = new ZipFile(new File(root, "y.zip"))) {
            zipFile.addFile(new File(root, "a.txt"));
        }
        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        // Five previews of the same zip must each open a PreviewFileActivity listing a.txt.
        for (int i = 0; i < 5; i++) {
            row(browser, "y.zip").performClick();
            dialog(browser).findViewById(R.id.tv_preview).performClick();
            PreviewFileActivity preview = next(browser, PreviewFileActivity.class).get();
            assertEquals(new TreeSet<>(Collections.singleton("a.txt")), listed(preview));
        }
        // The sixth preview must start VipActivity in place of the preview.
        row(browser, "y.zip").performClick();
        dialog(browser).findViewById(R.id.tv_preview).performClick();
        assertEquals(VipActivity.class.getName(), nextStarted(browser).getComponent().getClassName());
    }

    /**
     * Collects the file name of every item in the adapter's data, not only rows on screen. The
     * TreeSet makes the checks independent of list order.
     */
    private static TreeSet<String> listed(Activity activity) {
        TreeSet<String> names = new TreeSet<>();
        RecyclerView rv = activity.findViewById(R.id.rv);
        for (FileInfoSection section : ((FileAdapter) rv.getAdapter()).getData()) {
            names.add(section.t.getFileName());
        }
        return names;
    }

    /**
     * Names come as zip4j stores them, so folders keep a trailing slash, e.g. "dir/".
     */
    private static TreeSet<String> entries(File zip) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (FileHeader header : zipFile.getFileHeaders()) {
                names.add(header.getFileName());
            }
        }
        return names;
    }
}
