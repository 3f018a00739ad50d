/*
 * Shows a grid of compressed image files, taken either from a path list passed in the launching
 * intent or, when none is passed, from paths stored through DBHelper, which are read on a
 * background HandlerThread. On the database path, stored paths whose files no longer exist are
 * deleted from the store, and view changes are posted back with runOnUiThread. Tapping a cell
 * opens ShowImageActivity for that file. An OK result with a "path" extra is passed to the
 * adapter's deleteFile, the count is refreshed, and the empty view replaces the grid when it
 * reaches zero.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.ImageListAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.db.DBHelper;
import com.dravetix.seven_z.utils.CompressConstant;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code for ShowImageActivity, so onActivityResult can tell that result apart from
     * others.
     */
    private static final int REQUEST_CODE_LOOK = 1;

    private ImageListAdapter mAdapter;

    private TextView mTvCount;
    private View mEmptyView;
    private View mLoadingView;
    /**
     * Created only when the intent carries no path list, so it stays null otherwise, which is why
     * onDestroy checks it before quitting.
     */
    private HandlerThread handlerThread;

    public static void startMe(Context context) {
        context.startActivity(new Intent(context, ImageHistoryActivity.class));
    }

    /**
     * 跳转
     */
    public static void startMe(Context context, List<String> compressList) {
        Intent intent = new Intent(context, ImageHistoryActivity.class);
        // The cast requires a Serializable List such as ArrayList, or it throws
        // ClassCastException; the key must match the one init reads back.
        intent.putExtra("compressList", (Serializable) compressList);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_history;
    }

    @Override
    public void init() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_title).setOnClickListener(this);

        mEmptyView = findViewById(R.id.empty_layout);
        mLoadingView = findViewById(R.id.loading_layout);

        mTvCount = findViewById(R.id.tv_count);
        TextView tvPath = findViewById(R.id.tv_path);
        tvPath.setText(CompressConstant.IMAGE_COMPRESS_FOLDER);

        // Null when launched through the no-argument startMe, which sends init to the background
        // database load.
        @SuppressWarnings("unchecked")
        List<String> data = (List<String>) getIntent().getSerializableExtra("compressList");
        // With a passed list of 3 paths the count shows 3 at once; these files are not checked for
        // existence and the database is not read.
        if (data != null && !data.isEmpty()) {
            mTvCount.setText(getString(R.string.image_compress_count, data.size()));
            List<File> fileList = new ArrayList<>(data.size());
            for (int i = 0; i < data.size(); i++) {
                fileList.add(new File(data.get(i)));
            }
            mAdapter = new ImageListAdapter(mActivity, fileList);
            GridView gridView = findViewById(R.id.gridview);
            gridView.setAdapter(mAdapter);
            gridView.setOnItemClickListener(this);

            View contentLayout = findViewById(R.id.content_layout);
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            // The database read and the per-file existence checks then run on this thread's looper
            // rather than the UI thread.
            handlerThread = new HandlerThread("");
            handlerThread.start();
            Handler handler = new MyHandler(handlerThread.getLooper());
            // MyHandler receives this message on the background looper and calls loadFile there.
            handler.sendEmptyMessage(EVENT_LOAD_FILE);
        }
    }

    /**
     * Only this code is acted on by MyHandler; any other message is ignored.
     */
    private static final int EVENT_LOAD_FILE = 1;

    private class MyHandler extends Handler {

        MyHandler(Looper looper) {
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

    /**
     * Runs on the HandlerThread, so every view update below goes through runOnUiThread.
     */
    private void loadFile() {
        DBHelper dbHelper = new DBHelper(this);
        List<String> data = dbHelper.getCompressImagePathList();
        if (data != null && !data.isEmpty()) {
            List<File> fileList = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                String path = data.get(i);
                File file = new File(path);
                // Example: stored paths a and b where b's file is gone, so b is deleted from the
                // store and the grid shows a with a count of 1; if every file is gone, the empty
                // view is shown instead.
                if (file.exists()) {
                    fileList.add(file);
                } else {
                    dbHelper.deleteCompressImagePath(path);
                }
            }
            if (fileList.isEmpty()) {
                showEmptyView();
            } else {
                // Views may only be touched on the UI thread; fileList is not reassigned, so the
                // anonymous Runnable can capture it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvCount.setText(getString(R.string.image_compress_count, fileList.size()));
                        mAdapter = new ImageListAdapter(mActivity, fileList);
                        GridView gridView = findViewById(R.id.gridview);
                        gridView.setAdapter(mAdapter);
                        gridView.setOnItemClickListener(ImageHistoryActivity.this);

                        View contentLayout = findViewById(R.id.content_layout);
                        mLoadingView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        // Called from the background thread, so the visibility changes are posted to the UI
        // thread.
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
        // Items are the File objects built in init or loadFile.
        File file = (File) mAdapter.getItem(position);
        ShowImageActivity.startMe(this, file.getPath(), REQUEST_CODE_LOOK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A back press or cancel from ShowImageActivity leaves the list unchanged.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CODE_LOOK) {
            // Relies on an OK result always carrying an intent with a "path" extra.
            String path = data.getStringExtra("path");
            mAdapter.deleteFile(path);
            int count = mAdapter.getCount();
            mTvCount.setText(getString(R.string.image_compress_count, count));
            // Once the last file is removed, the grid is hidden and the empty view shown.
            if (count == 0) {
                View contentLayout = findViewById(R.id.content_layout);
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // quit stops the looper and drops any message still pending, so loadFile is not started
        // after destruction.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.onDestroy();
    }
}
