/*
 * Drives the category screens opened from the main screen, checking what each one lists from a
 * FakeMediaStore filled by add(). It also checks how the lists react to a slow query, to a screen
 * left early and to a missing storage permission. Every file gets its own modification time from
 * the made counter, so expected lists read newest first under the day headers H1 and H0. Rows
 * reads and taps the shown lists, openFrom follows the intent a button starts, and tabs walks the
 * tabbed screens. Each test calls FakeMediaStore.install() before any file is added.
 */
package com.file.fileManage.lists;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.FakeMediaStore;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.DocumentActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.PictureActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoryListsTest {
    /**
     * GregorianCalendar months count from zero, so month 2 is the month named in H0; D1 is exactly
     * one day, 86,400,000 ms, later and falls under H1.
     */
    private static final long D0 = new GregorianCalendar(2024, 2, 1, 12, 0).getTimeInMillis();
    private static final long D1 = D0 + 24 * 3600 * 1000L;
    private static final String H0 = "[2024-03-01]";
    private static final String H1 = "[2024-03-02]";
    /**
     * Counts the files add() has made in this test instance, across calls, so each file gets its
     * own minute offset.
     */
    private int made;

    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /** Files made and indexed in order, each a minute newer than the one before. */
    private void add(long day, String... paths) throws IOException {
        // made++ keeps growing across calls: after add(D0, five paths), the first path of add(D1,
        // ...) gets D1 + 5 × 60,000 ms. The 1000 passed here is later read back as a video's
        // duration.
        for (String path : paths) {
            FakeMediaStore.add(Rows.make(Environment.getExternalStorageDirectory(), path, day + 60000L * made++), 1000);
        }
    }

    /**
     * Clicks the button, takes the intent that click started from the given activity and opens it
     * through ProgramDriver; the result is cast to whatever activity type the caller assigns it
     * to.
     */
    private static <T extends Activity> T openFrom(Activity from, View button) {
        button.performClick();
        return ProgramDriver.open(ProgramDriver.nextStarted(from));
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Rows of each tab of a tabbed screen, tapping the tabs in turn once the tabs are built. */
    private static List<List<String>> tabs(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager's adapter is only checked for after the wait, so tabs are read once the screen
        // has set it.
        idleUntil(() -> pager.getAdapter() != null);
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).select();
            // Running the main looper lets the selected tab's fragment build its view before its
            // rows are read.
            shadowOf(Looper.getMainLooper()).idle();
            rows.add(Rows.of(((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView()));
        }
        return rows;
    }

    /** The hub's file menu, opened from the edit title of a list in edit mode. */
    private static View popup(Activity activity) {
        // The menu is taken from the latest popup window the shadow application recorded, so it
        // must be the one this click opened.
        activity.findViewById(R.id.img_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void eachCategoryScreenListsItsFiles() throws Exception {
        FakeMediaStore.install();
        add(D0, "Music/s1.mp3", "Movies/v1.mp4", "DCIM/Camera/p1.png", "Documents/d.doc", "Download/a.zip");
        add(D1, "Music/s2.mp3", "Movies/v2.mp4", "DCIM/Camera/p2.jpg", "Documents/d.docx", "Documents/e.xls",
                "Documents/t.txt", "Documents/tbslog.txt", "Documents/p.ppt", "Documents/f.pdf", "Download/b.7z",
                "Download/x.apk", "Download/y.apk", "Tencent/MicroMsg/Download/w.jpg",
                "Tencent/MicroMsg/Download/w.mp4", "Tencent/MicroMsg/Download/w.doc", "Tencent/MicroMsg/Download/w.rar",
                "Tencent/QQfile_recv/q.txt", "Tencent/QQ_Images/q.png", "BaiduNetdisk/b.pdf", "BaiduNetdisk/sub/b.mp3");
        MainActivity main = ProgramDriver.startProgram();
        // The file tab counts the three folders' files.
        List<String> counts = asList("(4)", "(2)", "(2)");
        // Four files lie in Tencent/MicroMsg/Download, two in the Tencent QQ folders and two in
        // BaiduNetdisk, one of them in its sub folder.
        int[] labels = {R.id.tv_wx_file_count, R.id.tv_qq_file_count, R.id.tv_bdyun_file_count};
        List<String> shown = new ArrayList<>();
        idleUntil(() -> {
            // Cleared on each pass, so the list compared here, and asserted afterwards, holds only
            // the labels read on the last pass.
            shown.clear();
            for (int id : labels) shown.add(((TextView) main.findViewById(id)).getText().toString());
            return shown.equals(counts);
        });
        assertEquals(counts, shown);

        Activity zips = openFrom(main, main.findViewById(R.id.btnZip));
        // Newest first: w.rar was the 21st file made and b.7z the 15th, both on D1, while a.zip
        // comes from D0.
        assertEquals(asList(H1, "w.rar", "b.7z", H0, "a.zip"), Rows.loaded(screen(zips)));
        // The archive list offers to extract the one archive selected, not to compress it.
        zips.findViewById(R.id.imgTitleMenuLeft).performClick();
        // imgTitleMenuLeft has put the list in edit mode, so the tap selects a.zip for the menu to
        // act on.
        Rows.tap(screen(zips), "a.zip");
        View fileMenu = popup(zips);
        assertEquals(View.GONE, fileMenu.findViewById(R.id.btn_compress).getVisibility());
        fileMenu.findViewById(R.id.btn_uncompress).performClick();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/a.zip").getPath(),
                ProgramDriver.nextStarted(zips).getStringExtra("srcfile"));
        assertEquals(asList(H1, "y.apk", "x.apk"), Rows.loaded(screen(openFrom(main, main.findViewById(R.id.btnApk)))));
        assertEquals(asList(H1, "b.mp3", "s2.mp3", H0, "s1.mp3"),
                Rows.loaded(screen(openFrom(main, main.findViewById(R.id.btnMusic)))));
        Activity videos = openFrom(main, main.findViewById(R.id.btnVideo));
        assertEquals(asList(H1, "w.mp4", "v2.mp4", H0, "v1.mp4"), Rows.loaded(screen(videos)));
        // Row 0 is the H1 header, so row 1 is w.mp4, whose duration is the 1000 that add() passed
        // to FakeMediaStore.add.
        assertEquals(1000, ((FileInfoSection) Rows.adapter(screen(videos)).getData().get(1)).t.getDuration());

        Activity albums = openFrom(main, main.findViewById(R.id.btnPic));
        // Each album is named after its pictures' folder, with its picture count. The expected
        // order follows each album's newest picture: q.png (23rd made), then w.jpg (18th), then
        // p2.jpg (8th).
        assertEquals(asList("QQ_Images:1", "Download:1", "Camera:2"), Rows.loaded(screen(albums)));
        Rows.tap(screen(albums), "Camera:2");
        assertEquals(asList(H1, "p2.jpg", H0, "p1.png"), Rows.loaded(screen(ProgramDriver.open(ProgramDriver.nextStarted(albums)))));

        Activity docs = openFrom(main, main.findViewById(R.id.btnDoc));
        // tbslog.txt was added under Documents but appears in no tab, not even among the text
        // files; the first tab merges the documents of every folder.
        assertEquals(asList(
                asList(H1, "b.pdf", "q.txt", "w.doc", "f.pdf", "p.ppt", "t.txt", "e.xls", "d.docx", H0, "d.doc"),
                asList(H1, "w.doc", "d.docx", H0, "d.doc"), asList(H1, "e.xls"), asList(H1, "q.txt", "t.txt"),
                asList(H1, "p.ppt"), asList(H1, "b.pdf", "f.pdf")), tabs(docs));

        assertEquals(asList(asList(H1, "w.rar", "w.doc", "w.mp4", "w.jpg"), asList(H1, "w.jpg"), asList(H1, "w.mp4"),
                asList(H1, "w.doc"), asList(H1, "w.rar")), tabs(openFrom(main, main.findViewById(R.id.btnWx))));
        assertEquals(asList(asList(H1, "q.png", "q.txt"), asList(H1, "q.png"), asList(), asList(H1, "q.txt"), asList()),
                tabs(openFrom(main, main.findViewById(R.id.btnQQ))));
        // BaiduNetdisk's pdf and mp3 both land in the fifth tab, while its picture, video and
        // document tabs stay empty.
        assertEquals(asList(asList(H1, "b.mp3", "b.pdf"), asList(), asList(), asList(), asList(H1, "b.mp3", "b.pdf")),
                tabs(openFrom(main, main.findViewById(R.id.btnBdyun))));

        // The hub works on the shown tab: select a document there and delete it.
        TabLayout docTabs = docs.findViewById(R.id.tabLayout);
        // Tab 1 holds the Word files; its view is taken after the main looper runs, so the
        // fragment's view exists.
        docTabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View docTab = ((FragmentPagerAdapter) ((ViewPager) docs.findViewById(R.id.viewPager)).getAdapter()).getItem(1).getView();
        docs.findViewById(R.id.imgTitleMenuLeft).performClick();
        Rows.tap(docTab, "d.doc");
        popup(docs).findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) ((android.support.v7.app.AppCompatActivity) docs)
                .getSupportFragmentManager().findFragmentByTag("df");
        // Confirming runs the delete; the idle that follows lets the list refresh before the file
        // and the rows are checked.
        confirm.getDialog().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Documents/d.doc").exists());
        // The H0 header is still expected after its only file, d.doc, is removed.
        assertEquals(asList(H1, "w.doc", "d.docx", H0), Rows.of(docTab));
    }

    /** Waits, without running the main thread, until background work has posted something to it. */
    private static void awaitPosted() throws InterruptedException {
        // Polls every 20 ms for at most 1500 rounds, about 30 s, and stops as soon as the main
        // looper has queued work. It never runs that work, so the screen can be checked before the
        // posted update applies.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
    }

    @Test
    public void aListThatLoadsSlowlyChangesOnlyWhenItsLoadIsDone() throws Exception {
        FakeMediaStore.install();
        add(D0, "DCIM/Camera/p1.png", "Documents/d.doc");
        // The latch holds the media store query until it is counted down; the picture screen is
        // built while the query is held.
        CountDownLatch slowPictures = FakeMediaStore.holdQuery(null);
        PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class).setup().get();
        idleUntil(FakeMediaStore::queryHeld);
        ViewPager pager = pictures.findViewById(R.id.viewPager);
        View grid = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        // Item count taken while the query is still held, before any result exists.
        int shown = Rows.adapter(grid).getItemCount();
        slowPictures.countDown();
        awaitPosted();
        // The grid being laid out meanwhile sees the list it was last told of.
        assertEquals(shown, Rows.adapter(grid).getItemCount());
        // Rows.loaded idles the main looper until data arrives, so only now does the posted result
        // reach the adapter.
        assertEquals(asList(H0, "p1.png"), Rows.loaded(grid));

        // The documents screen is left before its files are found: it builds no tabs.
        MainActivity main = ProgramDriver.startProgram();
        // The latch returned here is released only after the documents screen has been destroyed.
        CountDownLatch slowDocs = FakeMediaStore.holdQuery("'%.plugin.%'");
        main.findViewById(R.id.btnDoc).performClick();
        // Built with a controller instead of ProgramDriver.open, so the test can pause, stop and
        // destroy it.
        ActivityController<DocumentActivity> docs = Robolectric.buildActivity(DocumentActivity.class,
                ProgramDriver.nextStarted(main)).setup();
        idleUntil(FakeMediaStore::queryHeld);
        docs.pause().stop().destroy();
        slowDocs.countDown();
        awaitPosted();
        // Runs whatever the released load posted, after the activity is gone.
        shadowOf(Looper.getMainLooper()).idle();
        // No adapter means the late result built no tabs on the destroyed screen.
        assertNull(((ViewPager) docs.get().findViewById(R.id.viewPager)).getAdapter());
    }

    /** Lays the list out (as the next frame would) until its "no files" view shows. */
    private static boolean showsNoFiles(Activity activity) {
        // The RecyclerView only creates its child views on layout, so each pass measures it and
        // lays it out at 1080 × 1920 before looking for tv_empty inside it.
        RecyclerView rv = activity.findViewById(R.id.rv);
        idleUntil(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            return rv.findViewById(R.id.tv_empty) != null;
        });
        return rv.findViewById(R.id.tv_empty) != null;
    }

    @Test
    public void listsWithoutStoragePermissionStopLoading() throws Exception {
        FakeMediaStore.install();
        FakeMediaStore.guard();
        add(D0, "Download/x.apk", "Documents/d.doc");
        MainActivity main = ProgramDriver.startProgram();
        // Permission is denied only after the main screen has started, so only the screens opened
        // afterwards lose it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(showsNoFiles(openFrom(main, main.findViewById(R.id.btnApk))));
        assertTrue(showsNoFiles(openFrom(main, main.findViewById(R.id.btnMusic))));

        Activity search = openFrom(main, main.findViewById(R.id.btnSearch));
        ((EditText) search.findViewById(R.id.etSearch)).setText("d");
        // The text is set without type(), so no extra time passes; showsNoFiles then idles until
        // the empty view appears.
        assertTrue(showsNoFiles(search));

        View loading = openFrom(main, main.findViewById(R.id.btnDoc)).findViewById(R.id.loadingView);
        // The documents screen has no single list to empty, so its loading view is expected to
        // hide instead.
        idleUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void pictureScreenListsAllPicturesAndTheCameraAlbum() throws Exception {
        FakeMediaStore.install();
        // v1.mp4 here, and notes.txt in the camera folder next, are added but must not appear as
        // pictures.
        add(D0, "DCIM/Camera/p1.png", "Movies/v1.mp4");
        add(D1, "Pictures/p2.jpg", "DCIM/Camera/p3.jpg", "DCIM/Camera/notes.txt");
        PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class).setup().get();
        // The files were made in the order p1, v1, p2, p3, notes, so p3 is the newest; tab 0 lists
        // every picture and tab 1 only the DCIM/Camera album.
        List<List<String>> expected = asList(asList(H1, "p3.jpg", "p2.jpg", H0, "p1.png"), asList(H1, "p3.jpg", H0, "p1.png"));
        // tabs() is read again on each pass because both tabs fill in asynchronously.
        idleUntil(() -> tabs(pictures).equals(expected));
        assertEquals(expected, tabs(pictures));
    }
}
