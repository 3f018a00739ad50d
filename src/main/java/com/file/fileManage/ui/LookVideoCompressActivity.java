/*
 * Shows one compressed video with its dimensions, a bitrate passed in by the caller and its file
 * size, plus a preview. Tapping the preview opens the video through `AppUtils`. The delete button
 * asks for confirmation and removes the file directly from disk.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.utils.AppUtils;
import com.file.fileManage.weight.CommonTipDialog;
import com.dravetix.rar.R;

import java.io.File;

public class LookVideoCompressActivity extends BaseActivity {

    private String path;
    private CommonTipDialog mDeleteDialog;

    /**
     * The bitrate travels as an int extra. `init` reads it with a default of 0 and formats it with
     * `convertBitrate`.
     */
    public static void startMe(Context context, String path, int displayBitrate) {
        Intent intent = new Intent(context, LookVideoCompressActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("displayBitrate", displayBitrate);
        context.startActivity(intent);
    }

    @Override
    public void init() {
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        int displayBitrate = intent.getIntExtra("displayBitrate", 0);
        File file = new File(path);
        ImageView iv = findViewById(R.id.iv_back);
        iv.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        tvTitle.setText(file.getName());

        TextView textView = findViewById(R.id.tv_info);
        String size = FileUtil.convertStorage(file.length());
        // Width and height come from the file's metadata and are parsed as ints. The line then
        // reads like "W*H  1.4Mbps  size".
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        textView.setText(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                + "*" + Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                + "  " + convertBitrate(displayBitrate) + "  " + size);

        ImageView imageView = findViewById(R.id.imageview);
        // Glide loads the file into the preview image. Tapping that image opens the video itself
        // with type "video".
        Glide.with(this).load(Uri.fromFile(new File(path))).into(imageView);
        imageView.setOnClickListener(this);
        ImageView ivDelete = findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(this);
    }

    /**
     * Uses 1024 steps, with one decimal up to 100 and none above 100. For example, 1,500,000 /
     * 1,048,576 is about 1.43, giving "1.4Mbps". 200,000 / 1024 is about 195.3, giving "195Kbps".
     * Values under 1024, including the default 0, come back as bare numbers with no unit.
     * `String.format` uses the default locale, so the decimal separator can vary.
     */
    public static String convertBitrate(long bit) {
        if (bit >= 1024 * 1024) {
            float v = (float) bit / (1024 * 1024);
            return String.format(v > 100 ? "%.0fMbps" : "%.1fMbps", v);
        } else if (bit >= 1024) {
            float v = (float) bit / 1024;
            return String.format(v > 100 ? "%.0fKbps" : "%.1fKbps", v);
        } else {
            return String.valueOf(bit);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            // The preview is the only view whose tap launches playback.
            case R.id.imageview:
                AppUtils.openFileByType(this, path, "video");
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is built once and reused, with the same guard against showing on a finishing
     * activity or showing twice. Unlike the image viewer, this removes the file itself with
     * `File.delete`.
     */
    private void showDeleteDialog() {
        if (mDeleteDialog == null) {
            mDeleteDialog = new CommonTipDialog(this);
            mDeleteDialog.setCommonTitle("提示");
            mDeleteDialog.setTip("是否删除此压缩视频文件？");
            mDeleteDialog.setOnOkButtonClickListener("删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                    // Only a successful delete shows the success toast and closes the screen; no
                    // result is sent back to the caller.
                    if (new File(path).delete()) {
                        Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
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

    @Override
    public int getLayoutID() {
        return R.layout.activity_look_video;
    }
}
