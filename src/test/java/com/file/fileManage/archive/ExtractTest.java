/*
 * Drives the app's extract flow end to end under Robolectric. Each test writes an archive into the
 * emulated external storage, opens it from the file browser and goes through
 * UnCompressSettingActivity. It then checks the extracted files and the "path" extra handed to the
 * next screen, and where it applies the history row or the redirect to VipActivity. The
 * ArchiveSteps and ProgramDriver helpers carry each step from one screen to the next, so the steps
 * within a test must run in the order written.
 */
package com.file.fileManage.archive;

import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static com.file.fileManage.archive.ArchiveSteps.bytes;
import static com.file.fileManage.archive.ArchiveSteps.dialog;
import static com.file.fileManage.archive.ArchiveSteps.enterPassword;
import static com.file.fileManage.archive.ArchiveSteps.fileMenu;
import static com.file.fileManage.archive.ArchiveSteps.next;
import static com.file.fileManage.archive.ArchiveSteps.readDir;
import static com.file.fileManage.archive.ArchiveSteps.row;
import static com.file.fileManage.archive.ArchiveSteps.select;
import static com.file.fileManage.archive.ArchiveSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.PastFileViewActivity;
import com.file.fileManage.ui.UnCompressSettingActivity;
import com.file.fileManage.ui.VipActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {

    /**
     * JUnit runs this after each test, also when the test fails, so every test ends with
     * LocalApiServer.stop having been called.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /** Job 5: the browser's extract action on a rar, into a folder picked with PastFileViewActivity; then VIP. */
    @Test
    public void rarFromTheBrowserIntoTheChosenFolderOnceThenVip() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        Map<String, String> files = ArchiveSteps.files();
        // The archive sits at the storage root. The expected default destination below is
        // therefore root/r: the archive's folder plus its name with ".rar" dropped.
        write(new File(root, "r.rar"), ArchiveSteps.rar4(files));
        File out = new File(root, "out");
        // The folder must exist before the picker opens, or row(past, "out") would find no row to
        // click.
        out.mkdir();
        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        select(browser, "r.rar");
        fileMenu(browser, R.id.btn_uncompress);
        ActivityController<UnCompressSettingActivity> ctl = next(browser, UnCompressSettingActivity.class);
        UnCompressSettingActivity setting = ctl.get();
        TextView destination = setting.findViewById(R.id.et_des_path);
        assertEquals(root + "/r", destination.getText().toString());

        setting.findViewById(R.id.btn_choose).performClick();
        // The setting screen is paused and stopped while the picker covers it, as a device would
        // do.
        ctl.pause().stop();
        PastFileViewActivity past = next(setting, PastFileViewActivity.class).get();
        row(past, "out").performClick();
        past.findViewById(R.id.btnPaste).performClick();
        // The setting screen comes back to the front after the picker. Its destination field must
        // now show the picked folder, not the default.
        ctl.restart().resume();
        assertEquals(out.getPath(), destination.getText().toString());

        setting.findViewById(R.id.btn_confirm).performClick();
        assertEquals(out.getPath(), nextStarted(setting).getStringExtra("path"));
        assertEquals(files, readDir(out));
        // Exactly one "uncompress" history row must exist for the folder, so a duplicate insert
        // would fail here with a count of 2.
        assertEquals(1, LitePal.where("type = ? and filePath = ?", "uncompress", out.getPath()).find(HistoryFileBean.class).size());

        // The same setting screen is started again from its own intent as a second extraction. For
        // this user the confirm must now lead to VipActivity and not extract.
        UnCompressSettingActivity again = open(setting.getIntent());
        again.findViewById(R.id.btn_confirm).performClick();
        assertEquals(VipActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // Neither run wrote to the default root/r. The first went to out, and the second was
        // turned away.
        assertFalse(new File(root, "r").exists());
    }

    /** A 7z with a password (a blank and a quote in it) in two volumes, tapped in the browser: a wrong password asks again, the right one extracts. */
    @Test
    public void sevenZipVolumesAskForThePasswordUntilItIsRight() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        Map<String, String> files = ArchiveSteps.files();
        File whole = new File(root, "whole.tmp");
        // The password holds a blank and an apostrophe, so any quoting or splitting of it on the
        // way to the extractor would show up here.
        try (SevenZOutputFile out = new SevenZOutputFile(whole, "it's right".toCharArray())) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(f.getKey());
                out.putArchiveEntry(entry);
                out.write(bytes(f.getValue()));
                out.closeArchiveEntry();
            }
        }
        byte[] data = Files.readAllBytes(whole.toPath());
        // The single-file archive is removed so the browser lists only the two volumes.
        whole.delete();
        // The split at 2048 bytes needs an archive longer than that. For a shorter one, copyOf
        // would pad with zeros and copyOfRange would throw, since its start would pass its end.
        write(new File(root, "v.7z.001"), Arrays.copyOf(data, 2048));
        write(new File(root, "v.7z.002"), Arrays.copyOfRange(data, 2048, data.length));

        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        // The last volume is tapped, not the first, so the app must find the set from any member.
        row(browser, "v.7z.002").performClick();
        dialog(browser).findViewById(R.id.tv_uncompress).performClick();
        UnCompressSettingActivity setting = next(browser, UnCompressSettingActivity.class).get();
        setting.findViewById(R.id.btn_confirm).performClick();
        enterPassword(setting, "wrong");
        // Fetching the dialog again checks that the password prompt is back after the wrong try.
        dialog(setting);
        assertEquals("解压失败", ShadowToast.getTextOfLatestToast());
        enterPassword(setting, "it's right");
        // From "v.7z.002" both the volume number and ".7z" are dropped, so the destination is
        // root/v.
        File out = new File(root, "v");
        assertEquals(out.getPath(), nextStarted(setting).getStringExtra("path"));
        assertEquals(files, readDir(out));
        assertTrue(setting.isFinishing());
    }

    /** A later volume of a rar set numbered with two digits, tapped in the browser: extraction starts from part01. */
    @Test
    public void rarVolumeWithTwoDigitNumbersExtractsFromTheFirst() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        Map<String, String> files = ArchiveSteps.files();
        write(new File(root, "v.part01.rar"), ArchiveSteps.rar4(files));
        // The second file is plain text and no real volume. Extraction can only match files if it
        // starts from part01, which alone holds every entry.
        write(new File(root, "v.part02.rar"), bytes("second volume"));

        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        row(browser, "v.part02.rar").performClick();
        dialog(browser).findViewById(R.id.tv_uncompress).performClick();
        UnCompressSettingActivity setting = next(browser, UnCompressSettingActivity.class).get();
        setting.findViewById(R.id.btn_confirm).performClick();
        File out = new File(root, "v");
        assertEquals(out.getPath(), nextStarted(setting).getStringExtra("path"));
        assertEquals(files, readDir(out));
    }
}
