/*
 * Serves as one settings screen for both video and image compression, with the mode taken from the
 * "type" extra that startMe puts in the launch intent. init reads that mode first, then fills the
 * title, add-button label and tip text to match. The same stored mode later picks which activity
 * the add and history buttons open. Back and title taps close the screen.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;

public class VideoAndImageComSetActivity extends BaseActivity {
    /**
     * The two mode values passed through the "type" extra; any other value leaves the texts unset
     * and makes add and history taps do nothing.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 2;
    private int type;

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_image_compress_setting;
    }

    public static void startMe(Context c, int type) {
        Intent intent = new Intent(c, VideoAndImageComSetActivity.class);
        intent.putExtra("type", type);
        c.startActivity(intent);
    }

    @Override
    public void init() {
        initData();
        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setOnClickListener(this);
        Button btn_add = findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        TextView tv_tip = findViewById(R.id.tv_tip);
        TextView tv_history = findViewById(R.id.tv_history);
        tv_history.setOnClickListener(this);
        switch (type) {
            case TYPE_VIDEO:
                tv_title.setText("视频压缩设置");
                btn_add.setText("添加视频");
                tv_tip.setText("注明：\n" +
                        "\n" +
                        "1，本功能主要针对单个视频的处理，包括视频分辨率大小和码率大小两种，最后的视频的压缩效果将根据分辨率和码率设置的临界值决定；\n" +
                        "2，针对视频文件压缩打包，请到首页我的压缩包中查看。"
                );
                break;
            case TYPE_IMAGE:
                tv_title.setText("图片压缩设置");
                btn_add.setText("添加图片");
                tv_tip.setText("注明：\n" +
                        "\n" +
                        "1，针对单张图片的处理，包括图片尺寸大小和图片文档大小两种，最后的图像压缩效果将根据尺寸或大小设置的临界值决定；\n" +
                        "2，针对多张图片压缩，主要根据品质压缩；\n" +
                        "3，针对多张图片打包，请到首页我的压缩包中查看历史文件。");
                break;
        }
    }

    private void initData() {
        // A launch without a "type" extra falls back to image mode.
        type = getIntent().getIntExtra("type", VideoAndImageComSetActivity.TYPE_IMAGE);
    }

    private void openHistoryActivity() {
        // Video mode opens VideoHistoryActivity and image mode opens ImageHistoryActivity,
        // following the same mode switch as init.
        switch (type) {
            case TYPE_VIDEO:
                VideoHistoryActivity.startMe(VideoAndImageComSetActivity.this);
                break;
            case TYPE_IMAGE:
                ImageHistoryActivity.startMe(this);
                break;
        }
    }

    private void openAddActivity() {
        // Video mode opens the video list through VideoActivity.goVideo, which starts it in
        // "video" mode; image mode opens ImageSetActivity.
        switch (type) {
            case TYPE_VIDEO:
                VideoActivity.goVideo(VideoAndImageComSetActivity.this);
                break;
            case TYPE_IMAGE:
                ImageSetActivity.gotoImageSet(VideoAndImageComSetActivity.this);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first, then the ids handled here; the back icon and the
        // title both close the screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.btn_add:
                openAddActivity();
                break;
            case R.id.tv_history:
                openHistoryActivity();
                break;
        }
    }
}
