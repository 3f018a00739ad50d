/*
 * Shows a settings screen for either video or image compression, chosen by the int extra that
 * startMe writes and initData reads back before any view is set up. One layout is relabelled per
 * type, and the add and history buttons route to the video or image screens for that type. The
 * back arrow and the title both close the screen.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.file.fileManage.base.BaseActivity;
import com.dravetix.rar.R;

public class VideoAndImageCompressSettingActivity extends BaseActivity {

    /**
     * Values carried in the "type" extra. With any other value the title, button and tip keep
     * their layout text, and add and history do nothing.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 2;

    /**
     * 1视频，2图片
     */
    private int type;

    public static void startMe(Context context, int type) {
        Intent intent = new Intent(context, VideoAndImageCompressSettingActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public void init() {
        // Must run first, because the switch below reads type.
        initData();
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        Button btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        TextView tvTip = findViewById(R.id.tv_tip);
        TextView tvHistory = findViewById(R.id.tv_history);
        tvHistory.setOnClickListener(this);

        switch (type) {
            case TYPE_VIDEO:
                tvTitle.setText("视频压缩设置");
                btnAdd.setText("添加视频");
                tvTip.setText("注明：\n" +
                    "\n1，本功能主要针对单个视频的处理，包括视频分辨率大小和码率大小两种，最后的视频的压缩效果将根据分辨率和码率设置的临界值决定；\n" +
                    "2，针对视频文件压缩打包，请到首页我的压缩包中查看。");
                break;
            case TYPE_IMAGE:
                tvTitle.setText("图片压缩设置");
                btnAdd.setText("添加图片");

                tvTip.setText("注明：\n" +
                    "\n1，针对单张图片的处理，包括图片尺寸大小和图片文档大小两种，最后的图像压缩效果将根据尺寸或大小设置的临界值决定；\n" +
                    "2，针对多张图片压缩，主要根据品质压缩；\n" +
                    "3，针对多张图片打包，请到首页我的压缩包中查看历史文件。");

                break;
        }
    }

    private void initData() {
        // Falls back to TYPE_IMAGE when the extra is missing, so a launch that bypasses startMe
        // shows the image screen.
        type = getIntent().getIntExtra("type", TYPE_IMAGE);
    }

    private void openHistoryActivity() {
        switch (type) {
            case TYPE_VIDEO:
                VideoHistoryActivity.startMe(this);
                break;
            case TYPE_IMAGE:
                ImageHistoryActivity.startMe(this);
                break;
        }
    }

    private void openAddActivity() {
        switch (type) {
            case TYPE_VIDEO:
                VideoActivity.goVideo(this);
                break;
            case TYPE_IMAGE:
                ImageSetActivity.gotoImageSet(this);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Back arrow and title share one case, so tapping the title also closes the screen.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.tv_history:
                openHistoryActivity();
                break;
            case R.id.btn_add:
                openAddActivity();
                break;
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_image_compress_setting;
    }
}
