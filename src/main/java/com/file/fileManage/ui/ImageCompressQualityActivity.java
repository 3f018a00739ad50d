/*
 * Lets the user recompress images passed in by path at a chosen JPEG quality, or copy them
 * unchanged when the quality is 100. Results either overwrite the sources or land as timestamped
 * files in a picked or default folder. init reads the paths, wires the views and starts a private
 * background looper. submit checks a one-time allowance for non-paying users, shows a
 * non-cancelable spinner and posts EVENT_COPY or EVENT_COMPRESS to that looper. The worker methods
 * append each output path to completedList and record them in DBHelper only when the whole batch
 * succeeds; handleCompressResult then returns to the UI thread to open a result screen or delete
 * what was created.
 */
package com.file.fileManage.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.dao.UnVipBean;
import com.file.fileManage.db.DBHelper;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.utils.CommonUtils;
import com.file.fileManage.utils.CompressConstant;
import com.file.fileManage.utils.CompressMessageEvent;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * 图片质量压缩页面
 */

public class ImageCompressQualityActivity extends BaseActivity {

    /**
     * Display label rather than a real path: the path builders compare the path field against it
     * and substitute CompressConstant.IMAGE_COMPRESS_FOLDER when it matches.
     */
    private final static String DEFAULT_PATH = "手机：/手机相册/图片压缩";
    private final static int REQUEST_CODE_SELECT_PATH = 1;
    /**
     * Message codes handled by MyHandler; submit picks one per run.
     */
    private final static int EVENT_COPY = 1;
    private final static int EVENT_COMPRESS = 2;

    /**
     * Set once from the launching intent and read by both the UI thread and the worker.
     */
    private String[] srcPaths; //原始图片路径
    /**
     * Output paths of the current run, in processing order; used to record results, to open the
     * single result, and to roll back on failure.
     */
    private List<String> completedList; //完成图片处理

    private MyHandler mHandler;
    private DBHelper mDBHelper;

    private SeekBar mSeekBar;
    private TextView mTvSize;
    private TextView mTvProgress;
    private TextView mEtPath;
    private Button mBtnSelect;
    private CheckBox mCbOverride;
    private AlertDialog mCompressLoadingDialog;

    /**
     * @param context  上下文
     * @param paths      传输进来的图片路径
     */
    public static void startMe(Context context, String[] paths) {
        // The extra key must match the lookup in init.
        Intent intent = new Intent(context, ImageCompressQualityActivity.class);
        intent.putExtra("paths", paths);
        context.startActivity(intent);
    }

    @Override
    public void init() {
        srcPaths = getIntent().getStringArrayExtra("paths");
        completedList = new ArrayList<>(srcPaths.length);
        mDBHelper = new DBHelper(this);

        ImageView mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        TextView mTvTitle = findViewById(R.id.tv_title);
        mTvTitle.setOnClickListener(this);
        mSeekBar = findViewById(R.id.seekbar);
        mTvSize = findViewById(R.id.tv_size);
        mTvProgress = findViewById(R.id.tv_progress);
        mEtPath = findViewById(R.id.et_path);
        // The path field cannot be typed into; it changes only through reset and onActivityResult.
        mEtPath.setFocusable(false);
        mBtnSelect = findViewById(R.id.btn_select);
        mBtnSelect.setOnClickListener(this);
        mCbOverride = findViewById(R.id.cb_override);
        mCbOverride.setOnCheckedChangeListener(mOnCheckedChangeListener);
        //重置
        Button mBtnReset = findViewById(R.id.btn_reset);
        mBtnReset.setOnClickListener(this);
        //确定
        Button mBtnSubmit = findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);

        // The progress value is the quality later handed to compressQuality; the label simply
        // mirrors it.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mTvProgress.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // With exactly one image, its file size and pixel dimensions are shown; inJustDecodeBounds
        // reads only the header, so no pixel buffer is allocated.
        if (srcPaths != null && srcPaths.length == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPaths[0], options);
            int width = options.outWidth;
            int height = options.outHeight;

            File srcFile = new File(srcPaths[0]);
            String size = FileUtil.convertStorage(srcFile.length());
            mTvSize.setText(getString(R.string.current_image_size, size, width + "×" + height));
            mTvSize.setVisibility(View.VISIBLE);
        }

        initHandler();
    }

    private void initHandler() {
        // A dedicated looper serialises the copy and compress jobs on one background thread; it is
        // quit in onDestroy.
        HandlerThread mCompressThread = new HandlerThread("");
        mCompressThread.start();
        mHandler = new MyHandler(mCompressThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely still runs messages already due, such as a job posted just before, and then
        // stops the background thread.
        mHandler.getLooper().quitSafely();
    }

    /**
     * In overwrite mode the destination folder is ignored, so the picker and path field are greyed
     * out; unchecking restores their normal colors.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mBtnSelect.setEnabled(false);
                mBtnSelect.setTextColor(Color.parseColor("#999999"));
                mEtPath.setBackgroundResource(R.drawable.button_disable_bg);
                mEtPath.setTextColor(Color.parseColor("#999999"));
            } else {
                mBtnSelect.setEnabled(true);
                mBtnSelect.setTextColor(ContextCompat.getColor(ImageCompressQualityActivity.this, R.color.home_title));
                mEtPath.setBackgroundResource(R.drawable.button_bg);
                mEtPath.setTextColor(ContextCompat.getColor(ImageCompressQualityActivity.this, R.color.black));
            }
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.btn_select:
                openSelectFile();
                break;
            case R.id.btn_reset:
                reset();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    private void showImageCompressDialog() {
        // Built lazily once and reused; because it is non-cancelable, the user cannot interact
        // while a job runs.
        if (mCompressLoadingDialog == null) {
            mCompressLoadingDialog = new SpotsDialog.Builder().setContext(this)
                    .setCancelable(false)
                    .setMessage("图片压缩中...")
                    .build();
        }
        // Skips showing when the activity is finishing, since a window cannot be attached to a
        // closing activity.
        if (!isFinishing() && !mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.show();
        }
    }

    private void submit() {
        // When payment applies and the ZIP feature is locked, a user whose first matching
        // UnVipBean already has hasCompress set goes to the purchase screen instead. That flag is
        // set by saveCompressCount after a successful run, so the first run is free.
        if (CacheUtils.isNeedPay()) {
            if (!CacheUtils.canUse(FeatureEnum.ZIP)) {
                List<UnVipBean> beans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                if (beans != null && beans.size() > 0) {
                    if (beans.get(0).isHasCompress()) {
                        PayManager.goToBuyVIP(ImageCompressQualityActivity.this);
                        return;
                    }
                }
            }
        }
        showImageCompressDialog();
        // Drops the previous run's paths so that rollback and database recording see only this
        // run.
        completedList.clear();
        // Quality 100 skips recompression and copies bytes as they are; for example, progress 80
        // posts EVENT_COMPRESS instead.
        if (100 == mSeekBar.getProgress()) {
            // 拷贝图片
            mHandler.sendEmptyMessage(EVENT_COPY);
        } else {
            // 压缩图片质量
            mHandler.sendEmptyMessage(EVENT_COMPRESS);
        }
    }

    private void openSelectFile() {
        //选择文件路径
        PastFileViewActivity.startMe(ImageCompressQualityActivity.this,5,REQUEST_CODE_SELECT_PATH);
    }

    private void reset() {
        // Unchecking also fires the checkbox listener, which re-enables the picker; progress 100
        // puts the next submit into copy mode.
        mCbOverride.setChecked(false);
        mEtPath.setText(DEFAULT_PATH);
        mSeekBar.setProgress(100);
    }

    /**
     * Runs on the compress thread through MyHandler.
     */
    private void copyImageFiles() {
        boolean result = true;
        // Copying onto the source itself changes nothing, so in overwrite mode the source paths
        // are recorded as the results and no file is touched.
        if (mCbOverride.isChecked()) {
            for (int i = 0; i < srcPaths.length; i++) {
                completedList.add(srcPaths[i]);
                mDBHelper.saveCompressImagePath(srcPaths[i]);
            }
        } else {
            String dstFolder;
            if (TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
                dstFolder = CompressConstant.IMAGE_COMPRESS_FOLDER;
            } else {
                // A picked folder gets a separator appended because copyImage joins the folder and
                // file name by plain concatenation.
                dstFolder = mEtPath.getText().toString() + "/";
            }
            int i;
            // Stops at the first failed copy; files copied before it stay in completedList so the
            // failure handler can delete them.
            for (i = 0; i < srcPaths.length; i++) {
                if (!copyImage(srcPaths[i], dstFolder)) {
                    break;
                }
            }
            if (i != srcPaths.length) {
                result = false;
            }
            // Paths are recorded in the database only when every image was copied.
            if (result) {
                for (int j = 0; j < completedList.size(); j++) {
                    mDBHelper.saveCompressImagePath(completedList.get(j));
                }
            }
        }
        handleCompressResult(result);
    }

    /**
     * 拷贝一张图片
     */
    private boolean copyImage(String srcPath, String dstFolder) {
        // The timestamp suffix keeps the copy's name distinct from the source's name, even inside
        // the same folder.
        String imageName = buildCompressFileName(srcPath); //图片名称
        String dstPath = dstFolder + imageName;
        boolean result = copyFile(srcPath, dstPath);
        if (result) {
            completedList.add(dstPath);
            CommonUtils.scanFile(mActivity, dstPath);
        }
        return result;
    }

    /**
     * 拷贝文件
     */
    private boolean copyFile(String srcFilePath, String dstFilePath) {
        // Opening an output stream on the source itself would truncate it before reading, so an
        // identical path counts as already copied.
        if (TextUtils.equals(srcFilePath, dstFilePath)) {
            return true;
        }
        File file = new File(dstFilePath);
        File parentFile = file.getParentFile();
        // The mkdirs result is not checked; if the folder still cannot be created, the
        // FileOutputStream below throws FileNotFoundException and the copy returns false.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        int byteread;
        byte[] buffer = new byte[1024];
        FileOutputStream fs = null;
        FileInputStream inStream = null;
        try {
            fs = new FileOutputStream(dstFilePath);
            inStream = new FileInputStream(srcFilePath);
            // Copies in 1 KB chunks until read reports end of stream with -1.
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            fs.flush();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Inserts "_<millis>" before the last dot, e.g. "a.jpg" becomes "a_1700000000000.jpg". A name
     * with no dot gets it at the end.
     */
    private String buildCompressFileName(String srcPath) {
        File file = new File(srcPath);
        String fileName = file.getName();
        // Uses the last dot, so "a.b.jpg" becomes "a.b_<millis>.jpg".
        int index = fileName.lastIndexOf(".");
        // no extension: append the timestamp at the end
        if (index < 0) index = fileName.length();
        StringBuilder builder = new StringBuilder(fileName);
        builder.insert(index, "_" + System.currentTimeMillis());
        return builder.toString();
    }

    /**
     * 处理压缩结果
     */
    private void handleCompressResult(final boolean succ) {
        // Called from the worker thread, so the dialog, toasts and navigation are moved onto the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissImageCompressLoadingDialog();
                if (succ) {
                    Toast.makeText(ImageCompressQualityActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                    //统计一次
                    saveCompressCount();
                    // Batches go to the history screen. For a single source, each success path
                    // adds exactly one entry, so completedList.get(0) is that image's result.
                    if (srcPaths.length > 1) {
                        //批量压缩结束，跳转到图片页面，刷新一下页面
                        ImageHistoryActivity.startMe(mActivity);
                    } else {
                        LookImageActivity.startMe(mActivity, completedList.get(0));
                    }
                    //结束界面
                    EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                    finish();
                } else {
                    //压缩出现问题，清理文件
                    deleteCompletedImageFile();
                    Toast.makeText(ImageCompressQualityActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Marks the free allowance as used, either on a new UnVipBean for this user ID or on the first
     * existing match; LitePal's save inserts or updates accordingly.
     */
    private void saveCompressCount() {
        if (CacheUtils.isNeedPay()) {
            if (!CacheUtils.canUse(FeatureEnum.ZIP)) {
                List<UnVipBean> beans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                if (beans == null || beans.size() == 0) {
                    UnVipBean bean = new UnVipBean();
                    bean.setUserID(CacheUtils.getUserID(FeatureEnum.ZIP));
                    bean.setHasCompress(true);
                    bean.save();
                } else {
                    UnVipBean bean = beans.get(0);
                    bean.setHasCompress(true);
                    bean.save();
                }
            }
        }

    }

    /**
     * Any entry equal to a source path is skipped, so overwrite-mode results, which are the
     * sources themselves, are never deleted.
     */
    private void deleteCompletedImageFile() {
        boolean ignore;
        for (int i = 0; i < completedList.size(); i++) {
            ignore = false;
            for (int j = 0; j < srcPaths.length; j++) {
                if (completedList.get(i).equals(srcPaths[j])) {
                    //源图片路径与待删除路径重复，不删除该路径
                    ignore = true;
                    break;
                }
            }
            if (!ignore) {
                deleteImageFile(completedList.get(i));
            }
        }
        completedList.clear();
    }

    private void dismissImageCompressLoadingDialog() {
        if (mCompressLoadingDialog == null) {
            return;
        }
        if (!isFinishing() && mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.dismiss();
        }
    }

    private void compressQualityImages() {
        // Both settings are read once per batch, so every image in the run uses the same values.
        boolean override = mCbOverride.isChecked(); //是否覆盖源文件
        int quality = mSeekBar.getProgress();

        boolean result = true;
        int i;
        for (i = 0; i < srcPaths.length; i++) {
            if (!compressQuality(quality, srcPaths[i], override)) {
                break;
            }
        }
        // The loop index reaching the end means no image failed; an earlier break leaves partial
        // results in completedList for rollback.
        if (i == srcPaths.length) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            for (int j = 0; j < completedList.size(); j++) {
                mDBHelper.saveCompressImagePath(completedList.get(j));
            }
        }
        handleCompressResult(result);
    }

    /**
     * 压缩单张图片
     *
     * @param quality       图片质量，1-100
     * @param srcFilePath   源文件路径
     * @param isOverrideSrc 是否覆盖源文件
     */
    private boolean compressQuality(int quality, String srcFilePath, boolean isOverrideSrc) {
        String fileName = buildCompressFileName(srcFilePath); //图片名称
        String outFilePath;
        boolean needRename = false; //是否需要重新命名
        // Overwriting first writes to a "_temp" sibling, so the original stays intact until the
        // compressed file is complete.
        if (isOverrideSrc) {
            needRename = true;
            outFilePath = srcFilePath + "_temp";
        } else {
            if (TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
                outFilePath = CompressConstant.IMAGE_COMPRESS_FOLDER + fileName;
            } else {
                outFilePath = mEtPath.getText().toString() + "/" + fileName;
            }
            // A picked folder that yields exactly the source path is handled like overwrite,
            // through a temp file and a rename.
            if (TextUtils.equals(outFilePath, srcFilePath)) {
                //目标路径和源路径一致，需要重新命名
                needRename = true;
                outFilePath += "_temp";
            }
        }
        File file = new File(outFilePath);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        String imgExt = FileUtil.getExtFromFilename(srcFilePath);
        // Non-PNG sources get their quality scaled by 0.6 and truncated: 80 becomes 48, 100
        // becomes 60, 1 becomes 0. PNG keeps the slider value. Output is always JPEG whatever the
        // extension.
        if (!TextUtils.equals(imgExt.toLowerCase(), "png")) {
            //非png格式的图片，质量再乘以0.6的因子
            quality = (int) (quality * 0.6);
        }

        FileOutputStream fos = null;
        boolean result;
        try {
            // decodeFile returns null for an unreadable image, which fails before any output
            // file is created.
            Bitmap bm = BitmapFactory.decodeFile(srcFilePath);
            if (bm == null) {
                return false;
            }
            fos = new FileOutputStream(outFilePath);
            // compress returns false when the bitmap cannot be encoded to the stream; that result
            // decides success.
            result = bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        if (result) {
            // The source is removed through the MediaStore. If no row was deleted, the temp output
            // is removed as well and the image counts as failed, which leaves the original
            // untouched.
            if (needRename) {
                //进行重命名
                File srcFile = new File(srcFilePath);
                File destFile = new File(outFilePath);
                boolean deleteSrc = deleteImageFile(srcFilePath);
                if (!deleteSrc) {
                    //删除源文件失败，停止操作，删除新压缩文件
                    deleteImageFile(outFilePath);
                    return false;
                }

                // After the rename the result lives at the source path, which is what
                // completedList records and the scan targets.
                destFile.renameTo(srcFile);
                completedList.add(srcFilePath);
            } else {
                completedList.add(outFilePath);
            }
            CommonUtils.scanFile(mActivity, needRename ? srcFilePath : outFilePath);
        }
        return result;
    }

    /**
     * 删除媒体库图片
     */
    private boolean deleteImageFile(String filePath) {
        // Deletes MediaStore image rows whose DATA column equals the path, reporting success only
        // when at least one row went away. A file the media library does not index therefore
        // reports false.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        return mContentResolver.delete(uri, MediaStore.Images.Media.DATA + "=?", new String[]{filePath}) > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current path unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PATH:
                String destPath = data.getStringExtra("destPath");
                // An empty result falls back to the default label, which maps back to the default
                // folder.
                if (TextUtils.isEmpty(destPath)) {
                    mEtPath.setText(DEFAULT_PATH);
                } else {
                    mEtPath.setText(destPath);
                }
                break;
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_compress_quality;
    }

    /**
     * Bound to the compress thread's looper, so copy and compress jobs run one at a time in the
     * order they were posted.
     */
    private class MyHandler extends Handler {
        MyHandler(Looper lp) {
            super(lp);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_COPY: //拷贝
                    copyImageFiles();
                    break;
                case EVENT_COMPRESS: //压缩
                    compressQualityImages();
                    break;
            }
        }
    }
}
