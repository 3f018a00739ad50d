/*
 * Lets the user re-encode one or more images at a chosen quality, writing timestamped copies into
 * a folder or replacing the originals in place. startMe hands the source paths over through a
 * sticky EventBus event, which the activity receives once init registers it. submit checks a
 * one-time free-use flag, shows a blocking dialog and posts a message to a background
 * HandlerThread. That thread either copies files byte for byte (slider at 100) or JPEG-encodes
 * them, fills completedList, saves records through DBHelper and passes a success flag back to the
 * UI thread. srcPaths, completedList and the option views are read by both the main thread and the
 * worker thread.
 */
package com.dravetix.seven_z.ui;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.dao.UnVipBean;
import com.dravetix.seven_z.db.DBHelper;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.FeatureEnum;
import com.dravetix.seven_z.pay.PayManager;
import com.dravetix.seven_z.utils.CommonUtils;
import com.dravetix.seven_z.utils.CompressConstant;
import com.dravetix.seven_z.utils.CompressMessageEvent;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class ImageComQualityActivity extends BaseActivity {

    private static final int REQUEST_CODE_SELECT_PATH = 1;
    /**
     * Only compared against the path text: when the text still equals it, the folder constant is
     * used directly instead of text plus a separator.
     */
    private static final String DEFAULT_PATH = CompressConstant.IMAGE_COMPRESS_FOLDER;

    /**
     * Message codes sent to MyHandler; submit picks EVENT_COPY only when the slider is at 100.
     */
    private static final int EVENT_COPY = 1; // 只复制
    private static final int EVENT_COMPRESS = 2; // 压缩

    private SeekBar mSeekBar; // 压缩质量进度条
    private TextView mTvProgress; // 压缩质量
    private Button mBtnSelect; // 选择路径按钮
    private CheckBox mCbOverride; // true：覆盖原文件，false：保存到固定文件夹
    private TextView mEtPath; // 压缩图片保存路径

    /**
     * Output paths in the order they were produced; in override mode they are the original source
     * paths. Cleared at each submit and after a failure cleanup.
     */
    private List<String> completedList; // 已完成的文件列表
    private AlertDialog mCompressLoadingDialog; // 正在压缩图片的Dialog
    
    private DBHelper mDBHelper;
    private TextView mTvSize;
    /**
     * Set only by the sticky event handler; every worker method iterates over it.
     */
    private String[] srcPaths;
    /**
     * Bound to a background looper, so copying, decoding and encoding stay off the main thread.
     */
    private MyHandler mHandler;

    /**
     * 启动activity
     *
     * @param context
     */
    public static void startMe(Context context, String[] data) {
        // The activity is started before the event is posted, so the event must be sticky:
        // EventBus keeps it until the new instance registers in init and receives it.
        context.startActivity(new Intent(context, ImageComQualityActivity.class));
        CompressMessageEvent.TransactionDataMessageEvent event = new CompressMessageEvent.TransactionDataMessageEvent();
        event.data = data;
        EventBus.getDefault().postSticky(event);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_compress_quality;
    }

    @Override
    public void init() {
        mDBHelper = new DBHelper(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setOnClickListener(this);

        mSeekBar = findViewById(R.id.seekbar);
        mTvSize = findViewById(R.id.tv_size);
        mTvProgress = findViewById(R.id.tv_progress);
        mEtPath = findViewById(R.id.et_path);
        mEtPath.setFocusable(false);
        mBtnSelect = findViewById(R.id.btn_select);
        mBtnSelect.setOnClickListener(this);
        mCbOverride = findViewById(R.id.cb_override);
        mCbOverride.setOnCheckedChangeListener(mOnCheckedChangeListener);

        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // On these versions the folder picker, its tip and the override option are hidden, so
        // reset leaves output in the default folder with override off.
        boolean isAndroidRVersion = FileUtil.isAndroidRVersion(this);
        mBtnSelect.setVisibility(isAndroidRVersion ?View.GONE : View.VISIBLE);
        findViewById(R.id.tvChooseTips).setVisibility(isAndroidRVersion ?View.GONE : View.VISIBLE);
        findViewById(R.id.llOverride).setVisibility(isAndroidRVersion ?View.GONE : View.VISIBLE);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mTvProgress.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The handler must exist before submit can be clicked; reset sets progress 100, which also
        // fills the progress label through the listener above.
        initHandler();
        reset(); // 首次初始化默认值

        // Registered last because registering on the main thread delivers the pending sticky event
        // at once, and its handler needs mTvSize already bound.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void processTransactionDataMessageEvent(CompressMessageEvent.TransactionDataMessageEvent event) {
        // 移除该粘性事件
        EventBus.getDefault().removeStickyEvent(event);
        // Removing the sticky event first stops a later registration from receiving the same paths
        // again.
        srcPaths = (String[]) event.data;
        completedList = new ArrayList<>(srcPaths.length);

        // inJustDecodeBounds reads only the header, so no pixel memory is allocated; the label
        // shows, for example, the converted byte size and "1920×1080".
        if (srcPaths != null && srcPaths.length == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPaths[0], options);
            int width = options.outWidth;
            int height = options.outHeight;
            String imageSize = FileUtil.convertStorage(new File(srcPaths[0]).length());
            mTvSize.setText(getString(R.string.current_image_size, imageSize, width + "×" + height));
            mTvSize.setVisibility(View.VISIBLE);
        }
    }

    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        mHandler = new MyHandler(handlerThread.getLooper());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_select: // 选择路径
                openSelectFile();
                break;
            case R.id.btn_reset: // 重置
                reset();
                break;
            case R.id.btn_submit: // 提交
                submit();
                break;
            case R.id.iv_back: // 关闭
            case R.id.tv_title: // 关闭
                finish();
                break;
        }
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With override on, output goes back to each source path, so the folder picker and
            // path field are greyed and disabled.
            if (isChecked) {
                mBtnSelect.setEnabled(false);
                mBtnSelect.setTextColor(Color.parseColor("#999999"));
                mEtPath.setBackgroundResource(R.drawable.button_disable_bg);
                mEtPath.setTextColor(Color.parseColor("#999999"));
            } else {
                mBtnSelect.setEnabled(true);
                mBtnSelect.setTextColor(ContextCompat.getColor(ImageComQualityActivity.this,R.color.home_title));
                mEtPath.setBackgroundResource(R.drawable.button_bg);
                mEtPath.setTextColor(ContextCompat.getColor(ImageComQualityActivity.this,R.color.black  ));
            }
        }
    };

    private void showImageCompressDialog() {
        // Built lazily once and reused; it is not cancelable, so the user cannot act while the
        // worker runs. The isFinishing check avoids showing a dialog on a closing window.
        if (mCompressLoadingDialog == null) {
            mCompressLoadingDialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setCancelable(false)
                    .setMessage("图片压缩中...")
                    .build();
        }
        if (!isFinishing() && !mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.show();
        }
    }

    /**
     * 提交，开始压缩
     */
    private void submit() {
        // When payment is required and the feature is not unlocked, a stored record with
        // hasCompress set sends the user to purchase; saveCompressCount sets that flag after a
        // success, so only one successful run is free.
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
            List<UnVipBean> unVipBeans = LitePal.findAll(UnVipBean.class);
            if (unVipBeans != null && unVipBeans.size() > 0) {
                UnVipBean unVipBean = unVipBeans.get(0);
                if (unVipBean.isHasCompress()) {
                    PayManager.goToBuyVIP(this);
                    return;
                }
            }
        }
        showImageCompressDialog();
        completedList.clear();

        // Quality 100 means no re-encoding, so files are copied unchanged instead of being decoded
        // and re-saved.
        if (mSeekBar.getProgress() == 100) {
            // 只复制
            mHandler.sendEmptyMessage(EVENT_COPY);
        } else {
            // 进行压缩
            mHandler.sendEmptyMessage(EVENT_COMPRESS);
        }
    }

    /**
     * 打开文件预览页选取保存路径
     */
    private void openSelectFile() {
        // The chosen folder comes back through onActivityResult under REQUEST_CODE_SELECT_PATH.
        PastFilePreviewActivity.startMe(this, 5, REQUEST_CODE_SELECT_PATH);
    }

    /**
     * 重置为默认值
     */
    private void reset() {
        // Unchecking fires the checked-change listener only if the box was checked, re-enabling
        // the picker.
        mCbOverride.setChecked(false);
        mEtPath.setText(DEFAULT_PATH);
        mSeekBar.setProgress(100);
    }

    /**
     * Messages run one at a time on the worker looper, so a second submit is queued behind the
     * first.
     */
    private class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_COPY:
                    copyImageFiles();
                    break;
                case EVENT_COMPRESS:
                    compressQualityImages();
                    break;
            }
        }
    }

    /**
     * In override mode a copy onto itself changes nothing, so each source path counts as done
     * without touching the file; otherwise files are copied in order until the first failure.
     */
    private void copyImageFiles() {
        boolean success;
        if (mCbOverride.isChecked()) {
            // 覆盖原文件，只记录原文件路径
            success = true;
            for (int i = 0 ; i < srcPaths.length ; i ++) {
                completedList.add(srcPaths[i]);
                mDBHelper.saveCompressImagePath(srcPaths[i]);
            }
        } else {
            // A custom folder gets "/" appended because copyImage concatenates the file name
            // directly, e.g. "/sdcard/Pics" becomes "/sdcard/Pics/a_123.jpg".
            String destPath = TextUtils.equals(DEFAULT_PATH, mEtPath.getText()) ? CompressConstant.IMAGE_COMPRESS_FOLDER : mEtPath.getText().toString() + "/";

            int i, count = 0;
            for(i = 0; i < srcPaths.length; i ++) {
                if (copyImage(srcPaths[i], destPath)) {
                    count ++;
                } else {
                    break;
                }
            }
            // The loop breaks on the first failed copy, so count reaches srcPaths.length only when
            // every file was copied.
            success = count == srcPaths.length;
            // 保存压缩记录
            if (success) {
                // Records are saved only on full success; after a failure handleCompressResult
                // deletes the partial outputs.
                for (i = 0 ; i < completedList.size() ; i ++) {
                    mDBHelper.saveCompressImagePath(completedList.get(i));
                }
            }
        }
        handleCompressResult(success);
    }

    /**
     * On success the new path is recorded for later cleanup or display, and a media scan makes it
     * visible in the gallery.
     */
    private boolean copyImage(String imgPath, String destPath) {
        String name =buildCompressFileName(imgPath);
        destPath += name;
        boolean isSuccess = copyFile(imgPath, destPath);
        if (isSuccess) {
            completedList.add(destPath);
            CommonUtils.scanFile(mActivity, destPath);
        }
        return isSuccess;
    }

    private boolean copyFile(String oldPath, String newPath){
        // Identical source and target paths are reported as success without opening any stream.
        if (TextUtils.equals(oldPath, newPath)) {
            return true;
        }
        File file = new File(newPath);
        File parent = file.getParentFile();
        if ( !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try{
            // Copies in 1 KB chunks until read returns -1 at end of stream; any exception falls
            // through to return false. Each stream is closed in its own try, so a failure closing
            // one does not skip the other.
            byte[] bytes = new byte[1024];
            fos = new FileOutputStream(newPath);
            fis = new FileInputStream(oldPath);
            int len;
            while ((len = fis.read(bytes)) != -1){
                fos.write(bytes, 0, len);
            }
            fos.flush();
            return true;
        }catch (FileNotFoundException e){
        }catch (IOException e){
        }finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {}
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {}
        }
        return false;
    }
    /**
     * 构建文件名
     * @param oldPath
     * @return
     */
    private String buildCompressFileName(String oldPath) {
        // Inserts "_" and the current millis before the last dot: "photo.jpg" becomes
        // "photo_1000.jpg", "a.b.png" becomes "a.b_1000.png", and "README" with no dot becomes
        // "README_1000".
        File file = new File(oldPath);
        String oldName = file.getName();
        int index = oldName.lastIndexOf(".");
        // 没有扩展名时追加到文件名末尾
        if (index < 0) {
            index = oldName.length();
        }
        StringBuilder newName = new StringBuilder(oldName);
        long millis = System.currentTimeMillis();
        newName.insert(index, "_" + millis);
        return newName.toString();
    }

    private void handleCompressResult(boolean success) {
        // Called from the worker thread; the dialog, Toasts and activity starts must run on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissImageCompressLoadingDialog();
                if (success) {
                    Toast.makeText(ImageComQualityActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                    saveCompressCount();
                    // Several sources open the history screen; a single one opens a viewer on
                    // completedList's first entry, which is the output path or, in override mode,
                    // the original. The posted event lets subscribed screens close as well.
                    if (srcPaths.length > 1) {
                        ImageHistoryActivity.startMe(mActivity);
                    } else {
                        ShowImageActivity.startMe(mActivity, completedList.get(0));
                    }
                    EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                    finish(); // 成功后关闭当前activity
                } else {
                    // The failure path removes outputs from this run and leaves the activity open
                    // so the user can retry.
                    deleteCompletedImageFile(); // 删除已经复制的文件
                    Toast.makeText(ImageComQualityActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveCompressCount() {
        // Same condition as the gate in submit; creates the record if none exists, otherwise marks
        // the first one, consuming the free use.
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
            List<UnVipBean> unVipBeans = LitePal.findAll(UnVipBean.class);
            if (unVipBeans == null || unVipBeans.size() == 0) {
                UnVipBean unVipBean = new UnVipBean();
                unVipBean.setHasCompress(true);
                unVipBean.save();
            } else {
                UnVipBean unVipBean = unVipBeans.get(0);
                unVipBean.setHasCompress(true);
                unVipBean.save();
            }
        }

    }

    /**
     * 失败，删除已生成的文件
     */
    private void deleteCompletedImageFile() {
        // The inner loop breaks on a match, so j equals srcPaths.length only when the entry
        // matches no source; originals recorded in override mode are therefore never deleted. E.g.
        // [a.jpg (a source), out/a_5.jpg] deletes only out/a_5.jpg.
        int i, j;
        for (i = 0; i < completedList.size(); i++) {
            for (j = 0; j < srcPaths.length; j++) {
                // 如果是原文件，不删除
                if (completedList.get(i).equals(srcPaths[j])) break;
            }
            if (j == srcPaths.length) {
                deleteImageFile(completedList.get(i));
            }
        }
        completedList.clear();
    }

    /**
     * 关闭正在压缩图片Dialog
     */
    private void dismissImageCompressLoadingDialog() {
        // Nothing to dismiss if the dialog was never built.
        if (mCompressLoadingDialog == null) {
            return;
        }
        if (!isFinishing() && mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.dismiss();
        }
    }

    /**
     * 压缩图片
     */
    private void compressQualityImages() {
        // The options are read once, then files are processed in order; i counts successes and
        // stops at the first failure, so it equals srcPaths.length only when all succeed.
        boolean success;
        int i = 0;
        boolean override = mCbOverride.isChecked();
        int quality = mSeekBar.getProgress();
        for (String path : srcPaths) {
            if (compressQuality(quality, path, override)) {
                i ++;
            } else {
                break;
            }
        }

        success = i == srcPaths.length;
        // 保存压缩记录
        if (success) {
            for (i = 0 ; i < completedList.size() ; i ++) {
                mDBHelper.saveCompressImagePath(completedList.get(i));
            }
        }
        handleCompressResult(success);
    }

    /**
     * Override writes first to the source path plus "_temp", and the original is replaced only
     * after encoding succeeds. A computed target equal to the source is handled the same way.
     */
    private boolean compressQuality(int quality, String imagePath, boolean isOverride) {
        Bitmap bit;
        String name = buildCompressFileName(imagePath);
        String destPath;
        if (isOverride) {
            destPath = imagePath + "_temp";
        } else {
            if (TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
                destPath = CompressConstant.IMAGE_COMPRESS_FOLDER + name;
            } else {
                destPath = mEtPath.getText().toString() + "/" + name;
            }
            if (TextUtils.equals(destPath, imagePath)) {
                isOverride = true;
                destPath += "_temp";
            }
        }
        File file = new File(destPath);
        File parent = file.getParentFile();
        if ( !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        boolean isSuccess;
        //非png格式的图片降低压缩质量
        if (!TextUtils.equals(FileUtil.getExtFromFilename(imagePath).toLowerCase(), "png"))
            quality *= 0.6;
        try {
            bit = BitmapFactory.decodeFile(imagePath);
            // A file that cannot be decoded fails before any output file is created.
            if (bit == null) return false;
            fos = new FileOutputStream(destPath);
            // Output is always JPEG whatever the source format; compress returns false when
            // encoding fails.
            isSuccess = bit.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            isSuccess = false;
        } catch (IOException e) {
            isSuccess = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        if (isSuccess) {
            // The temp file replaces the original only if MediaStore removed the original's row;
            // otherwise the temp is removed too and this file fails.
            if (isOverride) {
                String tempPath;
                File oldFile = new File(imagePath);
                File newFile = new File(tempPath = destPath);
                if (deleteImageFile(imagePath)) {
                    newFile.renameTo(oldFile);
                    destPath = imagePath;
                    // The original path is recorded so the failure cleanup in
                    // deleteCompletedImageFile will not delete it.
                    completedList.add(imagePath);
                } else {
                    deleteImageFile(tempPath);
                    return false;
                }
            } else {
                completedList.add(destPath);
            }
            // Rescans the final path, the replaced original or the new copy, so the gallery shows
            // current content.
            CommonUtils.scanFile(mActivity, destPath);
        }
        return isSuccess;
    }

    /**
     * 删除相册里的图片文件
     * @param imgPath 图片路径
     * @return 是否删除成功
     */
    private boolean deleteImageFile(String imgPath) {
        // Removes MediaStore image rows whose DATA column equals the path; a path with no indexed
        // row yields count 0 and returns false.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mResolver = getContentResolver();
        String select = MediaStore.Images.Media.DATA + "=?";
        int count = mResolver.delete(uri, select, new String[]{imgPath});
        return count > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; an empty result falls back to the default folder.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PATH: // 选取的压缩图片保存路径
                String destPath = data.getStringExtra("destPath");
                if (TextUtils.isEmpty(destPath)) {
                    mEtPath.setText(DEFAULT_PATH);
                } else {
                    mEtPath.setText(destPath);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops event delivery to this destroyed instance.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
