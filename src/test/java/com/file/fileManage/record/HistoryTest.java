/*
 * Runs the app under Robolectric to check the compress and extract history lists. It writes a text
 * file to external storage, zips it with the compress screen's confirm button, and extracts that
 * zip into an "out" folder. It then opens both history lists from the record tab and checks the
 * paths they show. The listed helper reads the adapter's rows directly and drops date headers, so
 * each assertion compares only file paths. The test also clears the extract history, which must
 * leave the compress history alone, and moves every stored visit back eight days so that nothing
 * is listed.
 */
package com.file.fileManage.record;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.CompressSettingActivity;
import com.file.fileManage.ui.HistoryActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.UnCompressSettingActivity;
import com.file.fileManage.weight.ChooseDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.litepal.crud.TableHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Runs after every test, pass or fail, so a server left running by one test does not carry
     * into the next.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    @Test
    public void compressAndExtractAreListedAndCleared() throws Exception {
        // The MainActivity returned here is reused for every later history screen, so each one is
        // opened from the same main screen.
        MainActivity main = ProgramDriver.startProgram();
        File sd = Environment.getExternalStorageDirectory();
        File src = new File(sd, "note.txt");
        Files.write(src.toPath(), "history".getBytes());

        // The one source path goes in as a String array under "scrPaths", the key the compress
        // screen is started with.
        CompressSettingActivity compress = Robolectric.buildActivity(CompressSettingActivity.class,
                new Intent().putExtra("scrPaths", new String[]{src.getPath()})).setup().get();
        compress.findViewById(R.id.btn_confirm).performClick();
        // Compression ends with the screen finishing, so the zip is checked only after isFinishing
        // turns true.
        idleUntil(compress::isFinishing);
        // The archive is named after the source file with a .zip ending and lands in the "我的压缩包"
        // folder under external storage.
        File zip = new File(sd, "我的压缩包/note.zip");
        assertTrue(zip.isFile());

        File out = new File(sd, "out");
        out.mkdirs();
        UnCompressSettingActivity extract = Robolectric.buildActivity(UnCompressSettingActivity.class, new Intent()
                .putExtra("srcfile", zip.getPath()).putExtra("unrarPath", out.getPath())).setup().get();
        // As with compression, the result is looked for only once the screen has finished.
        extract.findViewById(R.id.btn_confirm).performClick();
        idleUntil(extract::isFinishing);
        assertTrue(new File(out, "note.txt").isFile());

        ((RadioButton) main.findViewById(R.id.rb2)).setChecked(true);
        // rb2 is the record tab (StartTest maps it to RecordFragment); idling the main looper lets
        // the tab switch settle before its entries are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        HistoryActivity compressed = openHistory(main, R.id.ll_compress);
        // The compress history holds one entry, the zip's full path.
        assertEquals(List.of(zip.getPath()), listed(compressed));
        // A tap on the date header opens nothing; a tap on the archive offers to preview or extract it.
        RecyclerView rv = compressed.findViewById(R.id.rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header tap added no fragment, so the first fragment can only come from the archive
        // tap.
        assertTrue(compressed.getSupportFragmentManager().getFragments().get(0) instanceof ChooseDialog);
        HistoryActivity extracted = openHistory(main, R.id.ll_uncompress);
        // The extract history lists the output folder, not the file extracted into it.
        assertEquals(List.of(out.getPath()), listed(extracted));

        extracted.findViewById(R.id.tv_delete).performClick();
        assertEquals(List.of(), listed(extracted));
        // A newly opened screen is also empty, so the delete changed the stored history and not
        // just the adapter on screen.
        assertEquals(List.of(), listed(openHistory(main, R.id.ll_uncompress)));
        // Deleting the extract history leaves the compress entry in place.
        assertEquals(List.of(zip.getPath()), listed(openHistory(main, R.id.ll_compress)));
        // Only the last week is listed.
        LitePal.getDatabase().execSQL("update " + TableHelper.table(HistoryFileBean.class) + " set visitTime = ?",
                new Object[]{System.currentTimeMillis() - 8L * 24 * 3600 * 1000});
        // Every row's visitTime now lies 8 × 24 × 3600 × 1000 = 691,200,000 ms back, older than a
        // week, so even the compress entry is gone.
        assertEquals(List.of(), listed(openHistory(main, R.id.ll_compress)));
    }

    /**
     * Each call clicks the entry again and opens the screen from the intent that click started.
     */
    private static HistoryActivity openHistory(MainActivity main, int entry) {
        main.findViewById(entry).performClick();
        return open(nextStarted(main));
    }

    /** The files the history list shows, its date headers left out. */
    private static List<String> listed(Activity history) {
        RecyclerView rv = history.findViewById(R.id.rv);
        List<String> paths = new ArrayList<>();
        // getData holds only data rows, so an empty history gives an empty list even while an
        // empty view fills the screen.
        for (Object row : ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData()) {
            FileInfoSection section = (FileInfoSection) row;
            if (!section.isHeader) paths.add(section.t.getFilePath());
        }
        return paths;
    }
}
