/*
 * Lists the videos in the compress output folder, reading their metadata on a background handler
 * thread and then filling the list on the UI thread. init starts the thread and posts one
 * EVENT_LOAD_FILE. loadFile filters the folder by extension and reads each file's duration, then
 * either shows the empty view or binds the list, count and content view. Tapping a row opens that
 * file by its path.
 */
package com.dravetix.seven_z.ui;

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

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.VideoListAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.utils.AppUtils;
import com.dravetix.seven_z.utils.CommonFileFilter;
import com.dravetix.seven_z.utils.CompressConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频压缩历史
 */
public class VideoHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The only message type; it triggers a single loadFile run.
     */
    private static final int EVENT_LOAD_FILE = 1;

    private View mEmptyView;
    private View mLoadingView;
    private VideoListAdapter mAdapter;

    private TextView mTvCount;
    private HandlerThread handlerThread;

    public static void startMe(Context context) {
        Intent intent = new Intent(context, VideoHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_history;
    }

    @Override
    public void init() {
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);

        TextView tvPath = findViewById(R.id.tvPath);
        tvPath.setText(CompressConstant.VIDEO_COMPRESS_FOLDER);

        mEmptyView = findViewById(R.id.empty_layout);
        mLoadingView = findViewById(R.id.loading_layout);
        mTvCount = findViewById(R.id.tv_count);
        handlerThread = new HandlerThread("");
        handlerThread.start();
        // The handler is not kept: the one load message is posted right away, and the thread is
        // quit in onDestroy.
        new MyHandler(handlerThread.getLooper()).sendEmptyMessage(EVENT_LOAD_FILE);
    }

    private class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_LOAD_FILE: {
                    loadFile();
                    break;
                }
            }
        }
    }

    private void loadFile() {
        File file = new File(CompressConstant.VIDEO_COMPRESS_FOLDER);
        if (!file.exists()) {
            showEmptyView();
            return;
        }
        String[] videoFilters = new String[]{".mp4", ".3gp", ".mkv"};
        // listFiles returns null when the folder cannot be listed, which is handled together with
        // the empty case below.
        final File[] fileList = file.listFiles(new CommonFileFilter(videoFilters));
        if (fileList == null || fileList.length == 0) {
            showEmptyView();
            return;
        }

        final List<FileInfo> fileInfos = new ArrayList<>(fileList.length);
        FileInfo fileInfo;
        File entryFile;
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        for (int i = 0; i < fileList.length; i++) {
            entryFile = fileList[i];
            fileInfo = new FileInfo();
            fileInfo.setFileName(entryFile.getName());
            fileInfo.setFilePath(entryFile.getPath());
            fileInfo.setFileSize(entryFile.length());

            // Missing or empty files are skipped before the retriever probes them.
            if (!entryFile.exists() || entryFile.length() == 0) {
                continue;
            }
            // One retriever is reused for all files. A file whose duration cannot be read or
            // parsed is left out, and the loop carries on.
            try {
                retr.setDataSource(entryFile.getPath());
                fileInfo.setDuration(Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                fileInfos.add(fileInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is the number of matched files in fileList, not the number of rows in
                // fileInfos.
                mTvCount.setText(getString(R.string.video_compress_count, fileList.length));
                mAdapter = new VideoListAdapter(mActivity, fileInfos);
                ListView listView = findViewById(R.id.listview);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(VideoHistoryActivity.this);
                View contentView = findViewById(R.id.content_layout);
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread because loadFile calls it from the handler thread.
     */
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
        // The position indexes the adapter built from fileInfos, which exists only once loading
        // has finished.
        FileInfo fileInfo = (FileInfo) mAdapter.getItem(position);
        AppUtils.openFileByType(this, fileInfo.getFilePath(), "video");
    }

    @Override
    protected void onDestroy() {
        if (handlerThread != null) {
            // Stops the looper used for loading when the screen closes.
            handlerThread.quit();
        }
        super.onDestroy();
    }
}
