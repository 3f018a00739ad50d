/*
 * Drives the compression screens end to end the way a user would, starting each test from a fresh
 * program launch, and checks the archives that appear on disk. Test files are written to external
 * storage with ArchiveSteps. Rows are picked in the browser, and the screens are chained through
 * the intents they start: ArchiveSteps.next rebuilds each one from a parceled copy, and
 * ActivityController pause/stop/restart/resume mimics the setting screen leaving and regaining the
 * foreground. Results are read back with zip4j or Commons Compress and compared to the written
 * map. The database (history rows, VIP state) and the static CompressSettingActivity.srcFiles list
 * are also checked.
 */
package com.file.fileManage.archive;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static com.file.fileManage.archive.ArchiveSteps.enterPassword;
import static com.file.fileManage.archive.ArchiveSteps.fileMenu;
import static com.file.fileManage.archive.ArchiveSteps.next;
import static com.file.fileManage.archive.ArchiveSteps.row;
import static com.file.fileManage.archive.ArchiveSteps.select;
import static com.file.fileManage.archive.ArchiveSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.dao.UnVipBean;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.AddCompressFileActivity;
import com.file.fileManage.ui.CompressSettingActivity;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.PastFileViewActivity;
import com.file.fileManage.ui.VipActivity;
import com.file.fileManage.ui.WaitCompressActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    /**
     * Runs even when a test fails, so the next startProgram can start the server on the same PORT
     * again.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /** Job 4: the browser's selection into a zip with a password (a blank and a quote in it); the unpaid user's second try goes to VIP. */
    @Test
    public void selectionCompressesIntoZipWithPasswordOnceThenVip() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        // The returned map, keyed by relative path, is the exact content every archive must hold.
        Map<String, String> files = ArchiveSteps.makeFiles(Environment.getExternalStorageDirectory());
        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        // Selecting the folder "dir" brings its file in too, under the entry name dir/c.txt.
        select(browser, "a.txt", "b.bin", "dir");
        fileMenu(browser, R.id.btn_compress);
        // Kept so the setting screen can be opened a second time from the same intent for the VIP
        // check.
        Intent toSetting = nextStarted(browser);
        CompressSettingActivity setting = open(toSetting);
        TextView name = setting.findViewById(R.id.et_src_name);
        // The default name comes from the first selected file: a.txt gives a.zip.
        assertEquals("a.zip", name.getText().toString());

        // With an empty name the confirm stops at the format toast and nothing is written; the
        // name is put back before going on.
        name.setText("");
        setting.findViewById(R.id.btn_confirm).performClick();
        assertEquals("不支持的压缩格式", ShadowToast.getTextOfLatestToast());
        name.setText("a.zip");

        setting.findViewById(R.id.btn_set_psd).performClick();
        // The blank and the apostrophe check that the password reaches the archiver unchanged.
        enterPassword(setting, "my s3cret's");
        setting.findViewById(R.id.btn_confirm).performClick();
        Intent shown = nextStarted(setting);
        File zip = new File(FileUtil.getCompressDirectory(), "a.zip");
        // The screen started next gets the zip's folder, FileUtil.getCompressDirectory(), as its
        // "path" extra.
        assertEquals(zip.getParent(), shown.getStringExtra("path"));
        // zip4j throws ZipException when reading encrypted entries with no password or a wrong
        // one, so these prove the entries are encrypted.
        assertThrows(ZipException.class, () -> readZip(zip, null));
        assertThrows(ZipException.class, () -> readZip(zip, "wrong"));
        // readZip skips directory entries, so the three file paths match files() exactly.
        assertEquals(files, readZip(zip, "my s3cret's"));
        // Exactly one compress history row for this path: a second row would fail the count.
        assertEquals(1, LitePal.where("type = ? and filePath = ?", "compress", zip.getPath()).find(HistoryFileBean.class).size());
        // The first free compression is recorded on the UnVipBean of the ZIP feature's user ID.
        assertTrue(LitePal.where("userID = ?", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class).get(0).isHasCompress());

        // Deleted so that the check at the end shows the second confirm wrote nothing.
        zip.delete();
        CompressSettingActivity again = open(toSetting);
        again.findViewById(R.id.btn_confirm).performClick();
        // Same intent and same settings, but the unpaid user is now sent to VipActivity instead of
        // compressing.
        assertEquals(VipActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertFalse(zip.exists());
    }

    /**
     * Files added through the wait list (WaitCompressActivity → AddCompressFileActivity), 7z, 1 KB
     * volumes, a destination picked with PastFileViewActivity: parts .001, .002 … hold the files.
     */
    @Test
    public void waitListInto7zVolumesInTheChosenFolder() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        Map<String, String> files = ArchiveSteps.makeFiles(root);
        // The destination folder, picked later through PastFileViewActivity.
        File out = new File(root, "out");
        out.mkdir();
        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        select(browser, "a.txt", "b.bin");
        fileMenu(browser, R.id.btn_compress);
        ActivityController<CompressSettingActivity> settingCtl = next(browser, CompressSettingActivity.class);
        CompressSettingActivity setting = settingCtl.get();

        setting.findViewById(R.id.btn_scan).performClick();
        // Pausing and stopping the setting screen mirrors it going to the background behind the
        // wait list. Restart/resume later brings it back so it shows what changed.
        settingCtl.pause().stop();
        WaitCompressActivity wait = next(setting, WaitCompressActivity.class).get();
        wait.findViewById(R.id.iv_add).performClick();
        Intent toAdd = nextStarted(wait);
        AddCompressFileActivity add = open(toAdd);
        select(add, "dir");
        add.findViewById(R.id.btnConfirm).performClick();
        assertTrue(add.isFinishing());
        // Robolectric does not deliver activity results by itself. This hands the add screen's
        // code and intent to the wait list's onActivityResult.
        shadowOf(wait).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // row() throws when no row shows the name, so this checks that the added folder's file is
        // listed.
        row(wait, "c.txt");
        // The static source list now holds a.txt, b.bin and dir: 3 entries, one per top-level
        // pick.
        assertEquals(3, CompressSettingActivity.srcFiles.size());
        wait.finish();
        settingCtl.restart().resume();

        ((RadioButton) setting.findViewById(R.id.rb2)).setChecked(true);
        // Choosing 7z swaps the name's extension: a.zip becomes a.7z.
        assertEquals("a.7z", ((TextView) setting.findViewById(R.id.et_src_name)).getText().toString());
        setting.findViewById(R.id.tv_volume_size).performClick();
        // Second entry of the size list, then (below) of the unit list; together they give the 1
        // KB volume size checked on the parts.
        pickFromPopup(1);
        setting.findViewById(R.id.tv_volume_unit).performClick();
        pickFromPopup(1);

        setting.findViewById(R.id.btn_choose).performClick();
        settingCtl.pause().stop();
        PastFileViewActivity past = next(setting, PastFileViewActivity.class).get();
        // Tapping the folder enters it; paste then takes the current folder as the destination.
        row(past, "out").performClick();
        past.findViewById(R.id.btnPaste).performClick();
        assertTrue(past.isFinishing());
        settingCtl.restart().resume();
        assertEquals(out.getPath(), ((TextView) setting.findViewById(R.id.et_des_path)).getText().toString());

        setting.findViewById(R.id.btn_confirm).performClick();
        assertEquals(FileViewActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
        List<File> parts = new ArrayList<>();
        // %03d zero-pads the index, so 1 becomes a.7z.001. The loop stops at the first missing
        // number.
        for (int i = 1; new File(out, String.format("a.7z.%03d", i)).exists(); i++) {
            parts.add(new File(out, String.format("a.7z.%03d", i)));
        }
        // b.bin alone is 3000 incompressible bytes, which is more than two 1024-byte volumes, so
        // at least three parts must exist.
        assertTrue(parts.size() > 2);
        // Every part except the last is full, so the first is exactly 1024 bytes.
        assertEquals(1024, parts.get(0).length());
        assertEquals(files, read7z(parts));
        // One history row per volume file.
        assertEquals(parts.size(), LitePal.where("type = ?", "compress").find(HistoryFileBean.class).size());
    }

    /**
     * The wait list of a file and a folder: deleting the file's row and a row inside the folder
     * keeps the folder. A second folder of the same name is added; the rar try fails, and the zip
     * retry packs both folders.
     */
    @Test
    public void waitListKeepsWhatIsNotDeletedAndARetryPacksSameNamedFolders() throws Exception {
        MainActivity main = ProgramDriver.startProgram();
        File root = Environment.getExternalStorageDirectory();
        Map<String, String> files = ArchiveSteps.makeFiles(root);
        // A second folder also named dir, inside another folder, so it clashes by name with
        // root/dir.
        ArchiveSteps.write(new File(root, "other/dir/d.txt"), ArchiveSteps.bytes("other d\n"));
        FileViewActivity browser = ArchiveSteps.openBrowser(main);
        select(browser, "a.txt", "dir");
        fileMenu(browser, R.id.btn_compress);
        ActivityController<CompressSettingActivity> settingCtl = next(browser, CompressSettingActivity.class);
        CompressSettingActivity setting = settingCtl.get();

        setting.findViewById(R.id.btn_scan).performClick();
        settingCtl.pause().stop();
        WaitCompressActivity wait = next(setting, WaitCompressActivity.class).get();
        // a.txt is a top-level source, but c.txt is a row inside the dir folder.
        select(wait, "a.txt", "c.txt");
        wait.findViewById(R.id.btnConfirm).performClick();
        // The wait list stays open after the delete. Only a.txt left the sources: removing a row
        // inside a folder keeps that folder as a source.
        assertFalse(wait.isFinishing());
        assertEquals(Collections.singletonList(root + "/dir"), CompressSettingActivity.srcFiles);
        row(wait, "c.txt");

        wait.findViewById(R.id.iv_add).performClick();
        Intent toAdd = nextStarted(wait);
        AddCompressFileActivity add = open(toAdd);
        // Tapping "other" opens it, so the dir selected next is other/dir.
        row(add, "other").performClick();
        select(add, "dir");
        add.findViewById(R.id.btnConfirm).performClick();
        shadowOf(wait).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        wait.finish();
        settingCtl.restart().resume();

        ((RadioButton) setting.findViewById(R.id.rb1)).setChecked(true);
        setting.findViewById(R.id.btn_confirm).performClick();
        // The rar attempt ends in the background, so the main looper is run until its failure
        // toast appears.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("压缩失败", ShadowToast.getTextOfLatestToast());
        ((RadioButton) setting.findViewById(R.id.rb3)).setChecked(true);
        setting.findViewById(R.id.btn_confirm).performClick();
        Intent shown = nextStarted(setting);
        assertEquals(FileViewActivity.class.getName(), shown.getComponent().getClassName());
        Map<String, String> packed = readZip(new File(shown.getStringExtra("path"), "a.zip"), null);
        // root/dir keeps its own name inside the zip.
        assertEquals(files.get("dir/c.txt"), packed.remove("dir/c.txt"));
        assertEquals(1, packed.size());
        // The clashing other/dir is stored under a name starting with dir_new_, so both folders
        // fit in one archive.
        assertTrue(packed.keySet().iterator().next().matches("dir_new_.*/d\\.txt"));
        assertEquals("other d\n", packed.values().iterator().next());
        // Packing left the source file in place.
        assertTrue(new File(root, "other/dir/d.txt").exists());
    }

    private static void pickFromPopup(int position) {
        // The latest popup's content view is the list of choices. performItemClick with a null
        // view and id equal to position runs its item listener.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, position);
    }

    private static Map<String, String> readZip(File zip, String password) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        // A null password opens the zip without one; reading an encrypted entry then throws
        // ZipException.
        try (ZipFile zipFile = new ZipFile(zip, password == null ? null : password.toCharArray())) {
            for (FileHeader header : zipFile.getFileHeaders()) {
                if (!header.isDirectory()) {
                    // ISO-8859-1 decoding keeps one char per byte, so binary content compares
                    // equal to files().
                    entries.put(header.getFileName(), text(zipFile.getInputStream(header)));
                }
            }
        }
        return entries;
    }

    private static Map<String, String> read7z(List<File> parts) throws Exception {
        // The parts are joined in order into one file in the same folder. Files.copy throws if
        // whole.7z already exists, so this runs once per folder.
        File whole = new File(parts.get(0).getParent(), "whole.7z");
        List<FileInputStream> ins = new ArrayList<>();
        for (File part : parts) {
            ins.add(new FileInputStream(part));
        }
        Files.copy(new SequenceInputStream(Collections.enumeration(ins)), whole.toPath());
        Map<String, String> entries = new TreeMap<>();
        // The joined file is read as one ordinary 7z archive; directory entries are skipped as in
        // readZip.
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(whole).get()) {
            for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), text(sevenZ.getInputStream(entry)));
                }
            }
        }
        return entries;
    }
}
