/*
 * Lists the files and folders picked for compression and lets the user remove some or add more.
 * The starting paths come from the "checkPath" intent extra. Each path is expanded by
 * `onRefreshFileList` into rows of its directory contents, or into one row for the path itself.
 * `delete` and `onActivityResult` edit `checkPaths` and `CompressSettingActivity.srcFiles`
 * together, then reload the rows. `computeScrollPosition` remembers scroll offsets along a stack
 * of ancestor paths between loads.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaitCompressActivity extends BaseActivity implements OnMenuClickedListener {

    /**
     * Passed to `startActivityForResult` when opening `AddCompressFileActivity`.
     * `onActivityResult` checks only the result code, not this value.
     */
    public static final int REQUEST_CODE = 101;
    private RecyclerView rv;

    /**
     * This same list object is given to `FileAdapter` and to `replaceData`, so clearing or
     * appending here changes what the adapter holds.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<FileInfoSection>(0);
    private FileAdapter mAdapter;
    private FileViewInteractionHub fileViewInteractionHub;

    /**
     * A stack of (path, first visible position) pairs for ancestors of the last loaded path. It is
     * read and trimmed only by `computeScrollPosition`.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    private String mPreviousPath;
    /**
     * Kept in step with `CompressSettingActivity.srcFiles`: both are trimmed in `delete` and both
     * are extended in `onActivityResult`.
     */
    private List<String> checkPaths;
    private SimpleToolbar toolBar;

    @Override
    public void init() {
        adControl = new ADControl();
        checkPaths = getIntent().getStringArrayListExtra("checkPath");

        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);
        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);
        toolBar.setMainTitle("待压缩的文件");
        toolBar.setBackClickListener(this);
        toolBar.setIv_add(this);
        toolBar.setMenuLeft(0, this);

        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);
        rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(fileList);
        rv.setAdapter(mAdapter);

        mAdapter.bindToRecyclerView(rv);
        mAdapter.setHideDirView(true);

        // Every path is loaded with refresh set to false, so the rows of all picked paths are
        // appended one after another into a single list.
        for (String path : checkPaths) {
            onRefreshFileList(path, false);
        }

        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_wait_compress;
    }

    @Override
    public void notifyPathChanged(String path) {
    }

    /**
     * Returns false, adding nothing, when `directory` does not exist. With `refresh` true,
     * existing rows are dropped first; otherwise this path's rows are appended after them.
     */
    public boolean onRefreshFileList(String directory, boolean refresh) {

        ArrayList<FileInfo> list = new ArrayList<>();
        File dir = new File(directory);
        if (!dir.exists()) {
            return false;
        }
        // The scroll position is computed before `fileList` may be cleared, while the first
        // visible item still refers to the old rows.
        int lastRestorePosition = computeScrollPosition(directory);

        if (refresh) {
            fileList.clear();
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Skip the file/directory if it is not "visible"
                String path = file.getAbsolutePath();
                if (!FileUtil.isNormalFile(path)) {
                    continue;
                }

                if (FileUtil.shouldShowFile(path)) {
                    // Add the file the ArrayList
                    FileInfo lFileInfo = FileUtil.GetFileInfo(file, true, false);
                    if (lFileInfo != null) {
                        list.add(lFileInfo);
                    }
                }
            }
        } else {
            // not a directory: the path itself is the entry
            list.add(FileUtil.GetFileInfo(directory));
        }

        for (FileInfo fileInfo : list) {
            fileList.add(new FileInfoSection(fileInfo));
        }
        // The adapter is refreshed after every path, so a loop over several paths redraws once per
        // path.
        mAdapter.replaceData(fileList);

        ((LinearLayoutManager) rv.getLayoutManager())
                .scrollToPositionWithOffset(lastRestorePosition, 0);

        if (fileList.size() == 0) {
            // The empty layout is set only when no rows remain across all loaded paths.
            mAdapter.setEmptyView(R.layout.no_file);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.imgTitleMenuLeft:
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
            case R.id.iv_add:
                Intent intent = new Intent(this, AddCompressFileActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }
    }

    /**
     * `checkName` entries are matched against `checkPaths` by string equality. If `checkPaths` is
     * already empty, `containsAll` is true and the close-everything branch runs.
     */
    public void delete(String[] checkName) {
        // When every picked path is among the names to delete, everything is removed: both lists
        // are emptied, isCancel is set and the screen closes.
        if (Arrays.asList(checkName).containsAll(checkPaths)) {
            checkPaths.clear();
            CompressSettingActivity.srcFiles.clear();
            CompressSettingActivity.isCancel = true;
            finish();
        } else {
            // Only the matching names are removed from both lists. The rows are then rebuilt from
            // scratch from the paths that remain.
            checkPaths.removeAll(Arrays.asList(checkName));
            CompressSettingActivity.srcFiles.removeAll(Arrays.asList(checkName));
            fileList.clear();
            for (String path : checkPaths) {
                onRefreshFileList(path, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On `RESULT_OK` the "addScr" array is appended to both path lists. Only the new paths are
        // loaded, so their rows are added after the existing ones.
        if (resultCode == RESULT_OK) {
            String[] addScr = data.getStringArrayExtra("addScr");
            checkPaths.addAll(Arrays.asList(addScr));
            CompressSettingActivity.srcFiles.addAll(Arrays.asList(addScr));
            for (String path : Arrays.asList(addScr)) {
                onRefreshFileList(path, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    /**
     * With no previous path it returns 0. A path that starts with the previous one pushes the
     * previous path with the current first visible item and returns 0, unless that path is already
     * on top, in which case it updates the top and returns its position. For any other path it
     * restores an ancestor's position and trims the stack.
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                int firstVisiblePosition = ((LinearLayoutManager) rv.getLayoutManager())
                        .findFirstVisibleItemPosition();
                if (mScrollPositionList.size() == 0 ||
                        !mPreviousPath.equals(mScrollPositionList
                                .get(mScrollPositionList.size() - 1).getPath())) {
                    mScrollPositionList
                            .add(new PathScrollPositionItem(mPreviousPath,
                                    firstVisiblePosition));
                    pos = 0;
                } else {
                    mScrollPositionList.get(mScrollPositionList.size() - 1)
                            .setPos(firstVisiblePosition);
                    pos = firstVisiblePosition;
                }
            } else {
                int i = 0;
                for (i = 0; i < mScrollPositionList.size(); i++) {
                    if (!path.startsWith(mScrollPositionList.get(i).getPath())) {
                        break;
                    }
                }

                // Example: the stack is [("/a", 5)], the previous path is "/a/b" and the new path
                // is "/a". The loop stops with i = 1, so 5 is returned.
                if (i > 0) {
                    pos = mScrollPositionList.get(i - 1).getPos();
                }

                // Removes indexes i-1 through the end; in the example, index 0 is removed and the
                // stack becomes empty. When i is 0, the y >= 0 guard stops it from removing index
                // -1.
                for (int y = mScrollPositionList.size() - 1; y >= i - 1; y--) {
                    if (y >= 0) {
                        mScrollPositionList.remove(y);
                    }
                }
            }
        }
        mPreviousPath = path;
        return pos;
    }

    @Override
    public View getViewById(int id) {
        // Unlike the tabbed file screen, lookups here search the whole activity layout.
        return findViewById(id);
    }
}
