/*
 * Lets the user pick a target resolution and a bitrate percentage for one video, previews the
 * resulting bitrate and estimated size, and writes the output into the compress folder. init reads
 * the source's width, height, bitrate, duration and frame rate once; every radio or seek bar
 * change calls calculateSize, which recomputes currentWidth, currentHeight, newBitrate and
 * displayBitrate. startCompress checks the pay gate, shows a blocking dialog and posts a message
 * to a background looper, where compress either copies the file unchanged or re-encodes it with
 * VideoProcessor. handleCompressResult then clears isCompressing and returns to the UI thread to
 * report, record the use and open the result screen.
 */
package com.file.fileManage.ui;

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
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.dao.UnVipBean;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.utils.AppUtils;
import com.file.fileManage.utils.CommonUtils;
import com.file.fileManage.utils.CompressConstant;
import com.hw.videoprocessor.VideoProcessor;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.litepal.LitePal;

public class VideoCompressActivity extends BaseActivity {

    //最低码率
    private static final int MIN_BITRATE = 512 * 1000;
    /**
     * Floor of 512,000 bits per second applied by calculateSize, unless the source bitrate is
     * itself lower.
     */
    private static final int EVENT_COMPRESS = 1;

    private TextView mTvCurrentBitrate;
    private TextView mTvSize;
    private RadioGroup mRadioGroup;
    private SeekBar mSeekBar;

    private String srcPath;
    /**
     * Human-readable form of srcFileLength, passed with the estimate into the size string.
     */
    private String srcSize;
    private long srcFileLength;

    private int videoWidth;
    private int videoHeight;
    private int originBitrate;
    private int videoDuration;
    private int frameRate;

    /**
     * Target output values, recomputed by calculateSize and read by compress. displayBitrate is
     * what the label shows and what the result screen receives; it can differ from newBitrate when
     * width scaling or the floor applies.
     */
    private int currentWidth;
    private int currentHeight;
    private int newBitrate;
    private int displayBitrate;

    /**
     * 正在对视频进行压缩
     */
    private boolean isCompressing;

    /**
     * Reused by compress on the worker thread to build the output path.
     */
    private StringBuilder sb = new StringBuilder();
    private MyHandler mHandler;
    private AlertDialog mCompressLoadingDialog;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Any progress change, whether from the user or from code, recomputes the estimate.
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

    public static void startMe(Context context, String srcPath) {
        Intent intent = new Intent(context, VideoCompressActivity.class);
        intent.putExtra("srcPath", srcPath);
        context.startActivity(intent);
    }

    @Override
    public void init() {
        initData();
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvHistory = findViewById(R.id.tv_history);
        tvHistory.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        ImageView iv = findViewById(R.id.imageview);
        iv.setOnClickListener(this);

        TextView tvInfo = findViewById(R.id.tv_info);
        mTvCurrentBitrate = findViewById(R.id.tv_bitrate);
        mTvSize = findViewById(R.id.tv_size);

        mRadioGroup = findViewById(R.id.radiogroup);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSeekBar = findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        Button btnCompress = findViewById(R.id.btn_compress);
        btnCompress.setOnClickListener(this);

        // Glide loads a frame of the video file as the preview image.
        Glide.with(this).load(Uri.fromFile(new File(srcPath))).into(iv);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(srcPath);
        // Assumes the source has width, height, bitrate and duration metadata; Integer.parseInt
        // throws when extractMetadata yields no value.
        videoWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        originBitrate = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        videoDuration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        frameRate = getVideoFrameRate(srcPath);

        tvInfo.setText(getString(R.string.video_info, videoWidth, videoHeight, frameRate, convertBitrate(originBitrate)));

        File srcFile = new File(srcPath);
        srcFileLength = srcFile.length();
        srcSize = FileUtil.convertStorage(srcFileLength);

        // Run once here so the labels match the default selection before any listener fires. It
        // needs every metadata field above to be set first.
        calculateSize();

        initHandler();
    }

    /**
     * Compression runs on this background looper so encoding does not block the UI thread; the
     * thread is quit in onDestroy.
     */
    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        mHandler = new MyHandler(handlerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely still delivers a compress message that is already due, so a queued job runs
        // before the thread ends.
        mHandler.getLooper().quitSafely();
    }

    /**
     * 获取视频帧率
     */
    private int getVideoFrameRate(String filePath) {
        // Scans every track, so the last video track that reports a frame rate wins. Returns 24 if
        // no track reports one or the extractor cannot open the file; the extractor is released in
        // every case.
        MediaExtractor mex = new MediaExtractor();
        int frameRate = 24;
        try {
            mex.setDataSource(filePath);
            int numTracks = mex.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mex.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    if (format.containsKey("frame-rate")) {
                        frameRate = format.getInteger("frame-rate");
                    }
                }
            }
        } catch (IOException e) {
            // 读取失败时使用默认帧率
        } finally {
            mex.release();
        }
        return frameRate;
    }

    /**
     * 转换比特率
     */
    public static String convertBitrate(long bitrate) {
        // Uses 1024-based steps: 2,097,152 gives 2.0Mbps and 1,500,000 gives 1.4Mbps. Values above
        // 100 in a unit drop the decimal, and anything under 1024 is returned as a bare number
        // with no unit.
        if (bitrate >= 1024 * 1024) {
            float bit = bitrate / (1024f * 1024f);
            if (bit > 100) {
                return String.format("%.0fMbps", bit);
            }
            return String.format("%.1fMbps", bit);
        } else if (bitrate >= 1024) {
            float bit = bitrate / 1024f;
            if (bit > 100) {
                return String.format("%.0fKbps", bit);
            }
            return String.format("%.1fKbps", bit);
        }
        return String.valueOf(bitrate);
    }

    private void initData() {
        srcPath = getIntent().getStringExtra("srcPath");
    }

    /**
     * Example: a 1920x1080 source at 8,000,000 bps with rb_1 and progress 40 gives 480x270 and
     * rate 0.5. displayBitrate is then 4,000,000, while newBitrate is 8,000,000 × 0.25 × 0.5 =
     * 1,000,000.
     */
    private void calculateSize() {
        currentWidth = videoWidth;
        currentHeight = videoHeight;

        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rb_original:
                currentWidth = videoWidth;
                currentHeight = videoHeight;
                break;
            case R.id.rb_1:
                setNewWidthAndHeight(480);
                break;
            case R.id.rb_2:
                setNewWidthAndHeight(1280);
                break;
            case R.id.rb_3:
                setNewWidthAndHeight(1920);
                break;
        }

        // Progress p maps to (p+10)/100, so progress 0 gives 0.1 and progress 90 gives exactly
        // 1.0, the only value that takes the first branch.
        double rate = (mSeekBar.getProgress() + 10) / 100.0;
        if (rate == 1) {
            //视频存在缩放，码率要等比例减少
            if (currentWidth < videoWidth) {
                // 码率=原始码率*（缩放比）*压缩率
                newBitrate = (int) (originBitrate * (currentWidth * 1.0 / videoWidth));
            } else {
                newBitrate = originBitrate;
            }
            // At full rate the label shows the original bitrate even when scaling lowers
            // newBitrate.
            displayBitrate = originBitrate;
        } else {
            newBitrate = (int) (originBitrate * rate);
            displayBitrate = newBitrate;

            //视频存在缩放，码率要等比例减少
            if (currentWidth < videoWidth) {
                // 码率=原始码率*（缩放比）*压缩率
                newBitrate = (int) (originBitrate * (currentWidth * 1.0 / videoWidth) * rate);
            }
        }

        // A result under the floor is raised to MIN_BITRATE, or to originBitrate when the source
        // is already below the floor. For example, a 400,000 bps source whose target comes out at
        // 200,000 ends at 400,000.
        if (newBitrate < MIN_BITRATE) {
            if (MIN_BITRATE > originBitrate) {
                newBitrate = originBitrate;
            } else {
                newBitrate = MIN_BITRATE;
            }
        }

        // Estimate is bytes per second times whole seconds, with both divisions truncating:
        // 1,000,000 bps over 60,500 ms gives 125,000 × 60 = 7,500,000 bytes. It is capped at the
        // real file size, and the full size is shown when newBitrate is not below the original.
        long compressedFileLength = (long) (newBitrate / 8) * (videoDuration / 1000);
        if (compressedFileLength > srcFileLength || newBitrate >= originBitrate) {
            compressedFileLength = srcFileLength;
        }

        String compressedSize = FileUtil.convertStorage(compressedFileLength);
        mTvCurrentBitrate.setText(convertBitrate(displayBitrate));
        mTvSize.setText(Html.fromHtml(getString(R.string.video_compress_size, compressedSize, srcSize)));
    }

    /**
     * Height scales by the same factor as width, keeping the aspect ratio: 1920x1080 at width 1280
     * gives 1280x720. A target wider than the source enlarges it, and calculateSize then applies
     * no width factor to the bitrate.
     */
    private void setNewWidthAndHeight(int width) {
        currentWidth = width;
        double ratio = width * 1.0 / videoWidth;
        currentHeight = (int) (videoHeight * ratio);
    }

    /**
     * 复制文件
     */
    private boolean copyFile(String srcFile, String desFile) {
        File outFile = new File(CompressConstant.VIDEO_COMPRESS_FOLDER);
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        int byteread = 0; // 读取的字节数
        FileInputStream in = null;
        FileOutputStream out = null;

        // Returns false instead of throwing on any open, read or write failure. Both streams are
        // closed in finally either way, and errors on close are ignored.
        try {
            out = new FileOutputStream(desFile);
            in = new FileInputStream(srcFile);
            byte[] buffer = new byte[1024];

            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.flush();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
            }
            if (in != null) try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private void compress() {
        File file = new File(CompressConstant.VIDEO_COMPRESS_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }
        File srcFile = new File(srcPath);
        String fileName = srcFile.getName();
        // Output name is source name plus a timestamp before the extension, e.g. a.mp4 becomes
        // a_<millis>.mp4; a name with no dot gets the timestamp at its end.
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0) dotIndex = fileName.length();
        // Cleared first because the builder is a field kept between runs.
        sb.delete(0, sb.length());
        sb.append(CompressConstant.VIDEO_COMPRESS_FOLDER)
                .append(fileName.substring(0, dotIndex)).append("_").append(System.currentTimeMillis())
                .append(fileName.substring(dotIndex));
        String destPath = sb.toString();

        //用户没有修改视频码率，直接复制文件
        if ((newBitrate == originBitrate || mSeekBar.getProgress() == mSeekBar.getMax()) && (videoWidth == currentWidth && videoHeight == currentHeight)) {
            handleCompressResult(copyFile(srcPath, destPath), destPath);
            return;
        }
        try {
            // Runs synchronously on the worker thread and throws on failure, so success is
            // reported only after process returns.
            VideoProcessor.processor(getApplicationContext())
                    .input(srcPath)
                    .output(destPath)
                    .outWidth(currentWidth)
                    .outHeight(currentHeight)
                    .bitrate(newBitrate)
                    .frameRate(frameRate)
                    .process();
        } catch (Exception e) {
            handleCompressResult(false, null);
            return;
        }
        handleCompressResult(true, destPath);
    }

    /**
     * Called from the worker thread. The busy flag is cleared immediately; dialog dismissal, the
     * toast, the media scan call, the count save and navigation all run on the UI thread.
     */
    private void handleCompressResult(final boolean success, final String destPath) {
        isCompressing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCompressLoadingDialog();
                if (success) {
                    CommonUtils.scanFile(mActivity, destPath);
                    Toast.makeText(VideoCompressActivity.this, "视频压缩成功", Toast.LENGTH_SHORT).show();
                    saveCompressCount();
                    // Passes displayBitrate rather than newBitrate, so the result screen shows the
                    // same value as this screen's label.
                    LookVideoCompressActivity.startMe(VideoCompressActivity.this, destPath, displayBitrate);
                } else {
                    Toast.makeText(VideoCompressActivity.this, "视频压缩失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 保存压缩次数
     */
    private void saveCompressCount() {
        // When payment is needed and the ZIP feature is locked, flags this user id's record as
        // having compressed. The record is created if none exists; otherwise only the first match
        // is updated.
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
            List<UnVipBean> unVipBeanList = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
            if (unVipBeanList == null || unVipBeanList.size() == 0) {
                UnVipBean bean = new UnVipBean();
                bean.setUserID(CacheUtils.getUserID(FeatureEnum.ZIP));
                bean.setHasCompress(true);
                bean.save();
            } else {
                UnVipBean bean = unVipBeanList.get(0);
                bean.setHasCompress(true);
                bean.save();
            }
        }
    }


    /**
     * Built once and reused. It cannot be cancelled, so the user waits until handleCompressResult
     * dismisses it.
     */
    private void showCompressLoadingDialog() {
        if (mCompressLoadingDialog == null) {
            mCompressLoadingDialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setCancelable(false)
                    .setMessage("视频压缩中...").build();
        }
        // The isFinishing check keeps the dialog from being shown on a closing activity.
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
     * With payment needed and the feature locked, one compression is allowed. Once
     * saveCompressCount has flagged the user's record, later taps open the purchase screen
     * instead.
     */
    private void startCompress() {
        //是否需要付费
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
            List<UnVipBean> unVipBeanList = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
            if (unVipBeanList != null && unVipBeanList.size() > 0 && unVipBeanList.get(0).isHasCompress()) {
                PayManager.goToBuyVIP(this);
                return;
            }
        }

        if (isCompressing) {
            return;
        }
        // Set before the message is posted, so a second tap is dropped even before the worker
        // starts.
        isCompressing = true;
        showCompressLoadingDialog();
        mHandler.sendEmptyMessage(EVENT_COMPRESS);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.imageview:
                AppUtils.openFileByType(this, srcPath, "video");
                break;
            case R.id.btn_compress:
                startCompress();
                break;
            case R.id.tv_history:
                VideoHistoryActivity.startMe(this);
                break;
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_compress;
    }

    /**
     * Bound to the looper from initHandler and runs compress to completion there, one message at a
     * time.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == EVENT_COMPRESS) {
                compress();
            }
        }
    }
}
