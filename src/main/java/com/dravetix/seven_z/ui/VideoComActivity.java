/*
 * Lets the user choose a target resolution and bitrate for a video file given by path, shows the
 * estimated output size, then re-encodes or copies the file into the compress folder on a
 * background thread. init reads width, height, bitrate and duration from the file's metadata and
 * the frame rate from its video track. Each radio or seek bar change re-runs calculateSize, which
 * stores currentWidth, currentHeight, newBitrate and displayBitrate. startCompress checks the pay
 * gate, sets isCompressing, shows the loading dialog and posts EVENT_COMPRESS to the handler
 * thread, where compress reads those stored values. handleCompressResult clears the flag, then
 * reports on the UI thread, records usage and opens the result screen.
 */
package com.dravetix.seven_z.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hw.videoprocessor.VideoProcessor;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.dao.UnVipBean;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.FeatureEnum;
import com.dravetix.seven_z.pay.PayManager;
import com.dravetix.seven_z.utils.AppUtils;
import com.dravetix.seven_z.utils.CommonUtils;
import com.dravetix.seven_z.utils.CompressConstant;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.litepal.LitePal;

/**
 * 视频压缩
 */
public class VideoComActivity extends BaseActivity {

    /**
     * The only message type MyHandler acts on; sending it runs compress on the handler thread.
     */
    private static final int EVENT_COMPRESS = 1;

    private String srcPath;
    private long srcFileLength;
    private int originBitrate; //原视频码率
    private int videoDuration; //原视频时长（毫秒）

    private int videoWidth;
    private int videoHeight;
    private String srcSize;
    /**
     * Output dimensions chosen by the radio group; they equal the source size for the original
     * option.
     */
    private int currentWidth;
    private int currentHeight;
    /**
     * Bitrate handed to the encoder. It can differ from displayBitrate because it is also scaled
     * by the width ratio and raised to the floor.
     */
    private int newBitrate;
    /**
     * Bitrate shown to the user and passed to the result screen; it follows the seek bar only, not
     * the chosen resolution.
     */
    private int displayBitrate;
    private int frameRate; //原视频帧率

    private TextView mTvCurrentBitrate;
    private TextView mTvSize;
    private SeekBar mSeekBar;
    private RadioGroup mRadioGroup;

    private boolean isCompressing; //是否正在压缩
    private AlertDialog mCompressLoadingDialog; //压缩对话框

    private MyHandler mHandler;
    private HandlerThread handlerThread;

    // 最小码率512kbps
    private static final int MIN_BITRATE = 512 * 1000;

    /**
     * The path goes in under the key that initData reads back, and init uses it before anything
     * else, so callers must pass a readable video file.
     */
    public static void startMe(Context context, String path) {
        Intent intent = new Intent(context, VideoComActivity.class);
        intent.putExtra("srcPath", path);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_compress;
    }

    @Override
    public void init() {
        // Must run first, because every later step reads srcPath.
        initData();

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        TextView tvHistory = findViewById(R.id.tv_history);
        tvHistory.setOnClickListener(this);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);

        ImageView ivImage = findViewById(R.id.imageview);
        ivImage.setOnClickListener(this);

        TextView tvInfo = findViewById(R.id.tv_info);
        mTvCurrentBitrate = findViewById(R.id.tv_bitrate);
        mTvSize = findViewById(R.id.tv_size);

        mRadioGroup = findViewById(R.id.radiogroup);
        // Both this listener and the seek bar listener only re-run calculateSize, so the size
        // estimate follows each change.
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mSeekBar = findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        Button btnCompress = findViewById(R.id.btn_compress);
        btnCompress.setOnClickListener(this);

        //显示图片
        Glide.with(this).load(Uri.fromFile(new File(srcPath))).into(ivImage);

        // A metadata key the container does not carry reads as 0 (see parseMetadata).
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(srcPath);
        videoWidth = parseMetadata(retr, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        videoHeight = parseMetadata(retr, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        originBitrate = parseMetadata(retr, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        videoDuration = parseMetadata(retr, MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Releasing is best effort; a failure here does not stop setup.
        try {
            retr.release();
        } catch (IOException e) {
            //do nothing
        }

        // Read from the video track format, falling back to 24 when no track carries a frame rate
        // or the file cannot be opened.
        frameRate = getVideoFrameRate(srcPath);

        tvInfo.setText(getString(R.string.video_info, videoWidth, videoHeight, frameRate, convertBitrate(originBitrate)));

        srcFileLength = new File(srcPath).length();
        srcSize = FileUtil.convertStorage(srcFileLength);
        // Needs srcFileLength, originBitrate, videoDuration, the radio group and the seek bar to
        // be set above, so it must stay after them.
        calculateSize();

        // mHandler stays null until this point, so startCompress depends on init having finished.
        initHandler();
    }

    /**
     * A key missing from the file's metadata gives 0 instead of a parse failure.
     */
    private static int parseMetadata(MediaMetadataRetriever retr, int key) {
        String value = retr.extractMetadata(key);
        // Only null maps to 0; a non-numeric value still throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Compression runs on this background looper so encoding does not block the UI thread; the
     * thread is quit in onDestroy.
     */
    private void initHandler() {
        // The thread is quit in onDestroy, and any compress message still queued is then dropped.
        handlerThread = new HandlerThread("");
        handlerThread.start();
        mHandler = new MyHandler(handlerThread.getLooper());
    }

    /**
     * Runs on the background looper, so compress and its file work stay off the UI thread; results
     * come back through runOnUiThread.
     */
    private class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_COMPRESS: {
                    compress();
                    break;
                }
            }
        }
    }

    /**
     * 获取视频的帧率
     *
     * @param path 视频路径
     * @return 帧率
     */
    private int getVideoFrameRate(String path) {
        MediaExtractor extractor = new MediaExtractor();
        int frameRate = 24; //may be default
        try {
            extractor.setDataSource(path);
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Every track is checked, so if several video tracks carry a frame rate, the last
                // one wins.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            // Released in finally, so the extractor is freed whether or not opening the file
            // failed.
            extractor.release();
        }
        return frameRate;
    }

    /**
     * @param bitrate 码率
     * @return 格式化后的码率
     */
    public static String convertBitrate(long bitrate) {
        // Divides by powers of 1024 and drops the decimal above 100 units. For example, 2,500,000
        // gives 2.38 and prints 2.4Mbps, while 150,000 gives 146.48 and prints 146Kbps. Values
        // under 1024 print as a bare number with no unit.
        if (bitrate >= 1024 * 1024) {
            float f = bitrate / (1024 * 1024f);
            String s;
            if (f > 100) {
                s = "%.0fMbps";
            } else {
                s = "%.1fMbps";
            }
            return String.format(s, f);
        }
        if (bitrate >= 1024) {
            float f = bitrate / 1024f;
            String s;
            if (f > 100) {
                s = "%.0fKbps";
            } else {
                s = "%.1fKbps";
            }
            return String.format(s, f);
        }
        return String.valueOf(bitrate);
    }

    private void initData() {
        srcPath = getIntent().getStringExtra("srcPath");
    }

    /**
     * 计算压缩后大小、码率
     */
    private void calculateSize() {
        // Starting from the source size means a checked id that matches no case keeps the original
        // dimensions.
        currentWidth = videoWidth;
        currentHeight = videoHeight;
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rb_original: {
                currentWidth = videoWidth;
                currentHeight = videoHeight;
                break;
            }
            case R.id.rb_1: {
                setNewWidthAndHeight(480);
                break;
            }
            case R.id.rb_2: {
                setNewWidthAndHeight(1280);
                break;
            }
            case R.id.rb_3: {
                setNewWidthAndHeight(1920);
                break;
            }
        }

        //所选码率占原码率的比例
        double bitrateProgress = (mSeekBar.getProgress() + 10) / 100.0;
        // At full bitrate the source rate is shown, but a smaller width still scales the encoder
        // rate. For example, 8,000,000 bps at width 1280 of 1920 encodes at 5,333,333.
        if (bitrateProgress == 1.0) {
            if (currentWidth < videoWidth) {
                newBitrate = (int) (originBitrate * (currentWidth / 1.0 / videoWidth));
            } else {
                newBitrate = originBitrate;
            }
            displayBitrate = originBitrate;
        } else {
            // Below full, the shown rate is the slider share alone, while the encoder rate also
            // takes the width ratio. For example, 8,000,000 at 0.5 shows 4,000,000 but encodes
            // 2,666,666 at width 1280 of 1920.
            newBitrate = (int) (originBitrate * bitrateProgress);
            displayBitrate = newBitrate;
            if (currentWidth < videoWidth) {
                newBitrate = (int) (originBitrate * (currentWidth / 1.0 / videoWidth) * bitrateProgress);
            }
        }

        if (newBitrate < MIN_BITRATE) { //判断比特率是否低于预设的比特率最小值
            // The floor is 512000, but a source already below it keeps its own rate, so this
            // branch never sets a rate above the source.
            if (MIN_BITRATE > originBitrate) {
                newBitrate = originBitrate;
            } else {
                newBitrate = MIN_BITRATE;
            }
        }

        //根据码率和时长估算压缩后视频大小
        long newVideoSize = (long) (newBitrate / 8) * (videoDuration / 1000);
        if (newVideoSize > srcFileLength || newBitrate >= originBitrate) {
            //显示的文件大小 和 原文件的文件大小一样 并且不压缩
            newVideoSize = srcFileLength;
        }
        String newSize = FileUtil.convertStorage(newVideoSize);

        mTvCurrentBitrate.setText(convertBitrate(displayBitrate));
        // The resource is parsed as HTML, so it can carry markup around the two sizes.
        mTvSize.setText(Html.fromHtml(getString(R.string.video_compress_size, newSize, srcSize)));
    }

    /**
     * 根据原始视频尺寸计算，指定宽度的压缩后视频宽、高
     *
     * @param width 宽度
     */
    private void setNewWidthAndHeight(int width) {
        // Height keeps the source aspect ratio and is truncated; for example, a 1920×1080 source
        // at width 480 gives ratio 0.25 and height 270. The chosen width is used as given even
        // when it exceeds the source width.
        currentWidth = width;
        double ratio = currentWidth * 1.0 / videoWidth;
        currentHeight = (int) (videoHeight * ratio);
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so changes made in code also recalculate.
            calculateSize();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            calculateSize();
        }
    };

    /**
     * Used when no re-encoding is needed. It makes the output folder, streams the source into
     * newPath in 1 KB chunks and returns false on any open, read or write failure.
     */
    private boolean copyFile(String oldPath, String newPath) {
        File folder = new File(CompressConstant.VIDEO_COMPRESS_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        byte[] buffer = new byte[1024];

        try {
            out = new FileOutputStream(newPath);
            in = new FileInputStream(oldPath);
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return true;
    }

    /**
     * Reused by compress to build the output path, and only touched on the handler thread.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * 压缩
     */
    private void compress() {
        File folder = new File(CompressConstant.VIDEO_COMPRESS_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String destPath;
        String fileName = new File(srcPath).getName();
        // The timestamp goes before the extension, so clip.mp4 becomes clip_ plus the current
        // milliseconds plus .mp4. The folder constant is joined with no separator added, so it
        // must end with one.
        int index = fileName.lastIndexOf(".");
        // no extension: append the timestamp at the end
        if (index < 0) index = fileName.length();
        // Cleared first because the builder is a field kept across compress runs.
        sb.delete(0, sb.length());
        sb.append(CompressConstant.VIDEO_COMPRESS_FOLDER)
                .append(fileName.substring(0, index))
                .append("_")
                .append(System.currentTimeMillis())
                .append(fileName.substring(index));
        destPath = sb.toString();

        boolean success = true;
        // Re-encode when the bitrate changed and the slider is not at its maximum, or when the
        // output size differs; otherwise the file is copied as is.
        if ((newBitrate != originBitrate && mSeekBar.getProgress() != mSeekBar.getMax())
                || videoWidth != currentWidth || videoHeight != currentHeight) {
            try {
                //开始执行视频压缩
                VideoProcessor.processor(getApplicationContext())
                        .input(srcPath)
                        .output(destPath)
                        .outWidth(currentWidth)
                        .outHeight(currentHeight)
                        .bitrate(newBitrate)
                        .frameRate(frameRate)
                        .process();
            } catch (Exception e) {
                // Any encoder exception counts as failure, and the result path is then dropped.
                success = false;
            }
            handleCompressResult(success, success ? destPath : null);
        } else {
            success = copyFile(srcPath, destPath);
            handleCompressResult(success, destPath);
        }
    }

    private void handleCompressResult(final boolean success, final String destPath) {
        // Cleared on the background thread before the UI post, so a new compress can start once
        // this one reports.
        isCompressing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCompressLoadingDialog();
                if (success) {
                    CommonUtils.scanFile(mActivity, destPath);
                    Toast.makeText(VideoComActivity.this, "视频压缩成功", Toast.LENGTH_SHORT).show();
                    // Runs only on success, so a failed attempt does not use up the free compress.
                    saveCompressCount();
                    // The shown rate, not the encoder rate, is passed on.
                    ShowVideoComActivity.startMe(VideoComActivity.this, destPath, displayBitrate);
                } else {
                    Toast.makeText(VideoComActivity.this, "视频压缩失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Marks the free compress as used only when payment applies and ZIP is not unlocked. A single
     * UnVipBean row is kept: it is created if the table is empty, otherwise the first row is
     * updated.
     */
    private void saveCompressCount() {
        if (!CacheUtils.isNeedPay()) {
            return;
        }
        if(CacheUtils.canUse(FeatureEnum.ZIP)) {
            return;
        }
        List<UnVipBean> events = LitePal.findAll(UnVipBean.class);
        if (events == null || events.size() == 0) {
            UnVipBean unVipBean = new UnVipBean();
            unVipBean.setHasCompress(true);
            unVipBean.save();
        } else {
            UnVipBean unVipBean = events.get(0);
            unVipBean.setHasCompress(true);
            unVipBean.save();
        }
    }

    /**
     * Built once and reused. It is not cancelable, so the user cannot close it while the encoder
     * runs.
     */
    private void showCompressLoadingDialog() {
        if (mCompressLoadingDialog == null) {
            mCompressLoadingDialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setCancelable(false)
                    .setMessage("视频压缩中...")
                    .build();
        }
        // Skipped while the activity is finishing, so no dialog is shown on a closing window.
        if (!isFinishing() && !mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.show();
        }
    }

    private void dismissCompressLoadingDialog() {
        if (mCompressLoadingDialog == null) {
            return;
        }
        if (!isFinishing() && mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.dismiss();
        }
    }

    /**
     * The pay gate mirrors saveCompressCount: when payment applies, ZIP is locked and the first
     * UnVipBean row says a compress was done, the user is sent to buy. An empty table leaves the
     * free compress available.
     */
    private void startCompress() {
        if (CacheUtils.isNeedPay()) {
            if (!CacheUtils.canUse(FeatureEnum.ZIP)) {
                List<UnVipBean> events = LitePal.findAll(UnVipBean.class);
                if (events != null && events.size() > 0) {
                    if (events.get(0).isHasCompress()) {
                        PayManager.goToBuyVIP(this);
                        return;
                    }
                }
            }
        }

        // Ignores repeat taps while a compress is running; handleCompressResult clears the flag.
        if (isCompressing) {
            return;
        }
        isCompressing = true;
        showCompressLoadingDialog();
        //在子线程中开始压缩
        mHandler.sendEmptyMessage(EVENT_COMPRESS);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The back icon and the title both close the screen.
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;

            case R.id.tv_history:
                VideoHistoryActivity.startMe(this);
                break;

            case R.id.btn_compress:
                startCompress();
                break;

            case R.id.imageview:
                AppUtils.openFileByType(this, srcPath, "video");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (handlerThread != null) {
            // Quit before super so that no queued compress message is delivered after the activity
            // is gone.
            handlerThread.quit();
        }
        super.onDestroy();
    }
}
