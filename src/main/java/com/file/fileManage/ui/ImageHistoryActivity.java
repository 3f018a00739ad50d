/*
 * Shows a grid of compressed images, either from paths passed in the launching intent or from the
 * database history. With no intent list, `init` posts one message to a background `HandlerThread`,
 * whose `MyHandler` runs `loadFile`. `loadFile` filters out paths whose files are gone and shows
 * the result through `runOnUiThread`. Tapping a tile opens `LookImageActivity` for a result. A
 * returned path is then removed from `mAdapter`, the shared adapter that `onActivityResult` edits.
 */
package com.file.fileManage.ui;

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

import com.file.fileManage.adapter.ImageListAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.db.DBHelper;
import com.dravetix.rar.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * `EVENT_LOAD_FILE` is the only message `MyHandler` acts on. `REQUEST_CODE_LOOK` tags the
     * viewer launch so that `onActivityResult` can recognise the returned path.
     */
    private static final int EVENT_LOAD_FILE = 1;
    private static final int REQUEST_CODE_LOOK = 1;
    private View mEmptyView;
    private View mLoadingView;
    private TextView mTvCount;
    private ImageListAdapter mAdapter;

    public static void startMe(Context context) {
        context.startActivity(new Intent(context, ImageHistoryActivity.class));
    }

    /**
     * The list travels as a Serializable extra, so the caller must pass a serializable List
     * implementation such as `ArrayList`. `init` reads it back under the same "compressList" key.
     */
    public static void startMe(Context context, List<String> list) {
        Intent intent = new Intent(context, ImageHistoryActivity.class);
        intent.putExtra("compressList", (Serializable) list);
        context.startActivity(intent);
    }

    @Override
    public void init() {
        ImageView iv = findViewById(R.id.iv_back);
        iv.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        mEmptyView = findViewById(R.id.empty_layout);
        mLoadingView = findViewById(R.id.loading_layout);
        mTvCount = findViewById(R.id.tv_count);
        TextView textView = findViewById(R.id.tv_path);

        List<String> list = (List<String>) getIntent().getSerializableExtra("compressList");
        // A non-empty list is shown as given: nothing checks that the files exist and the database
        // is not read. `init` then returns before the background load is set up.
        if (list != null && !list.isEmpty()) {
            // The count shown is the list size, so three paths give a count of 3 even if one of
            // the files is missing.
            mTvCount.setText(getString(R.string.image_compress_count, list.size()));
            final List<File> fileList = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                fileList.add(new File(list.get(i)));
            }
            mAdapter = new ImageListAdapter(mActivity, fileList);
            GridView gridView = (GridView) findViewById(R.id.gridview);
            gridView.setAdapter(mAdapter);
            gridView.setOnItemClickListener(this);

            View mContentLayout = findViewById(R.id.content_layout);
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
            return;
        }

        // No list given, so the history is read off the main thread; every view change after that
        // goes back through runOnUiThread. The thread ends once that one load has run.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        MyHandler handler = new MyHandler(handlerThread.getLooper());
        handler.sendEmptyMessage(EVENT_LOAD_FILE);
        handlerThread.quitSafely();
    }

    /**
     * Runs on whatever looper it is built with; here that is the background thread, so `loadFile`
     * and its database and file checks stay off the main thread.
     */
    private class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_LOAD_FILE:
                    loadFile();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example: the database holds three paths and one file is gone. That row is deleted, so later
     * loads no longer return it, and the grid and count show 2. A null or empty history, or one
     * where no file survives, leads to the empty view.
     */
    private void loadFile() {
        DBHelper dbHelper = new DBHelper(this);
        @SuppressWarnings("all")
        final List<String> fileList = dbHelper.getCompressImagePathList();
        if (fileList == null || fileList.isEmpty()) {
            showEmptyView();
            return;
        }

        final List<File> existingFiles = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            String path = fileList.get(i);
            File file = new File(path);
            if (file.exists()) {
                existingFiles.add(file);
            } else {
                dbHelper.deleteCompressImagePath(path);
            }
        }

        if (existingFiles.isEmpty()) {
            showEmptyView();
            return;
        }

        // Views may only be changed on the UI thread, so the count, the new adapter and the
        // visibility switch all happen inside this Runnable. `existingFiles` is final so the
        // Runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvCount.setText(getString(R.string.image_compress_count, existingFiles.size()));
                mAdapter = new ImageListAdapter(mActivity, existingFiles);
                GridView gridView = (GridView) findViewById(R.id.gridview);
                gridView.setAdapter(mAdapter);
                gridView.setOnItemClickListener(ImageHistoryActivity.this);

                View mContentLayout = findViewById(R.id.content_layout);
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from the background thread, so the change is posted to the UI thread. It only hides
     * loading and shows the empty view; the content layout's visibility is left as it is.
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
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each adapter item is a `File`. Its path goes to the viewer with `REQUEST_CODE_LOOK`, so
        // a deletion there comes back through `onActivityResult`.
        File file = (File) mAdapter.getItem(position);
        LookImageActivity.startMe(this, file.getPath(), REQUEST_CODE_LOOK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the viewer with back, leaves the grid untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_LOOK:
                // The viewer returns `RESULT_OK` and this path only after a successful delete. The
                // file is dropped from the adapter, the count is refreshed from the adapter, and
                // at zero the empty view replaces the grid.
                String path = data.getStringExtra("path");
                mAdapter.deleteFile(path);
                int count = mAdapter.getCount();
                mTvCount.setText(getString(R.string.image_compress_count, count));
                if (count == 0) {
                    View mContentLayout = findViewById(R.id.content_layout);
                    mLoadingView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    mContentLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_history;
    }
}
