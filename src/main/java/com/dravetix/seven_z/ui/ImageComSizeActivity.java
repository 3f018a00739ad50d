/*
 * Resizes one image file to a width and height the user enters, and writes the result either to a
 * folder or over the original. init reads the path from the launching intent, reads only the image
 * bounds and fills two fields that text watchers keep in the original aspect ratio. On submit the
 * input is checked, users who must pay may be sent to buy instead, and a message goes to a
 * background HandlerThread. That thread copies the file when the size is unchanged, or decodes,
 * scales and re-encodes it otherwise. It then hands the outcome to the UI thread, which records
 * the path, asks for a media scan, opens a viewer and finishes.
 */
package com.dravetix.seven_z.ui;

import android.app.Activity;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dravetix.seven_z.utils.ConvertUtils;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Fields are shared between the UI thread and the HandlerThread: views, original dimensions and
 * the output path are set on the UI thread, while the worker reads the override box and path field
 * when it builds the output file.
 */
public class ImageComSizeActivity extends BaseActivity {

    /**
     * The path field holds this exact string until a folder is picked; copyImageFile and
     * compressBitmap compare against it to choose where the file goes.
     */
    private static final String DEFAULT_PATH = CompressConstant.IMAGE_COMPRESS_FOLDER;
    /**
     * Smallest accepted width or height in pixels: submit rejects 9x500 but accepts 10x10.
     */
    private static final int MIN_SIZE = 10;
    /**
     * Message codes for MyHandler: EVENT_COPY when the requested size equals the original,
     * EVENT_COMPRESS_BITMAP when scaling is needed.
     */
    private static final int EVENT_COPY = 1;
    private static final int EVENT_COMPRESS_BITMAP = 2;
    /**
     * Request code matched in onActivityResult for the folder picker.
     */
    private static final int REQUEST_CODE_SELECT_PATH = 1;
    /**
     * Tell each MyTextWatcher which field it is attached to, so it knows which field it reads and
     * which one it rewrites.
     */
    private static final int TYPE_WIDTH = 1;
    private static final int TYPE_HEIGHT = 2;

    private EditText mEtWidth;
    private EditText mEtHeight;
    private CheckBox mCbOverride;
    private TextView mTvSize;

    /**
     * Original pixel size from the bounds-only decode; the watchers use it as the upper limit, and
     * compressMeasure uses it to choose between copying and scaling.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Same values as imageWidth and imageHeight, kept as doubles so the aspect-ratio division in
     * the watchers is done in floating point, not integer arithmetic.
     */
    private double preWidth;
    private double preHeight;

    private TextView mEtPath;
    private Button mBtnSelect;

    /**
     * compressPath is set only after a successful write and is the path that is saved, scanned and
     * shown.
     */
    private String srcPath;
    private String compressPath;

    private DBHelper mDBHelper;
    private AlertDialog mCompressLoadingDialog;
    /**
     * Bound to a background looper; all file copying, decoding and encoding goes through it.
     */
    private MyHandler mHandler;

    /**
     * The path goes in the "path" extra that init reads back.
     */
    public static void startMe(Context context, String path) {
        Intent intent = new Intent(context, ImageComSizeActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_compress_size;
    }

    @Override
    public void init() {
        // The rest of init depends on srcPath: the bounds decode, the file length and the name of
        // every output file.
        srcPath = getIntent().getStringExtra("path");
        mDBHelper = new DBHelper(this);
        initHandler();

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setOnClickListener(this);

        mEtWidth = findViewById(R.id.et_width);
        mEtHeight = findViewById(R.id.et_height);
        mTvSize = findViewById(R.id.tv_size);
        mEtPath = findViewById(R.id.et_path);
        mEtPath.setFocusable(false);
        mBtnSelect = findViewById(R.id.btn_select);
        mBtnSelect.setOnClickListener(this);
        mCbOverride = findViewById(R.id.cb_override);
        mCbOverride.setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // Must run before the fields are filled below, since it sets imageWidth and imageHeight.
        initWidthAndHeight();

        String sizeStr = FileUtil.convertStorage(new File(srcPath).length());

        // When this is true the picker, its tips and the override row are hidden, so the override
        // box stays unchecked from reset and output goes to the path in the field.
        boolean isR = FileUtil.isAndroidRVersion(ImageComSizeActivity.this);
        mBtnSelect.setVisibility(isR ? View.GONE : View.VISIBLE);
        findViewById(R.id.tvChooseTips).setVisibility(isR ? View.GONE : View.VISIBLE);
        findViewById(R.id.llOverride).setVisibility(isR ? View.GONE : View.VISIBLE);

        // Set before the watchers are attached, so these first values do not trigger proportional
        // updates.
        mEtWidth.setText(String.valueOf(imageWidth));
        mEtHeight.setText(String.valueOf(imageHeight));
        mEtWidth.addTextChangedListener(new MyTextWatcher(TYPE_WIDTH));
        mEtHeight.addTextChangedListener(new MyTextWatcher(TYPE_HEIGHT));

        mTvSize.setText(getString(R.string.current_image_size3, sizeStr));

        // Puts the checkbox, path and sizes in their starting state; the reset button calls the
        // same method.
        reset();
    }

    /**
     * Starts a dedicated thread with its own looper and binds MyHandler to it, so handleMessage
     * runs off the main thread.
     */
    private void initHandler() {
        HandlerThread thread = new HandlerThread("");
        thread.start();
        mHandler = new MyHandler(thread.getLooper());
    }

    /**
     * With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and outHeight,
     * so the size is read without loading pixels; for a file it cannot decode, BitmapFactory
     * reports -1.
     */
    private void initWidthAndHeight() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        preWidth = imageWidth;
        preHeight = imageHeight;
    }

    @Override
    public void onClick(View v) {
        // Lets BaseActivity handle the click first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_reset:
                reset();
                break;
            case R.id.btn_submit:
                submit();
                break;
            case R.id.btn_select:
                openSelectFile();
                break;
            case R.id.iv_back:
            // Both the back icon and the title close the screen.
            case R.id.tv_title:
                finish();
                break;
        }
    }

    /**
     * Checks run in order: both fields filled, both at least MIN_SIZE, then the purchase gate;
     * compression starts only when all pass.
     */
    private void submit() {
        if (TextUtils.isEmpty(mEtWidth.getText())) {
            Toast.makeText(this, "请输入压缩宽度", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mEtHeight.getText())) {
            Toast.makeText(this, "请输入压缩高度", Toast.LENGTH_SHORT).show();
            return;
        }

        // The watchers may have set a field to "0", which the MIN_SIZE check below rejects.
        int reSetWidth = ConvertUtils.convertInt(mEtWidth.getText().toString());
        int reSetHeight = ConvertUtils.convertInt(mEtHeight.getText().toString());

        if (reSetWidth < MIN_SIZE || reSetHeight < MIN_SIZE) {
            Toast.makeText(this, "宽度和高度必须大于等于10", Toast.LENGTH_SHORT).show();
            return;
        }
        // For users who must pay and lack the feature, a stored UnVipBean whose hasCompress flag
        // was set by saveCompressCount sends them to buy instead, so such users get one
        // compression before the gate applies.
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
            List<UnVipBean> unVipBeans = LitePal.findAll(UnVipBean.class);
            if (unVipBeans != null && unVipBeans.size() > 0) {
                if (unVipBeans.get(0).isHasCompress()) {
                    PayManager.goToBuyVIP(ImageComSizeActivity.this);
                    return;
                }
            }
        }
        compressMeasure(reSetWidth, reSetHeight);
    }

    /**
     * Runs on the UI thread: shows the loading dialog, then posts the work; the result runnables
     * dismiss the dialog later.
     */
    private void compressMeasure(final int newWidth, final int newHeight) {
        showImageCompressDialog();
        // An unchanged size needs no re-encoding: 4000x3000 requested for a 4000x3000 image takes
        // the copy path.
        if (imageWidth == newWidth && imageHeight == newHeight) {
            mHandler.sendEmptyMessage(EVENT_COPY);
        } else {
            // Both target dimensions travel in one int array in msg.obj, which MyHandler unpacks
            // in the same order.
            int[] size = new int[] { newWidth, newHeight };
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_COMPRESS_BITMAP;
            msg.obj = size;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the handler thread. With override checked nothing is copied, and the source path
     * itself is reported as the result.
     */
    private void copyImageFile() {
        String fileName = buildCompressFileName();
        String outputPath = srcPath;
        boolean copyResult = true;

        if (!mCbOverride.isChecked()) {
            // Only the default folder is created on demand here; a picked folder is used as given.
            if (TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
                outputPath = CompressConstant.IMAGE_COMPRESS_FOLDER + fileName;
                File file = new File(CompressConstant.IMAGE_COMPRESS_FOLDER);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                outputPath = mEtPath.getText() + "/" + fileName;
            }

            // Skips copying a file onto itself.
            if (!TextUtils.equals(srcPath, outputPath)) {
                copyResult = copyFile(srcPath, outputPath);
            }
        }

        // Copied into final locals so the anonymous Runnable can capture them.
        String newPath = outputPath;
        boolean result = copyResult;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!result) {
                    Toast.makeText(ImageComSizeActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                } else {
                    // On success the path is saved, the media scanner is told, the free-use flag
                    // is set, ShowImageActivity opens and a finish event is posted before this
                    // screen closes; the dialog is dismissed in both outcomes.
                    compressPath = newPath;
                    mDBHelper.saveCompressImagePath(compressPath);
                    CommonUtils.scanFile(mActivity, compressPath);
                    saveCompressCount();
                    ShowImageActivity.startMe(ImageComSizeActivity.this, compressPath);
                    EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                    finish();
                }
                dismissImageCompressLoadingDialog();
            }
        });
    }

    /**
     * Copies in 1 KB chunks and returns true only after a flush; any open, read or write error
     * returns false. The default folder is created here whatever fileTo is.
     */
    private boolean copyFile(String fileFrom, String fileTo) {
        File f = new File(CompressConstant.IMAGE_COMPRESS_FOLDER);
        if (!f.exists()) {
            f.mkdirs();
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileTo);
            in = new FileInputStream(fileFrom);
            byte[] buffer = new byte[1024];
            int len;

            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Each stream is closed in its own try, so a failed close of the output still lets the
            // input be closed.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {

            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {

            }
        }
    }

    /**
     * Inserts a millisecond timestamp before the last dot so repeated runs do not overwrite each
     * other. Example: "a.jpg" becomes "a_1700000000000.jpg"; a name with no dot gets the
     * timestamp at its end.
     */
    private String buildCompressFileName() {
        String name = new File(srcPath).getName();
        int lastDotIndex = name.lastIndexOf(".");
        // no extension: append the timestamp at the end
        if (lastDotIndex < 0) lastDotIndex = name.length();
        StringBuilder nameBuilder = new StringBuilder(name);
        nameBuilder.insert(lastDotIndex, "_" + System.currentTimeMillis());
        return nameBuilder.toString();
    }

    /**
     * Decodes the full bitmap into memory before scaling, so very large images can use a lot of
     * heap. Quality is fixed at 100, which PNG ignores anyway. A file that cannot be decoded is
     * reported as a failed compression.
     */
    private void compressBitmap(int reSetWidth, int reSetHeight) {
        Bitmap sourceBitmap = BitmapFactory.decodeFile(srcPath);
        // createScaledBitmap with filtering stretches to exactly the typed size, so the aspect
        // ratio follows the field values: 4000x3000 becomes 2000x1500 only if those are the
        // numbers entered.
        Bitmap bitmap = sourceBitmap == null ? null : Bitmap.createScaledBitmap(sourceBitmap, reSetWidth, reSetHeight, true);
        // Read once so the runnable below uses the same value that shaped the output path.
        boolean override = mCbOverride.isChecked();

        String fileName = buildCompressFileName();

        // The default folder is used unless the path field holds a picked folder.
        String outputPath = CompressConstant.IMAGE_COMPRESS_FOLDER + fileName;
        if (!TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
            outputPath = mEtPath.getText() + "/" + fileName;
        }

        File outputFolder = new File(CompressConstant.IMAGE_COMPRESS_FOLDER);
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }

        // When overriding, write to a temp file first and swap it in after success
        if (override) {
            outputPath += "_temp";
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputPath);
            // compressResult is captured by the UI runnable. If opening the stream fails, the
            // catch posts the failure instead.
            boolean compressResult = bitmap != null && bitmap.compress(convertCompressFormat(), 100, fos);

            // Final copy so the runnable can capture it.
            String destPath = outputPath;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissImageCompressLoadingDialog();
                    if (compressResult) {
                        // With override, the source row is removed through MediaStore and the
                        // temporary file is renamed onto the source path, so compressPath ends up
                        // equal to srcPath.
                        if (override) {
                            File destFile = new File(srcPath);
                            deleteImageFile(srcPath);
                            new File(destPath).renameTo(destFile);
                            compressPath = srcPath;
                        } else {
                            compressPath = destPath;
                        }
                        mDBHelper.saveCompressImagePath(compressPath);
                        CommonUtils.scanFile(mActivity, compressPath);
                        saveCompressCount();
                        // Unlike the copy path, the scaled result opens in PhotoVIewActivity.
                        PhotoVIewActivity.show(ImageComSizeActivity.this, compressPath);
                        EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                        finish();
                    } else {
                        Toast.makeText(ImageComSizeActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissImageCompressLoadingDialog();
                    Toast.makeText(ImageComSizeActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // Closing happens on this thread whether or not encoding succeeded.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {

            }
        }
    }

    /**
     * Deletes rows in the external images table whose DATA column equals the path, and returns
     * true when at least one row was removed.
     */
    private boolean deleteImageFile(String filePath) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mResolver = getContentResolver();
        int result = mResolver.delete(uri, MediaStore.Images.ImageColumns.DATA + "=?", new String[] { filePath });
        return result > 0;
    }

    /**
     * Uses the same condition as the gate in submit and sets hasCompress on the first stored
     * UnVipBean, creating one when the table is empty, which turns the gate on for the next
     * submit.
     */
    private void saveCompressCount() {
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
     * Chooses the encoder from the source extension in any letter case: a PNG source stays PNG,
     * and anything else, such as webp, is written as JPEG under its original extension.
     */
    private Bitmap.CompressFormat convertCompressFormat() {
        String ext = FileUtil.getExtFromFilename(srcPath).toLowerCase();
        if (TextUtils.equals(ext, "png")) {
            return Bitmap.CompressFormat.PNG;
        } else {
            return Bitmap.CompressFormat.JPEG;
        }
    }

    /**
     * Does nothing when the dialog was never built, and skips dismissing once the activity is
     * finishing.
     */
    private void dismissImageCompressLoadingDialog() {
        if (mCompressLoadingDialog == null) return;
        if (!isFinishing() && mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.dismiss();
        }
    }

    /**
     * Builds the non-cancelable dialog once and reuses it; showing is skipped while finishing or
     * already visible, so repeated submits do not stack dialogs.
     */
    private void showImageCompressDialog() {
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
     * If one field has focus, its watcher sees the original value and sets the other field to the
     * original too, so both fields end at the original size either way.
     */
    private void reset() {
        mCbOverride.setChecked(false);
        mEtPath.setText(DEFAULT_PATH);
        mEtWidth.setText(String.valueOf(imageWidth));
        mEtHeight.setText(String.valueOf(imageHeight));
    }

    /**
     * The chosen folder comes back in onActivityResult under "destPath".
     */
    private void openSelectFile() {
        PastFilePreviewActivity.startMe(ImageComSizeActivity.this, 5, REQUEST_CODE_SELECT_PATH);
    }

    /**
     * Greys out the picker and path field while override is on, and restores their normal colours
     * when it is turned off.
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
                mBtnSelect.setTextColor(ContextCompat.getColor(ImageComSizeActivity.this, R.color.home_title));
                mEtPath.setBackgroundResource(R.drawable.button_bg);
                mEtPath.setTextColor(ContextCompat.getColor(ImageComSizeActivity.this, R.color.black));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks leave the path unchanged; an OK result with no folder falls back to
        // DEFAULT_PATH.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_CODE_SELECT_PATH) {
            String destPath = data.getStringExtra("destPath");
            if (TextUtils.isEmpty(destPath)) {
                mEtPath.setText(DEFAULT_PATH);
            } else {
                mEtPath.setText(destPath);
            }
        }
    }

    /**
     * One instance per field, told apart by type; both read the same original and pre values.
     */
    private class MyTextWatcher implements TextWatcher {

        private int type;

        MyTextWatcher(int type) {
            this.type = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (type == TYPE_WIDTH) {
                // Only typing in the focused field reacts. The setText calls below on the other,
                // unfocused field fire its watcher, which returns at this check, so the two
                // watchers never trigger each other in a loop.
                if (!mEtWidth.hasFocus()) return;
                // Clearing one field clears the other, and a zero is mirrored as zero; submit
                // later rejects both.
                if (TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(mEtHeight.getText())) {
                        mEtHeight.setText("");
                    }
                    return;
                }

                int currentWidth = ConvertUtils.convertInt(text);
                int currentHeight = ConvertUtils.convertInt(mEtHeight.getText().toString());
                if (currentWidth == 0) {
                    if (currentHeight != 0) {
                        mEtHeight.setText("0");
                    }
                    return;
                } else if (currentWidth > imageWidth) {
                    mEtWidth.setText(String.valueOf(imageWidth));
                    mEtHeight.setText(String.valueOf(imageHeight));
                    mEtWidth.setSelection(mEtWidth.getText().length());
                    return;
                } else if (currentWidth == imageWidth) {
                    if (currentHeight != imageHeight) {
                        mEtHeight.setText(String.valueOf(imageHeight));
                    }
                    return;
                }

                // Height scales by the same factor, truncated: for 4000x3000 and width 2000 the
                // ratio 2.0 gives 1500; width 333 gives a ratio of about 12.01 and height 249,
                // from 249.75.
                double ratio = preWidth / currentWidth;
                int resultHeight = (int) (preHeight / ratio);
                mEtHeight.setText(String.valueOf(resultHeight));
            } else {
                if (!mEtHeight.hasFocus()) return;
                if (TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(mEtWidth.getText())) {
                        mEtWidth.setText("");
                    }
                    return;
                }
                int currentHeight = ConvertUtils.convertInt(text);
                int currentWidth = ConvertUtils.convertInt(mEtWidth.getText().toString());
                if (currentHeight == 0) {
                    if (currentWidth != 0) {
                        mEtWidth.setText("0");
                    }
                    return;
                } else if (currentHeight > imageHeight) {
                    mEtWidth.setText(String.valueOf(imageWidth));
                    mEtHeight.setText(String.valueOf(imageHeight));
                    mEtHeight.setSelection(mEtHeight.getText().length());
                    return;
                } else if (currentHeight == imageHeight) {
                    if (currentWidth != imageWidth) {
                        mEtWidth.setText(String.valueOf(imageWidth));
                    }
                    return;
                }

                // Mirror of the width case: for 4000x3000 and height 1000 the ratio 3.0 gives
                // width 1333, truncated from 1333.33.
                double ratio = preHeight / currentHeight;
                int resultWidth = (int) (preWidth / ratio);
                mEtWidth.setText(String.valueOf(resultWidth));
            }
        }
    }

    /**
     * Runs on the HandlerThread's looper, so both file operations execute off the main thread, one
     * message at a time in the order posted.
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
                    copyImageFile();
                    break;
                case EVENT_COMPRESS_BITMAP:
                    // Unpacks the array built in compressMeasure: index 0 is the width, index 1
                    // the height.
                    int[] size = (int[]) msg.obj;
                    int reSetWidth = size[0];
                    int reSetHeight = size[1];
                    compressBitmap(reSetWidth, reSetHeight);
                    break;
            }
        }
    }
}
