/*
 * Shows one image file with its pixel size and file size, and deletes it on request. The delete
 * removes the image's row from `MediaStore`. On success the screen finishes with `RESULT_OK` and
 * the path, which lets a caller that used the for-result launcher drop the image from its list.
 */
package com.file.fileManage.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.weight.CommonTipDialog;
import com.dravetix.rar.R;

import java.io.File;

public class LookImageActivity extends BaseActivity {

    private String path;
    private CommonTipDialog mDeleteDialog;

    /**
     * Only this launcher delivers the delete result to the caller. With the plain `startActivity`
     * variant below, the `setResult` call has no receiver.
     */
    public static void startMe(Activity activity, String path, int requestCode) {
        Intent intent = new Intent(activity, LookImageActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startMe(Activity activity, String path) {
        Intent intent = new Intent(activity, LookImageActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    @Override
    public void init() {
        // `path` must be present in the intent, since `new File(null)` throws a
        // NullPointerException.
        path = getIntent().getStringExtra("path");
        File file = new File(path);
        ImageView iv = findViewById(R.id.iv_back);
        iv.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        tvTitle.setText(file.getName());

        TextView textView = findViewById(R.id.tv_info);
        String size = FileUtil.convertStorage(file.length());
        // The whole bitmap is decoded just to read its width and height. The info line reads
        // width, "*", height, the pixel label and then the formatted size.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        textView.setText(bitmap.getWidth() + "*" + bitmap.getHeight() + " 像素  " + size);

        ImageView iv_delete = findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        ImageView imageView = findViewById(R.id.imageview);
        imageView.setImageURI(Uri.fromFile(file));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is built once and reused on later taps. The guard keeps it from showing on a
     * finishing activity or showing twice.
     */
    private void showDeleteDialog() {
        if (mDeleteDialog == null) {
            mDeleteDialog = new CommonTipDialog(this);
            mDeleteDialog.setCommonTitle("提示");
            mDeleteDialog.setTip("是否删除此压缩图片文件？");
            mDeleteDialog.setOnOkButtonClickListener("删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                    // When the delete fails, the dialog simply closes: there is no toast and no
                    // result, and the screen stays open.
                    if (deleteImageFile(path)) {
                        Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("path", path);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
            mDeleteDialog.setOnCancelButtonClickListener("暂不", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                }
            });
        }
        if (!isFinishing() && !mDeleteDialog.isShowing()) {
            mDeleteDialog.show();
        }
    }

    /**
     * Deletes `MediaStore` image rows whose DATA column equals `path`, and reports success when at
     * least one row was removed. A path that is not indexed in `MediaStore` deletes 0 rows and
     * returns false.
     */
    private boolean deleteImageFile(String path) {
        boolean flag = false;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        String where = MediaStore.Images.Media.DATA + "=?";
        int num = contentResolver.delete(uri, where, new String[]{path});
        System.out.println("-------" + num);
        if (num > 0) {
            flag = true;
        }

        return flag;
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_look_image;
    }
}
