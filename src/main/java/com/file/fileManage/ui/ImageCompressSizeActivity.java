/*
 * Lets the user resize one image file to a chosen width and height, then saves the result either
 * as a new timestamped file in a picked or default folder or over the original. init reads the
 * source path from the launching intent and measures the image bounds. It then wires two size
 * fields whose watchers keep the typed size in the source aspect ratio and never above the
 * original. submit validates the size, checks the free-use record for non-VIP users, shows a
 * blocking dialog and posts a job to a background handler: an unchanged size means a plain byte
 * copy, any other size a decode, scale and re-encode. Both jobs return to the UI thread to record
 * the path, rescan media, mark free use, open the viewer, post a finish event and close.
 */
package com.file.fileManage.ui;

import android.app.AlertDialog;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.file.fileManage.utils.ConvertUtils;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class ImageCompressSizeActivity extends BaseActivity {

    /**
     * Label shown in the path field; while the field still equals it, output goes to
     * CompressConstant.IMAGE_COMPRESS_FOLDER, otherwise the field text itself is used as the
     * target folder.
     */
    private static final String DEFAULT_PATH = "手机：/手机相册/图片压缩";
    /**
     * Tells a MyTextWatcher which of the two size fields it watches.
     */
    private static final int TYPE_WIDTH = 1;
    private static final int TYPE_HEIGHT = 2;

    /**
     * Smallest width or height in pixels that submit accepts, so 9 is rejected and 10 passes.
     */
    private static final int MIN_SIZE = 10;
    /**
     * Message codes read by MyHandler: copy the file unchanged, or scale and re-encode it.
     */
    private static final int EVENT_COPY = 1;
    private static final int EVENT_COMPRESS_BITMAP = 2;
    /**
     * Request code for the folder picker, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_PATH = 1;

    private EditText mEtWidth;
    private EditText mEtHeight;
    private TextView mTvSize;
    private TextView mEtPath;
    private Button mBtnSelect;
    private CheckBox mCbOverride;

    private AlertDialog mCompressLoadingDialog;

    /**
     * Source file path from the intent extra "path"; imageWidth and imageHeight are its pixel
     * bounds and also the upper limit for both fields.
     */
    private String srcPath;
    private int imageWidth;
    private int imageHeight;

    private MyHandler mHandler;

    private DBHelper mDBHelper;

    /**
     * Original dimensions as doubles, kept fixed as the base of every aspect-ratio calculation so
     * each derived value comes straight from the source size.
     */
    private double preWidth;
    private double preHeight;

    /**
     * Final output path, set on the UI thread once a job succeeds.
     */
    private String compressPath;

    /**
     * The path passed here becomes srcPath and must point to a decodable image file.
     */
    public static void startMe(Context context, String path) {
        Intent intent = new Intent(context, ImageCompressSizeActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    public void init() {
        // srcPath must be set before initWidthAndHeight and the file-length lookup below, both of
        // which read it.
        srcPath = getIntent().getStringExtra("path");
        mDBHelper = new DBHelper(this);

        initHandler();

        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setOnClickListener(this);

        mEtWidth = (EditText) findViewById(R.id.et_width);
        mEtHeight = (EditText) findViewById(R.id.et_height);
        mTvSize = (TextView) findViewById(R.id.tv_size);
        mEtPath = (TextView) findViewById(R.id.et_path);
        mEtPath.setFocusable(false);
        mBtnSelect = (Button) findViewById(R.id.btn_select);
        mBtnSelect.setOnClickListener(this);
        mCbOverride = (CheckBox) findViewById(R.id.cb_override);
        mCbOverride.setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // Bounds are read before the fields are filled, because the watchers compare typed values
        // against imageWidth and imageHeight.
        initWidthAndHeight();
        String size = FileUtil.convertStorage(new File(srcPath).length());
        // The fields are filled before the watchers are attached, so these initial values do not
        // trigger any recalculation.
        mEtWidth.setText(String.valueOf(imageWidth));
        mEtHeight.setText(String.valueOf(imageHeight));

        mEtWidth.addTextChangedListener(new MyTextWatcher(TYPE_WIDTH));
        mEtHeight.addTextChangedListener(new MyTextWatcher(TYPE_HEIGHT));

        mTvSize.setText(getString(R.string.current_image_size3, size));
    }

    private void initHandler() {
        // A dedicated background looper serialises the copy and compress jobs, so two submits run
        // one after the other and never at the same time. The thread is quit in onDestroy.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        mHandler = new MyHandler(handlerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish before the looper thread stops.
        mHandler.getLooper().quitSafely();
    }

    /**
     * Watches one size field and rewrites the other one so that the pair keeps the source aspect
     * ratio.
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
        public void afterTextChanged(Editable ed) {
            String s = ed.toString();
            if (type == TYPE_WIDTH) {
                // Only the focused field drives changes; when this watcher rewrites the other
                // field, that field has no focus, so its own watcher returns here and the two do
                // not feed each other.
                if (!mEtWidth.hasFocus()) return;
                // Clearing one field clears the other, and zero in one field forces zero in the
                // other; submit rejects both cases later.
                if (TextUtils.isEmpty(s)) {
                    if (!TextUtils.isEmpty(mEtHeight.getText())) {
                        mEtHeight.setText("");
                    }
                    return;
                }
                int width = ConvertUtils.convertInt(s);
                int height = ConvertUtils.convertInt(mEtHeight.getText().toString());
                if (0 == width) {
                    if (0 != height) {
                        mEtHeight.setText("0");
                    }
                } else {
                    // A value above the original snaps both fields back to the original size. The
                    // cursor is moved to the end because setText resets it, and the nested call
                    // for this focused field then takes the equal-width branch.
                    if (width > imageWidth) {
                        mEtWidth.setText(String.valueOf(imageWidth));
                        mEtHeight.setText(String.valueOf(imageHeight));
                        mEtWidth.setSelection(mEtWidth.getText().length());
                    } else if (width == imageWidth) {
                        if (height != imageHeight) {
                            mEtHeight.setText(String.valueOf(imageHeight));
                        }
                    } else {
                        // Example: for a 4000x3000 image, typing 1000 gives a ratio of 4.0 and a
                        // height of 750; the int cast truncates, so typing 1001 gives 750.75,
                        // which becomes 750.
                        double ratio = preWidth / (double) width;
                        int h = (int)(preHeight / ratio);
                        mEtHeight.setText(String.valueOf(h));
                    }
                }
            } else {
                if (!mEtHeight.hasFocus()) return;
                if (TextUtils.isEmpty(s)) {
                    if (!TextUtils.isEmpty(mEtWidth.getText())) {
                        mEtWidth.setText("");
                    }
                    return;
                }
                int height = ConvertUtils.convertInt(s);
                int width = ConvertUtils.convertInt(mEtWidth.getText().toString());
                if (0 == height) {
                    if (0 != width) {
                        mEtWidth.setText("0");
                    }
                } else {
                    if (height > imageHeight) {
                        mEtWidth.setText(String.valueOf(imageWidth));
                        mEtHeight.setText(String.valueOf(imageHeight));
                        mEtHeight.setSelection(mEtHeight.getText().length());
                    } else if (height == imageHeight) {
                        if (width != imageWidth) {
                            mEtWidth.setText(String.valueOf(imageWidth));
                        }
                    } else {
                        // Example: for a 4000x3000 image, typing a height of 600 gives a ratio of
                        // 5.0 and a width of 800.
                        double ratio = preHeight / (double) height;
                        int w = (int)(preWidth / ratio);
                        mEtWidth.setText(String.valueOf(w));
                    }
                }
            }
        }
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the image header and fill outWidth and
     * outHeight without allocating pixels; if the file cannot be decoded, both stay at -1.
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
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.btn_reset:
                reset();
                break;
            case R.id.btn_select:
                openSelectFile();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    /**
     * Checks run in order: both fields are non-empty, both values are at least MIN_SIZE, and then
     * the free-use limit applies.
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
        int width = ConvertUtils.convertInt(mEtWidth.getText().toString());
        int height = ConvertUtils.convertInt(mEtHeight.getText().toString());
        if (width < MIN_SIZE || height < MIN_SIZE) {
            Toast.makeText(this, "宽度和高度必须大于等于" + MIN_SIZE, Toast.LENGTH_SHORT).show();
            return;
        }

        //不是vip
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)){
            // For a paying-required user without the ZIP feature, a stored UnVipBean with
            // hasCompress set sends the user to the purchase screen; saveCompressCount sets that
            // flag after a success, which allows one free resize per user ID.
            List<UnVipBean> all = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
            if (all!=null && all.size() > 0 && all.get(0).isHasCompress()){
                PayManager.goToBuyVIP(ImageCompressSizeActivity.this);
                return;
            }
        }

        compressMeasure(width, height);
    }


    /**
     * The dialog is shown on the UI thread before the job is queued; it is dismissed by whichever
     * job result runs.
     */
    private void compressMeasure(int width, int height) {
        showImageCompressDialog();
        // Asking for exactly the original size skips decoding and encoding entirely and copies the
        // bytes as they are.
        if (imageWidth == width && imageHeight == height) {
            mHandler.sendEmptyMessage(EVENT_COPY);
        } else {
            // Width and height travel in msg.obj as a two-element array that handleMessage unpacks
            // in the same order.
            int[] wh = new int[]{width, height};
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_COMPRESS_BITMAP;
            msg.obj = wh;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Streams src to dst in 1 KB chunks and returns false if either file cannot be opened or an
     * I/O error occurs; both streams are closed in finally, and close errors are ignored.
     */
    private boolean copyFile(String src, String dst) {
        File dir = new File(CompressConstant.IMAGE_COMPRESS_FOLDER);
        if (!dir.exists()) dir.mkdirs();
        byte[] buf = new byte[1024];
        int length;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        boolean result = true;
        try {
            fos = new FileOutputStream(dst);
            fis = new FileInputStream(src);
            while ((length = fis.read(buf)) != -1) {
                fos.write(buf, 0, length);
            }
            fos.flush();
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
        return result;
    }


    /**
     * Runs on the handler thread. With override checked, nothing is copied and the result path is
     * srcPath itself, because the pixels are unchanged.
     */
    private void copyImageFile() {
        final String newFileName = buildCompressFileName();
        String dstTmpPath = srcPath;
        boolean copyFileResult = true;
        if (!mCbOverride.isChecked()) {
            String dstPath;
            // The output name gets a timestamp from buildCompressFileName, so a copy lands beside
            // any earlier results instead of replacing them.
            if (TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
                dstPath = CompressConstant.IMAGE_COMPRESS_FOLDER + newFileName;
                File dir = new File(CompressConstant.IMAGE_COMPRESS_FOLDER);
                if (!dir.exists()) dir.mkdirs();
            } else {
                dstPath = mEtPath.getText() + "/" + newFileName;
            }
            dstTmpPath = dstPath;
            // When the target path equals the source path, the copy is skipped and counted as a
            // success.
            if (TextUtils.equals(srcPath, dstPath)) {
                copyFileResult = true;
            } else {
                copyFileResult = copyFile(srcPath, dstPath);
            }
        }
        final boolean result = copyFileResult;
        final String newPath = dstTmpPath;
        // Everything after the file work touches views, the database and navigation, so it is
        // posted back to the main thread; the dialog is dismissed on both outcomes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!result) {
                    Toast.makeText(ImageCompressSizeActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                } else {
                    compressPath = newPath;
                    mDBHelper.saveCompressImagePath(compressPath);
                    CommonUtils.scanFile(mActivity, compressPath);
                    saveCompressCount();
                    LookImageActivity.startMe(ImageCompressSizeActivity.this, compressPath);
                    EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                    finish();
                }
                dismissImageCompressLoadingDialog();
            }
        });
    }

    /**
     * Inserts "_" and the current millisecond time before the last dot of the source file name:
     * "photo.jpg" becomes "photo_<millis>.jpg", "a.b.jpg" becomes "a.b_<millis>.jpg", and a name
     * without a dot gets the suffix at its end.
     */
    private String buildCompressFileName() {
        File file = new File(srcPath);
        String name = file.getName();
        StringBuilder sb = new StringBuilder(name);
        int index = sb.lastIndexOf(".");
        // no extension: append the timestamp at the end
        if (index < 0) index = sb.length();
        sb.insert(index, "_" + System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * Bound to the HandlerThread looper, so both jobs run off the UI thread, one at a time, in the
     * order they were posted.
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
                    int[] wh = (int[]) msg.obj;
                    int width = wh[0];
                    int height = wh[1];
                    compressBitmap(width, height);
                    break;
            }
        }
    }


    /**
     * Decodes the full source image, scales it with filtering to exactly width by height, and
     * writes it at quality 100 in the format chosen by convertCompressFormat. A decode failure or
     * an unopenable output file ends in showCompressFailed.
     */
    private void compressBitmap(int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            showCompressFailed();
            return;
        }
        Bitmap outBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        final String dstName = buildCompressFileName();
        // The target folder follows the same rule as copyImageFile, the default folder unless the
        // path field holds another one; override replaces this path further down.
        String dstPath = CompressConstant.IMAGE_COMPRESS_FOLDER + dstName;
        if (!TextUtils.equals(DEFAULT_PATH, mEtPath.getText())) {
            dstPath = mEtPath.getText() + "/" + dstName;
        }
        File dir = new File(CompressConstant.IMAGE_COMPRESS_FOLDER);
        if (!dir.exists()) dir.mkdirs();
        FileOutputStream fos = null;
        final boolean isOverride = mCbOverride.isChecked();
        // When overriding, the scaled image is first written beside the source with a "_temp"
        // suffix, so the rename onto it stays on one volume. The source is only replaced after
        // compress() succeeds, so a failed encode leaves the original untouched.
        if (isOverride) {
            dstPath = srcPath + "_temp";
        }
        final String finalDstPath = dstPath;
        try {
            fos = new FileOutputStream(dstPath);
            // compress returns false when encoding fails; PNG is lossless, so the quality argument
            // only affects JPEG output.
            final boolean compressed = outBitmap.compress(convertCompressFormat(), 100, fos);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissImageCompressLoadingDialog();
                    if (!compressed) {
                        Toast.makeText(ImageCompressSizeActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                    } else {
                        // Replacing the original deletes its MediaStore row, which also removes
                        // the file, and then renames the temp file onto the source path. If the
                        // rename fails, the scaled image stays at the temp path and that is the
                        // result.
                        if (isOverride) {
                            File source = new File(srcPath);
                            deleteImageFile(srcPath);
                            compressPath = new File(finalDstPath).renameTo(source) ? srcPath : finalDstPath;
                        } else {
                            compressPath = finalDstPath;
                        }
                        mDBHelper.saveCompressImagePath(compressPath);
                        CommonUtils.scanFile(mActivity, compressPath);
                        saveCompressCount();
                        LookImageActivity.startMe(ImageCompressSizeActivity.this, compressPath);
                        EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                        finish();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            // Reached when the output file cannot be opened, for example when the chosen folder
            // does not exist or cannot be written.
            showCompressFailed();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Safe to call from the handler thread because it posts both the dismissal and the toast to
     * the UI thread.
     */
    private void showCompressFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissImageCompressLoadingDialog();
                Toast.makeText(ImageCompressSizeActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes MediaStore image rows whose DATA column equals path and returns true if at least one
     * row was removed.
     */
    private boolean deleteImageFile(String path) {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return getContentResolver().delete(imageUri, MediaStore.Images.Media.DATA + "=?", new String[]{path}) > 0;
    }

    /**
     * Only users who must pay and lack the ZIP feature are recorded: the first UnVipBean for their
     * user ID is created or updated with hasCompress set, and the next submit checks this flag.
     */
    private void saveCompressCount() {
        //免费用户需要记录使用次数
        if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)){
            List<UnVipBean> all = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
            if (all == null || all.size() == 0){
                UnVipBean bean = new UnVipBean();
                bean.setUserID(CacheUtils.getUserID(FeatureEnum.ZIP));
                bean.setHasCompress(true);
                bean.save();
            }else {
                all.get(0).setHasCompress(true);
                all.get(0).save();
            }
        }
    }

    /**
     * Only a "png" extension, in any letter case, gives PNG output; every other extension, for
     * example webp, is written as JPEG under the source file's own extension.
     */
    private Bitmap.CompressFormat convertCompressFormat() {
        String ext = FileUtil.getExtFromFilename(srcPath).toLowerCase();
        return TextUtils.equals(ext, "png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }



    /**
     * Does nothing if the dialog was never built or the activity is finishing, which avoids
     * dismissing a dialog after its window is gone.
     */
    private void dismissImageCompressLoadingDialog() {
        if (mCompressLoadingDialog == null) return;
        if (!isFinishing() && mCompressLoadingDialog.isShowing()) {
            mCompressLoadingDialog.dismiss();
        }
    }

    /**
     * The dialog is built once and reused; it is not cancelable, so it stays up until a job result
     * dismisses it.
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
     * Override writes the result back to the source file, so while it is checked the folder picker
     * is disabled and the path field is greyed out; unchecking restores the normal colours and
     * enables the picker.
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
                mBtnSelect.setTextColor(ContextCompat.getColor(ImageCompressSizeActivity.this, R.color.home_title));
                mEtPath.setBackgroundResource(R.drawable.button_bg);
                mEtPath.setTextColor(ContextCompat.getColor(ImageCompressSizeActivity.this, R.color.black));
            }
        }
    };


    /**
     * Unchecking the box here also runs the listener above, which re-enables the picker; the size
     * fields return to the original dimensions.
     */
    private void reset() {
        mCbOverride.setChecked(false);
        mEtPath.setText(DEFAULT_PATH);
        mEtWidth.setText(String.valueOf(imageWidth));
        mEtHeight.setText(String.valueOf(imageHeight));
    }

    /**
     * The picked folder comes back through onActivityResult under REQUEST_CODE_SELECT_PATH.
     */
    private void openSelectFile() {
        PastFileViewActivity.startMe(this, 5, REQUEST_CODE_SELECT_PATH);
    }


    @Override
    public int getLayoutID() {
        return R.layout.activity_image_compress_size;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the path field unchanged; an empty result puts the default label
        // back, which selects the default folder again.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CODE_SELECT_PATH) {
            String destPath = data.getStringExtra("destPath");
            if (TextUtils.isEmpty(destPath)) {
                mEtPath.setText(DEFAULT_PATH);
            } else {
                mEtPath.setText(destPath);
            }
        }
    }

}
