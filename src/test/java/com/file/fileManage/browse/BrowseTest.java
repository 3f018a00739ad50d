/*
 * Robolectric tests of the file browser. They cover listing, sorting, the path bar, copy and cut
 * through the paste screen, delete, rename, new folder, details, share, and "go to" from a
 * category list. The test itself starts each new screen from the intent the previous one launched,
 * through open. open records every controller in opened, and the @After method destroys those
 * still alive. The small helpers wrap each click so it asserts the view is visible and then drains
 * the main looper. A step's result is on screen by the next line.
 */
package com.file.fileManage.browse;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.PathBean;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.MusicActivity;
import com.file.fileManage.ui.PastFileViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The emulated external storage root. The tests write their files straight into it.
     */
    private final File sd = Environment.getExternalStorageDirectory();
    private final File work = new File(sd, "work");
    /**
     * Every controller built by open, in start order. open reads it to destroy finished screens,
     * and stop reads it to close the rest.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void stop() {
        LocalApiServer.stop();
        // EventBus outlives the test: screens left open would take the next test's events.
        for (ActivityController<?> c : opened) {
            // Screens already destroyed are skipped, since a second destroy on a controller is not
            // wanted.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /**
     * Writes size bytes whose first byte is the name's first character, so size must be at least
     * 1. The time is in milliseconds, so 1000_000L is 1000 seconds after the epoch. Sizes and
     * times are set to give each sort below its own order.
     */
    private static File make(File dir, String name, int size, long time) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        bytes[0] = (byte) name.charAt(0);
        Files.write(f.toPath(), bytes);
        f.setLastModified(time);
        return f;
    }

    /** Starts the sent intent; screens that finished meanwhile are destroyed, as the device would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        for (ActivityController<?> c : opened) {
            // Finished screens are destroyed before the next starts, as a device would, so their
            // listeners are gone.
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // The intent must name its component explicitly, since the class to build is read from it.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv);
    }

    /** Names of the rows the list shows ("" for a section header). */
    private static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        for (Object s : ((BaseQuickAdapter<?, ?>) list(a).getAdapter()).getData()) {
            out.add(((FileInfoSection) s).isHeader ? "" : ((FileInfoSection) s).t.getFileName());
        }
        return out;
    }

    private static View row(Activity a, String name) {
        RecyclerView rv = list(a);
        // The name must be listed. i is its adapter position, because names keeps headers in
        // place.
        int i = names(a).indexOf(name);
        rv.scrollToPosition(i);
        // RecyclerView binds only rows near the screen. After the scroll, the test waits until the
        // row at i has a bound view holder.
        idleUntil(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** A click on a view the user can see. */
    private static void click(View v) {
        // isShown needs the view and all its parents visible, so a click on a hidden button fails
        // here.
        assertTrue(v.isShown());
        v.performClick();
        idle();
    }

    private static void tap(Activity a, String name) {
        click(row(a, name));
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Edit mode from the title bar, then the named row selected. */
    private static void select(Activity a, String name) {
        click(a, R.id.imgTitleMenuLeft);
        tap(a, name);
    }

    private static View dialog(Activity a) {
        // Each dialog the screens show here is found under the fragment tag "df", whether a
        // confirm, name input or details dialog.
        return ((DialogFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("df")).getView();
    }

    private static void popup(int id) {
        // The latest popup window opened anywhere in the application, e.g. the "more" menu.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
    }

    private static void input(Activity a, String text) {
        View d = dialog(a);
        ((EditText) d.findViewById(R.id.etFileName)).setText(text);
        click(d.findViewById(R.id.btnConfirm));
    }

    /** The selection pasted into the named folder (picked from the root) of the paste screen. */
    private FileViewActivity paste(Activity from, int button, String folder) throws Exception {
        click(from, button);
        PastFileViewActivity past = open(nextStarted(from));
        tap(past, folder);
        click(past, R.id.btnPaste);
        idleUntil(past::isFinishing);
        // The paste screen launches a fresh browser on the target folder, and callers must use the
        // returned screen in place of their old one.
        return open(nextStarted(past));
    }

    private static void assertBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void browseSortCopyCutDeleteRenameAndDetails() throws Exception {
        List<String> root = new ArrayList<>();
        // Twenty two-digit folders make the root list long enough to scroll, and they sort the
        // same by text as by number.
        for (int i = 10; i < 30; i++) {
            new File(sd, "d" + i).mkdirs();
            root.add("d" + i);
        }
        root.add("dst");
        // Name order at the root: d10 to d29, then dst, then work.
        root.add("work");
        File dst = new File(sd, "dst");
        dst.mkdirs();
        make(work, "b.txt", 300, 3000_000L);
        File a = make(work, "a.txt", 100, 1000_000L);
        make(work, "c.txt", 200, 2000_000L);
        // The hidden file is never among the expected names, so it must not be listed.
        make(work, ".hidden", 1, 1000_000L);
        make(work, "sub/inner.txt", 5, 1000_000L);

        MainActivity main = ProgramDriver.startProgram();
        click(main, R.id.btnPhoneMemory);
        FileViewActivity fv = open(nextStarted(main));
        assertEquals(root, names(fv));
        View workRow = row(fv, "work");
        // The first visible position once work is scrolled into view is kept to check that Back
        // restores it.
        int rootPos = ((LinearLayoutManager) list(fv).getLayoutManager()).findFirstVisibleItemPosition();
        click(workRow);
        assertEquals(List.of("sub", "a.txt", "b.txt", "c.txt"), names(fv));
        click(fv, R.id.imgTitleMenuMiddle);
        click(fv.findViewById(R.id.sortView).findViewById(R.id.tvFileSize));
        // By size ascending: a.txt at 100, c.txt at 200, b.txt at 300. The folder stays first.
        assertEquals(List.of("sub", "a.txt", "c.txt", "b.txt"), names(fv));
        click(fv, R.id.imgTitleMenuMiddle);
        click(fv.findViewById(R.id.sortView).findViewById(R.id.tvModifyDate));
        // By date newest first: b.txt at 3000 s, c.txt at 2000 s, a.txt at 1000 s.
        assertEquals(List.of("sub", "b.txt", "c.txt", "a.txt"), names(fv));

        tap(fv, "sub");
        assertEquals(List.of("inner.txt"), names(fv));
        List<String> bar = new ArrayList<>();
        for (PathBean p : fv.pathAdapter.getData()) bar.add(p.getPathName());
        // The path bar holds one entry per level opened from work, and its first entry leads back
        // to work with the date order kept.
        assertEquals(List.of(work.getPath(), work.getPath() + "/sub"), bar);
        click(((RecyclerView) fv.findViewById(R.id.pathRv)).getChildAt(0));
        assertEquals(List.of("sub", "b.txt", "c.txt", "a.txt"), names(fv));
        click(fv, R.id.imgTitleMenuMiddle);
        // The sort goes back to name, so the later lists come in name order.
        click(fv.findViewById(R.id.sortView).findViewById(R.id.tvFileName));
        back(fv);
        assertEquals(root, names(fv));
        assertTrue(rootPos > 0);
        // Back returns to the root list at the same scroll position as before work was opened.
        assertEquals(rootPos, ((LinearLayoutManager) list(fv).getLayoutManager()).findFirstVisibleItemPosition());

        tap(fv, "work");
        select(fv, "a.txt");
        fv = paste(fv, R.id.btnCopy, "dst");
        assertBytes(a, new File(dst, "a.txt"));
        // The returned browser shows dst, which holds only the copy.
        assertEquals(List.of("a.txt"), names(fv));

        click(fv, R.id.btnRootPath);
        tap(fv, "work");
        select(fv, "b.txt");
        fv = paste(fv, R.id.btnMove, "dst");
        assertEquals(300, new File(dst, "b.txt").length());
        assertFalse(new File(work, "b.txt").exists());
        // dst now holds both files in name order, and b.txt with its 300 bytes has left work.
        assertEquals(List.of("a.txt", "b.txt"), names(fv));

        click(fv, R.id.btnRootPath);
        tap(fv, "work");
        // A cut of a folder into its own subfolder fails and the folder keeps what it holds.
        select(fv, "sub");
        click(fv, R.id.btnMove);
        PastFileViewActivity past = open(nextStarted(fv));
        tap(past, "work");
        tap(past, "sub");
        click(past, R.id.btnPaste);
        idleUntil(() -> "文件移动失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed move leaves sub's content as it was.
        assertEquals(List.of("inner.txt"), List.of(new File(work, "sub").list()));
        click(past, R.id.btnClose);
        // The paste screen is closed, and the browser leaves edit mode.
        click(fv, R.id.btnCancel);

        select(fv, "c.txt");
        click(fv, R.id.btnDelete);
        click(dialog(fv).findViewById(R.id.btnConfirm));
        assertFalse(new File(work, "c.txt").exists());
        assertEquals(List.of("sub", "a.txt"), names(fv));

        select(fv, "a.txt");
        click(fv, R.id.btnMore);
        popup(R.id.btnRename);
        // A blank name is refused with the toast checked next, and a.txt is left in place.
        input(fv, " ");
        assertEquals("请输入输入新的名称", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        input(fv, "z.txt");
        File z = new File(work, "z.txt");
        assertTrue(z.exists() && !a.exists());
        assertEquals(List.of("sub", "z.txt"), names(fv));

        select(fv, "z.txt");
        click(fv, R.id.btnMore);
        popup(R.id.btnAttr);
        View info = dialog(fv);
        // The details dialog shows the renamed file's 100 bytes as "100 B".
        assertEquals("100 B", ((TextView) info.findViewById(R.id.tv_size)).getText().toString());
        assertEquals(z.getPath(), ((TextView) info.findViewById(R.id.tv_path)).getText().toString());
    }

    @Test
    public void nameClashesEmptyFoldersShareAndGoTo() throws Exception {
        File a = make(work, "a.txt", 100, 1000_000L);
        make(work, "b.txt", 200, 1000_000L);
        make(work, "sub/inner.txt", 5, 1000_000L);
        make(sd, "arc/x.zip", 50, 1000_000L);

        MainActivity main = ProgramDriver.startProgram();
        click(main, R.id.btnPhoneMemory);
        FileViewActivity fv = open(nextStarted(main));
        tap(fv, "work");
        // A copy into the file's own folder asks first, then keeps both under a new name.
        select(fv, "a.txt");
        click(fv, R.id.btnCopy);
        PastFileViewActivity past = open(nextStarted(fv));
        tap(past, "work");
        click(past, R.id.btnPaste);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        idleUntil(past::isFinishing);
        // The copy keeps both files and takes the name with " 1" before the extension.
        assertBytes(a, new File(work, "a 1.txt"));
        fv = open(nextStarted(past));
        // "a 1.txt" lists before "a.txt" because a blank sorts before a dot.
        assertEquals(List.of("sub", "a 1.txt", "a.txt", "b.txt"), names(fv));

        // A cut into the file's own folder is refused and the file stays.
        select(fv, "a.txt");
        click(fv, R.id.btnMove);
        past = open(nextStarted(fv));
        tap(past, "work");
        click(past, R.id.btnPaste);
        assertEquals("同级目录下文件不可移动", ShadowToast.getTextOfLatestToast());
        // The paste screen finishes at once and starts no new browser, so fv stays the current
        // screen.
        assertTrue(past.isFinishing() && a.exists());

        // Renaming onto a taken name is refused (a.txt is still selected).
        click(fv, R.id.img_more);
        popup(R.id.btn_rename);
        input(fv, "b.txt");
        assertEquals("文件名已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(100, a.length());
        // Both files keep their sizes, so nothing was written over.
        assertEquals(200, new File(work, "b.txt").length());
        click(dialog(fv).findViewById(R.id.btnCancel));
        click(fv, R.id.btnCancel);

        // New folder, then the same name again; the new folder opens empty.
        click(fv, R.id.imgTitleMenuRight);
        input(fv, "new");
        assertTrue(new File(work, "new").isDirectory());
        // Folders list first, with "new" before "sub", then files by name.
        assertEquals(List.of("new", "sub", "a 1.txt", "a.txt", "b.txt"), names(fv));
        click(fv, R.id.imgTitleMenuRight);
        input(fv, "new");
        assertEquals("文件夹已存在", ShadowToast.getTextOfLatestToast());
        click(dialog(fv).findViewById(R.id.btnCancel));
        tap(fv, "new");
        assertEquals(List.of(), names(fv));
        // The empty view must be in the list's view tree.
        assertNotNull(list(fv).findViewById(R.id.tv_empty));
        back(fv);

        // A folder is deleted with what it holds.
        select(fv, "sub");
        click(fv, R.id.btnDelete);
        click(dialog(fv).findViewById(R.id.btnConfirm));
        assertFalse(new File(work, "sub").exists());

        // Share: folders are refused, a file goes out as a stream.
        select(fv, "new");
        click(fv, R.id.img_more);
        popup(R.id.btn_send);
        assertEquals("不能发送文件夹", ShadowToast.getTextOfLatestToast());
        // Tapping "new" again clears it, and b.txt then becomes the selection.
        tap(fv, "new");
        tap(fv, "b.txt");
        click(fv, R.id.btnMore);
        popup(R.id.btnZip);
        // The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, and the file goes as
        // a file Uri in EXTRA_STREAM.
        Intent send = nextStarted(fv).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(work, "b.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Details from a category list offer "go to", which opens the file's folder.
        click(main, R.id.btnZip);
        MusicActivity zips = open(nextStarted(main));
        // The category list is not filled at once, so the test waits until x.zip appears.
        idleUntil(() -> names(zips).contains("x.zip"));
        row(zips, "x.zip").performLongClick();
        tap(zips, "x.zip");
        click(zips, R.id.btnMore);
        popup(R.id.btnAttr);
        // Confirm in this details dialog opens the browser on the file's folder.
        click(dialog(zips).findViewById(R.id.btnConfirm));
        fv = open(nextStarted(zips));
        assertTrue(zips.isFinishing());
        assertEquals(List.of("x.zip"), names(fv));
        // The path bar starts at the file's own folder, root/arc.
        assertEquals(new File(sd, "arc").getPath(), fv.pathAdapter.getData().get(0).getPathName());
    }
}
