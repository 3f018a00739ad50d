/*
 * Exercises picture compression from start to finish. picture() writes real photos into DCIM and
 * FakeMediaStore, and choose() walks from the compress setting screen through an album and the
 * picture list's edit menu to a compression screen. The tests submit that screen and check the
 * written files, the history screen and the failure messages. NATIVE graphics mode makes bitmap
 * encoding and decoding real, so sizes, dimensions and the JPEG header can be read from the
 * output. The picture list is built through a controller kept in imageList, so it can be destroyed
 * before the next choose() and after the test.
 */
package com.file.fileManage.media;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.FakeMediaStore;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.lists.Rows;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.ImageActivity;
import com.file.fileManage.ui.ImageHistoryActivity;
import com.file.fileManage.ui.LookImageActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.VipActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressTest {
    /**
     * Controller of the picture list opened by the latest choose(); null until then.
     */
    private ActivityController<ImageActivity> imageList;

    @Before
    public void mediaStore() {
        // Installs FakeMediaStore before each test, ahead of any picture() call that adds to it.
        FakeMediaStore.install();
    }

    @After
    public void stopServer() {
        LocalApiServer.stop();
        // EventBus outlives the test: the list must leave it, or it takes the next test's pictures.
        if (imageList != null) imageList.destroy();
    }

    @Test
    public void qualityCompressionWritesSmallerJpegThatHistoryListsAndDeletes() throws Exception {
        // The source is saved at quality 100, so a quality-50 copy should be smaller.
        File src = picture("a.jpg");
        Activity setting = compressSetting(ProgramDriver.startProgram());
        Activity quality = choose(setting, R.id.tv_quality_compress, 1);
        ((SeekBar) quality.findViewById(R.id.seekbar)).setProgress(50);
        quality.findViewById(R.id.btn_submit).performClick();
        // Submitting opens a screen whose intent carries the compressed file's path.
        File out = new File(open(nextStarted(quality)).getIntent().getStringExtra("path"));
        assertTrue(out.length() > 0 && out.length() < src.length());
        try (FileInputStream in = new FileInputStream(out)) {
            // The first two bytes are read big-endian: 0xFF then 0xD8 give 0xFFD8, the JPEG start
            // marker.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
        // Quality compression keeps the source's width of 400 pixels.
        assertEquals(400, BitmapFactory.decodeFile(out.getPath()).getWidth());

        FakeMediaStore.addScanned();
        // The thread snapshot is taken before the history opens, so any looper thread it starts
        // can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ImageHistoryActivity history = history(setting);
        // The history's loader thread ends once the list is read.
        idleUntil(() -> ProgramDriver.loopersStartedSince(before).isEmpty());
        assertEquals(0, ProgramDriver.loopersStartedSince(before).size());
        GridView grid = history.findViewById(R.id.gridview);
        // Item 0 is expected to be the file just written, as the path check that follows shows.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent lookIntent = nextStarted(history);
        assertEquals(out.getPath(), lookIntent.getStringExtra("path"));
        LookImageActivity look = open(lookIntent);
        look.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(look.isFinishing());
        // Robolectric does not route a finished activity's result back by itself, so it is handed
        // to history here.
        shadowOf(history).receiveResult(lookIntent, shadowOf(look).getResultCode(), shadowOf(look).getResultIntent());
        assertEquals("共0张图片", ((TextView) history.findViewById(R.id.tv_count)).getText().toString());
        assertFalse(out.exists());
        // Deleting in the viewer removes only the compressed copy; the source stays.
        assertTrue(src.exists());
    }

    @Test
    public void sizeCompressionScalesToTheChosenSizeThenTheTrialEnds() throws Exception {
        picture("a.jpg");
        Activity setting = compressSetting(ProgramDriver.startProgram());
        Activity size = choose(setting, R.id.tv_size_compress, 1);
        EditText width = size.findViewById(R.id.et_width);
        width.requestFocus();
        // Width 200 on a 400 × 300 picture keeps the ratio, so the height becomes 200 × 300 / 400
        // = 150.
        width.setText("200");
        assertEquals("150", ((EditText) size.findViewById(R.id.et_height)).getText().toString());
        size.findViewById(R.id.btn_submit).performClick();
        String out = open(nextStarted(size)).getIntent().getStringExtra("path");
        Bitmap scaled = BitmapFactory.decodeFile(out);
        assertEquals(200, scaled.getWidth());
        assertEquals(150, scaled.getHeight());
        ImageHistoryActivity history = history(setting);
        // The size-compressed file is counted in the history.
        assertEquals("共1张图片", ((TextView) history.findViewById(R.id.tv_count)).getText().toString());

        Activity again = choose(setting, R.id.tv_quality_compress, 1);
        again.findViewById(R.id.btn_submit).performClick();
        // The second compression in the run starts VipActivity instead of a result screen.
        assertEquals(VipActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void twoPicturesGetOnlyQualityCompressionAndOpenTheHistory() throws Exception {
        File a = picture("a.jpg");
        File b = picture("b.jpg");
        Activity setting = compressSetting(ProgramDriver.startProgram());
        Activity quality = choose(setting, R.id.tv_size_compress, 2);
        // With two pictures ticked, the quality option is hidden and the size option's view
        // carries the quality label, so clicking it opens the quality screen.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_quality_compress).getVisibility());
        assertEquals("质量压缩", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_size_compress)).getText());
        ((SeekBar) quality.findViewById(R.id.seekbar)).setProgress(50);
        quality.findViewById(R.id.btn_submit).performClick();
        ImageHistoryActivity history = open(nextStarted(quality));
        // With two outputs the history opens directly; its content shows once the history has
        // loaded.
        idleUntil(() -> history.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        GridView grid = history.findViewById(R.id.gridview);
        assertEquals(2, grid.getCount());
        for (int i = 0; i < 2; i++) {
            File out = (File) grid.getItemAtPosition(i);
            // Outputs are named after their sources with a prefix such as a_, which pairs each one
            // with its original.
            assertTrue(out.length() < (out.getName().startsWith("a_") ? a : b).length());
        }
    }

    @Test
    public void overwritingAtFullQualityKeepsThePictureAndShowsIt() throws Exception {
        File src = picture("a.jpg");
        long length = src.length();
        Activity quality = choose(compressSetting(ProgramDriver.startProgram()), R.id.tv_quality_compress, 1);
        ((CheckBox) quality.findViewById(R.id.cb_override)).setChecked(true);
        // With the override box ticked and the seekbar left as it is, the result path is the
        // source itself and its length is unchanged.
        quality.findViewById(R.id.btn_submit).performClick();
        assertEquals(src.getPath(), nextStarted(quality).getStringExtra("path"));
        assertEquals(length, src.length());
    }

    @Test
    public void aDamagedPictureFailsBothCompressionsWithAMessage() throws Exception {
        File src = picture("a.png");
        byte[] data = java.nio.file.Files.readAllBytes(src.toPath());
        // XOR with 0x5a flips every byte from index 100 up to 21 bytes before the end, leaving the
        // start and the last 20 bytes as they were.
        for (int i = 100; i < data.length - 20; i++) data[i] ^= 0x5a; // the header reads, the pixels do not
        java.nio.file.Files.write(src.toPath(), data);
        Activity setting = compressSetting(ProgramDriver.startProgram());
        Activity quality = choose(setting, R.id.tv_quality_compress, 1);
        ((SeekBar) quality.findViewById(R.id.seekbar)).setProgress(50);
        quality.findViewById(R.id.btn_submit).performClick();
        idleUntil(() -> "压缩失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("压缩失败", ShadowToast.getTextOfLatestToast());

        // Back out of the quality screen and the picture list, then choose again.
        ShadowToast.reset();
        // Finishing the list lets choose() destroy its controller before it builds a new one.
        quality.finish();
        imageList.get().finish();
        Activity size = choose(setting, R.id.tv_size_compress, 1);
        EditText width = size.findViewById(R.id.et_width);
        width.requestFocus();
        width.setText("200");
        size.findViewById(R.id.btn_submit).performClick();
        idleUntil(() -> "压缩失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("压缩失败", ShadowToast.getTextOfLatestToast());
        // The latest dialog is not left showing after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed compression wrote nothing over the source.
        assertEquals(data.length, src.length());
    }

    @Test
    public void sizeCompressionIntoAFolderGoneSinceItWasPickedFailsWithAMessage() throws Exception {
        File src = picture("a.jpg");
        File out = new File(Environment.getExternalStorageDirectory(), "out");
        out.mkdir();
        Activity size = choose(compressSetting(ProgramDriver.startProgram()), R.id.tv_size_compress, 1);
        size.findViewById(R.id.btn_select).performClick();
        Intent pick = nextStarted(size);
        // The folder picker is opened in-process: its list is loaded, out is tapped and pasted,
        // and the result is then handed back with receiveResult.
        Activity past = open(pick);
        Rows.loaded(past.getWindow().getDecorView());
        Rows.tap(past.getWindow().getDecorView(), "out");
        past.findViewById(R.id.btnPaste).performClick();
        shadowOf(size).receiveResult(pick, shadowOf(past).getResultCode(), shadowOf(past).getResultIntent());
        assertEquals(out.getPath(), ((TextView) size.findViewById(R.id.et_path)).getText().toString());
        // The chosen folder is removed after it was picked, so the submit writes into a folder
        // that no longer exists.
        assertTrue(out.delete());

        EditText width = size.findViewById(R.id.et_width);
        width.requestFocus();
        width.setText("200");
        size.findViewById(R.id.btn_submit).performClick();
        idleUntil(() -> "压缩失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("压缩失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(src.exists());
    }

    /** A 400×300 photo-like picture (JPEG, or PNG by its name) in DCIM, indexed in the media store. */
    private static File picture(String name) throws Exception {
        // The pixel pattern varies over the whole image: red climbs with x from 0 to 254, green is
        // (x·y) mod 256 and blue is the low byte of x XOR y, so compression has detail to work on.
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                bm.setPixel(x, y, Color.rgb(x * 255 / 400, (x * y) % 256, (x ^ y) & 0xff));
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved at quality 100, as PNG only when the name ends in .png.
            bm.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        FakeMediaStore.add(file, 0);
        return file;
    }

    private static Activity compressSetting(MainActivity main) {
        main.findViewById(R.id.image_compress_layout).performClick();
        // Opens whatever activity the click started, the compress setting screen.
        return open(nextStarted(main));
    }

    /** Add picture → its folder → edit, tick the first n pictures → more → compress → the dialog's choice. */
    private Activity choose(Activity setting, int choice, int n) {
        // A compression finishes the picture list; the system then destroys it (it leaves EventBus).
        if (imageList != null && imageList.get().isFinishing()) imageList.destroy();
        // Order matters: the picture list is opened from the first album and put into edit mode,
        // then pictures are ticked, then the menu is used.
        setting.findViewById(R.id.btn_add).performClick();
        Activity sets = open(nextStarted(setting));
        RecyclerView rv = sets.findViewById(R.id.rv);
        idleUntil(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        // Built with Robolectric directly, so the test keeps the controller and can destroy the
        // list later.
        imageList = Robolectric.buildActivity(ImageActivity.class, nextStarted(sets)).setup();
        Activity images = imageList.get();
        RecyclerView list = images.findViewById(R.id.rv);
        images.findViewById(R.id.imgTitleMenuLeft).performClick();
        // Children 1 to n are ticked and child 0 is skipped, so the wait needs n + 1 children.
        idleUntil(() -> list.getChildCount() > n);
        for (int i = 1; i <= n; i++) list.getChildAt(i).performClick();
        images.findViewById(R.id.img_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_compress).performClick();
        // choice picks quality or size compression in the dialog that the compress entry shows.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return open(nextStarted(images));
    }

    private static ImageHistoryActivity history(Activity setting) {
        setting.findViewById(R.id.tv_history).performClick();
        ImageHistoryActivity history = open(nextStarted(setting));
        View content = history.findViewById(R.id.content_layout);
        // Waits for the grid to have children as well as for the content to show, so callers can
        // read counts or click items at once.
        idleUntil(() -> content.getVisibility() == View.VISIBLE && ((GridView) history.findViewById(R.id.gridview)).getChildCount() > 0);
        return history;
    }
}
