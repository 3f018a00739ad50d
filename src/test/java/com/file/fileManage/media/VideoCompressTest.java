/*
 * Drives the video compression feature end to end under Robolectric, using real H.264 clips
 * written by JCodec. Shadowed metadata, extractor tracks and media store entries supply what the
 * screens read. Each test builds its input with writeClip and registerMetadata, reaches
 * VideoCompressActivity through the program's own screens or a handed-in intent, and then checks
 * the output file and the history screen. Two of the tests also check that no looper thread
 * started during the test is left running. A file's metadata is registered before the screen that
 * reads it opens, as with the output file before LookVideoCompressActivity.
 */
package com.file.fileManage.media;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.FakeMediaStore;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.utils.CompressConstant;
import com.file.fileManage.ui.LookVideoCompressActivity;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.VideoCompressActivity;
import com.file.fileManage.ui.VipActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Set;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressTest {

    /**
     * Runs after every test, pass or fail, so each test ends with LocalApiServer stopped.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /**
     * Walks from the main screen through the video list to the compress screen and compresses a
     * 10-frame 640×360 clip at a chosen setting. It then checks the 480×270 result on the viewer
     * and history screens, and checks that a second compression opens VipActivity.
     */
    @Test
    public void videoCompressesToTheChosenWidthThenTheTrialEnds() throws Exception {
        FakeMediaStore.install();
        File src = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        src.getParentFile().mkdirs();
        // Ten frames at 25 frames a second make the 0.4 s clip that the 400 ms duration in
        // registerMetadata describes.
        writeClip(src, 640, 360, 10);
        FakeMediaStore.add(src, 400);
        registerMetadata(src, 640, 360);
        // The frame rate of 25 set on this extractor track is the 25 expected in the compress
        // screen's info line.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), format, new byte[0]);

        Activity main = ProgramDriver.startProgram();
        main.findViewById(R.id.video_compress_layout).performClick();
        Activity setting = open(nextStarted(main));
        setting.findViewById(R.id.btn_add).performClick();
        Activity videos = open(nextStarted(setting));
        RecyclerView rv = videos.findViewById(R.id.rv);
        videos.findViewById(R.id.imgTitleMenuLeft).performClick();
        // The list fills asynchronously, so the test waits for at least two rows before tapping
        // the row at index 1.
        idleUntil(() -> rv.getChildCount() > 1);
        rv.getChildAt(1).performClick();
        videos.findViewById(R.id.img_more).performClick();
        // The compress action sits in a popup window, whose content view is reached through the
        // application shadow.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_compress).performClick();
        // Choosing this option in the dialog is what starts VideoCompressActivity from the video
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_size_compress).performClick();
        VideoCompressActivity compress = open(nextStarted(videos));
        // The expected bitrate is the source length times 20 passed through convertBitrate, the
        // same value registerMetadata stored, so the screen must show the retriever's bitrate.
        assertEquals("分辨率：640×360 帧率：25 码率：" + VideoCompressActivity.convertBitrate(src.length() * 20),
                ((TextView) compress.findViewById(R.id.tv_info)).getText().toString());

        ((RadioButton) compress.findViewById(R.id.rb_1)).setChecked(true);
        ((SeekBar) compress.findViewById(R.id.seekbar)).setProgress(40);
        // Radio button rb_1 with seek bar progress 40 must give a 480×270 output, three quarters
        // of 640×360 on each side.
        compress.findViewById(R.id.btn_compress).performClick();
        idleUntil(() -> shadowOf(compress).peekNextStartedActivity() != null); // JCodec is slow
        Intent lookIntent = nextStarted(compress);
        String out = lookIntent.getStringExtra("path");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(out)));
        Size size = demuxer.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
        // Width and height are read back from the MP4's own video track rather than from shadowed
        // metadata, so they show what was actually encoded.
        assertEquals(480, size.getWidth());
        assertEquals(270, size.getHeight());
        assertTrue(new File(out).length() < src.length());

        // The output needs its own registered metadata before LookVideoCompressActivity opens,
        // because the viewer's info line begins with the width and height the retriever reports.
        registerMetadata(new File(out), size.getWidth(), size.getHeight());
        LookVideoCompressActivity look = open(lookIntent);
        assertTrue(((TextView) look.findViewById(R.id.tv_info)).getText().toString().startsWith("480*270 "));
        compress.findViewById(R.id.tv_history).performClick();
        Activity history = open(nextStarted(compress));
        // The history screen shows its content layout only after loading ends, so the count and
        // the list are read once it becomes visible.
        idleUntil(() -> history.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("共1个视频", ((TextView) history.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(out, ((FileInfo) ((ListView) history.findViewById(R.id.listview))
                .getAdapter().getItem(0)).getFilePath());

        // A second compression in the same run opens VipActivity instead of producing a file.
        compress.findViewById(R.id.btn_compress).performClick();
        assertEquals(VipActivity.class.getName(), nextStarted(compress).getComponent().getClassName());
    }

    /**
     * Hands a video with no file extension to the running program and compresses it with the
     * screen's untouched settings. It then destroys the screen and checks that no looper thread
     * started after the baseline is left.
     */
    @Test
    public void aVideoHandedInWithNoExtensionIsCompressedAndTheScreenLeavesNoThread() throws Exception {
        FakeMediaStore.install();
        // The name has no extension, yet the output name must still begin with this base name
        // followed by an underscore.
        File src = new File(Environment.getExternalStorageDirectory(), "Download/clip");
        src.getParentFile().mkdirs();
        writeClip(src, 640, 360, 10);
        registerMetadata(src, 640, 360);
        // This format carries no frame rate, unlike the one in the first test.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()),
                MediaFormat.createVideoFormat("video/avc", 640, 360), new byte[0]);
        MainActivity main = ProgramDriver.startProgram();
        // onNewIntent is protected, so it is called by reflection, as when a new intent reaches
        // the running task.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(src), "video/mp4")));
        // The dialog comes from work posted to the main looper, so the looper is idled before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_third).performClick();
        // The set of threads alive here is the baseline that loopersStartedSince compares against
        // after the screen is destroyed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // setup runs the full create, start and resume lifecycle, which lets the pause, stop and
        // destroy calls below follow.
        ActivityController<VideoCompressActivity> compress = Robolectric.buildActivity(VideoCompressActivity.class,
                nextStarted(main)).setup();
        compress.get().findViewById(R.id.btn_compress).performClick();
        File out = new File(nextStarted(compress.get()).getStringExtra("path"));
        assertTrue(out.getName().startsWith("clip_"));
        // With the settings left as they are, the output has exactly the source's length in bytes.
        assertEquals(src.length(), out.length());

        // Tearing the screen down must let every looper thread it began end; the wait and then the
        // size check fail the test on one that lingers.
        compress.pause().stop().destroy();
        idleUntil(() -> ProgramDriver.loopersStartedSince(before).isEmpty());
        assertEquals(0, ProgramDriver.loopersStartedSince(before).size());
    }

    /**
     * Puts a file of text bytes named like a video into the compress folder. It checks that
     * history still lists that file with duration 0 and leaves no new looper thread running.
     */
    @Test
    public void historyListsAVideoWhoseLengthCannotBeRead() throws Exception {
        File partial = new File(CompressConstant.VIDEO_COMPRESS_FOLDER, "partial.mp4");
        partial.getParentFile().mkdirs();
        // These bytes are not a playable video, so no length can be read from them.
        Files.write(partial.toPath(), "the first bytes of a video".getBytes("UTF-8"));
        Activity main = ProgramDriver.startProgram();
        main.findViewById(R.id.video_compress_layout).performClick();
        Activity setting = open(nextStarted(main));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        setting.findViewById(R.id.tv_history).performClick();
        Activity history = open(nextStarted(setting));
        idleUntil(() -> history.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("共1个视频", ((TextView) history.findViewById(R.id.tv_count)).getText().toString());
        FileInfo row = (FileInfo) ((ListView) history.findViewById(R.id.listview)).getAdapter().getItem(0);
        assertEquals(partial.getPath(), row.getFilePath());
        // A length that can't be read shows as 0, and the row is kept in the list.
        assertEquals(0, row.getDuration());
        idleUntil(() -> ProgramDriver.loopersStartedSince(before).isEmpty());
        assertEquals(0, ProgramDriver.loopersStartedSince(before).size());
        // The compress folder outlives the test.
        assertTrue(partial.delete());
    }

    /** Width, height, duration and bitrate as the device's retriever reports them for the 0.4 s clip. */
    private static void registerMetadata(File file, int width, int height) {
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        // 400 ms is 10 frames at 25 frames a second.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
        // Bits per second are the byte length times 8 divided by 0.4 s, which is the length times
        // 20; a 10,000-byte file gives 200000.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "" + file.length() * 20);
    }

    /** An H.264 MP4 of moving stripes, 25 frames a second. */
    private static void writeClip(File file, int w, int h, int frames) throws Exception {
        SeekableByteChannel ch = NIOUtils.writableChannel(file);
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
        // The track is declared with the clip's size and the same YUV 4:2:0 color space as the
        // pictures made below.
        MuxerTrack track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
        H264Encoder enc = H264Encoder.createH264Encoder();
        for (int i = 0; i < frames; i++) {
            Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
            byte[] y = pic.getPlaneData(0);
            for (int p = 0; p < y.length; p++) {
                // Each luma byte is a stripe term of -100 or +100, plus the row number mod 50. The
                // stripes are 16-pixel columns that shift by 8 pixels each frame, so p = 0 in
                // frame 0 gives -100. Because the stripe period is 32 pixels, frame i + 4 repeats
                // frame i.
                y[p] = (byte) ((((p % w) + i * 8) / 16 % 2) * 200 - 100 + (p / w) % 50);
            }
            // The output buffer is sized by the encoder's own estimate for this picture.
            VideoEncoder.EncodedFrame frame = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic)));
            // Frame i gets timestamp i in a timescale of 25 and a duration of 1, so it starts at
            // i/25 s; the key-frame flag comes from the encoder.
            track.addFrame(Packet.createPacket(frame.getData(), i, 25, 1, i,
                    frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        }
        // finish writes the MP4 header and sample tables, so it has to run before the channel is
        // closed.
        muxer.finish();
        ch.close();
    }
}
