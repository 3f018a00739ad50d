/*
 * Shows the details of one video file given by path: its name, pixel size, a bitrate figure
 * supplied by the caller and the file size, along with a preview loaded by Glide. The path arrives
 * as an intent extra set by startMe. It is kept in a field so that the click handler and the
 * delete dialog act on the same file. Tapping the preview opens the file as a video, the back icon
 * or title closes the screen, and the delete icon asks for confirmation before removing the file.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.utils.AppUtils;
import com.dravetix.seven_z.weight.CommonTipDialog;

import java.io.File;
import java.io.IOException;

public class ShowVideoComActivity extends BaseActivity {
    private String path;
    private CommonTipDialog mDeleteDialog;

    /**
     * Start the screen through here so that init finds both the "path" and "displayBitrate"
     * extras. The bitrate is only displayed and is never read from the file.
     */
    public static void startMe(Context context, String path,int displayBitrate) {
        Intent intent = new Intent(context, ShowVideoComActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("displayBitrate", displayBitrate);

        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_look_video;
    }

    /**
     * Steps by 1024 and drops the decimal once the value passes 100. For example, 1,572,864 gives
     * "1.5Mbps", 209,715,200 gives "200Mbps" and exactly 100 Mbps gives "100.0Mbps". Values under
     * 1024 come back as bare digits with no unit, so 500 gives "500".
     */
    public static String convertBitrate(long bps) {
        String result;
        if (bps >= 1024 * 1024) {
            float mbps = bps / 1024f / 1024f;
            result = mbps > 100 ? String.format("%.0fMbps", mbps) : String.format("%.1fMbps", mbps);
        } else if (bps >= 1024) {
            float kbps = bps / 1024f;
            result = kbps > 100 ? String.format("%.0fKbps", kbps) : String.format("%.1fKbps", kbps);
        } else {
            result = String.valueOf(bps);
        }
        return result;
    }

    @Override
    public void init() {
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        // Defaults to 0 when the extra is absent, which convertBitrate renders as "0".
        int displayBitrate = intent.getIntExtra("displayBitrate",0);
        File videoFile = new File(path);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvName = findViewById(R.id.tv_title);
        tvName.setOnClickListener(this);
        tvName.setText(videoFile.getName());
        TextView tvInfo = findViewById(R.id.tv_info);
        String size = FileUtil.convertStorage(videoFile.length());
        // Width and height are read from the file's own metadata on the calling thread, and the
        // retriever is released once both have been parsed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            retriever.release();
        } catch (IOException e) {
            // do nothing
        }
        // Produces text such as "1920*1080  1.5Mbps  " followed by the storage size string.
        tvInfo.setText(width + "*" + height + "  " + convertBitrate(displayBitrate) + "  " + size);
        ImageView imageView = findViewById(R.id.imageview);
        Glide.with(this).load(Uri.fromFile(new File(path))).into(imageView);
        imageView.setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.imageview:
                AppUtils.openFileByType(this, path, "video");
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                break;
        }
    }

    /**
     * 显示删除对话框
     */
    private void showDeleteDialog() {
        // The dialog is built on the first tap and reused afterwards, so its listeners are
        // attached only once.
        if (mDeleteDialog == null) {
            mDeleteDialog = new CommonTipDialog(this);
            mDeleteDialog.setCommonTitle("提示");
            mDeleteDialog.setTip("是否删除此压缩视频文件？");
            mDeleteDialog.setOnOkButtonClickListener("删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                    // Removes the file at the stored path, then closes the screen so the deleted
                    // file is no longer shown.
                    new File(path).delete();
                    Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            mDeleteDialog.setOnCancelButtonClickListener("暂不", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                }
            });
        }
        // Skips showing the dialog when the activity is finishing or the dialog is already on
        // screen.
        if (!isFinishing() && !mDeleteDialog.isShowing()) {
            mDeleteDialog.show();
        }
    }

}
