/*
 * Lists the video files in the compress folder with name, path, size and duration, and opens a
 * tapped file in a video viewer. init posts a single load message to a worker looper. loadFile
 * reads the folder and metadata there, then switches to the UI thread either to show the empty
 * view or to fill the list, hide the loading view and show the content.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.file.fileManage.adapter.VideoListAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.utils.AppUtils;
import com.file.fileManage.utils.CommonFileFilter;
import com.file.fileManage.utils.CompressConstant;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final int EVENT_LOAD_FILE = 1;

    private View mLoadingView;
    private View mEmptyView;
    private TextView mTvCount;
    private VideoListAdapter mAdapter;

    public static void startMe(Context context) {
        context.startActivity(new Intent(context, VideoHistoryActivity.class));
    }

    @Override
    public void init() {
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);

        mEmptyView = findViewById(R.id.empty_layout);
        mLoadingView = findViewById(R.id.loading_layout);
        mTvCount = findViewById(R.id.tv_count);

        // File listing and metadata reads happen off the UI thread; the view updates are posted
        // back with runOnUiThread. The thread ends once that one load has run.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        MyHandler handler = new MyHandler(handlerThread.getLooper());
        handler.sendEmptyMessage(EVENT_LOAD_FILE);
        // Quitting right after the send works because quitSafely still delivers messages that are
        // already due, and this one is.
        handlerThread.quitSafely();
    }

    private void loadFile() {
        File file = new File(CompressConstant.VIDEO_COMPRESS_FOLDER);
        // A missing folder and a folder with no matching files both end in the empty view; the
        // content layout stays hidden.
        if (!file.exists()) {
            showEmptyView();
            return;
        }
        // Extensions handed to CommonFileFilter to pick which files appear.
        String[] videoType = {".mp4", ".3gp", ".mkv"};
        final File[] fileList = file.listFiles(new CommonFileFilter(videoType));
        if (fileList == null || fileList.length == 0) {
            showEmptyView();
            return;
        }
        // Rows follow the order returned by File.listFiles, which is not sorted.
        final List<FileInfo> list = new ArrayList<>(fileList.length);
        // One retriever is reused for every file; a file without readable duration metadata is
        // listed with a duration of 0.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        for (int i = 0; i < fileList.length; i++) {
            File f = fileList[i];
            FileInfo info = new FileInfo();
            info.setFileName(f.getName());
            info.setFilePath(f.getPath());
            info.setFileSize(f.length());
            long duration = 0;
            try {
                mediaMetadataRetriever.setDataSource(f.getPath());
                duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ignored) {
            }
            info.setDuration(duration);
            list.add(info);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // fileList.length equals the list size, since every listed file gets a row.
                mTvCount.setText(getString(R.string.video_compress_count, fileList.length));
                // The adapter is assigned on the UI thread before the item listener is set, so
                // onItemClick always has it.
                mAdapter = new VideoListAdapter(mActivity, list);
                ListView lv = findViewById(R.id.listview);
                lv.setAdapter(mAdapter);
                lv.setOnItemClickListener(VideoHistoryActivity.this);
                View contentView = findViewById(R.id.content_layout);
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes straight into the list built by loadFile.
        FileInfo info = (FileInfo) mAdapter.getItem(position);
        AppUtils.openFileByType(this, info.getFilePath(), "video");
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_history;
    }

    /**
     * Handles only EVENT_LOAD_FILE, running loadFile on the worker looper.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == EVENT_LOAD_FILE) {
                loadFile();
            }
        }
    }
}
