/*
 * Builds a screen that lists files recorded as "wifi" transfers. It reads them from a LitePal
 * table and appends each recorded path's entries to one shared list shown by a FileAdapter in a
 * RecyclerView. Each refresh updates that list and then scrolls to a position from
 * computeScrollPosition. That method keeps a stack of earlier paths and their scroll positions, so
 * its result depends on which path was shown before. A FileViewInteractionHub gets this activity
 * as its listener and the same adapter.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.dao.TransferFileBean;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.weight.SimpleToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 分享记录
 */

public class TransferRecordActivity extends BaseActivity implements OnMenuClickedListener {


    private SimpleToolbar toolBar;
    private FileAdapter mAdapter;
    private RecyclerView rv;
    /**
     * Backing list shared with the adapter; refreshes add to it or clear it in place.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * Stack of ancestor paths with the first visible row saved for each, ordered from outermost to
     * innermost.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    /**
     * Path from the last refresh; null until the first refresh, which then scrolls to 0.
     */
    private String mPreviousPath;
    private FileViewInteractionHub fileViewInteractionHub;

    public static final int REQUEST_CODE = 101;//请求码
    @Override
    public void init() {
        adControl = new ADControl();
        toolBar = findViewById(R.id.toolBar);
        toolBar.setMainTitle("文件管理");
        toolBar.setBackClickListener(this);
        toolBar = findViewById(R.id.toolBar);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(fileList);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
        mAdapter.setHideDirView(true);
        mAdapter.setEmptyView(R.layout.no_file);

        // Each record is refreshed with clearFirst false, so the entries of every recorded path
        // pile up in one list instead of replacing each other.
        List<TransferFileBean> records = LitePal.where("type=?", "wifi").find(TransferFileBean.class);
        for (TransferFileBean bean : records) {
            onRefreshFileList(bean.getFilePath(), false);
        }

        fileViewInteractionHub = new FileViewInteractionHub(this,this);
        fileViewInteractionHub.setAdapter(mAdapter);

    }

    /**
     * Shows a path in the list. A directory adds each of its shown children, and any other path
     * adds one entry for itself. When clearFirst is true the list is cleared first. Returns false,
     * leaving the list untouched, when the path does not exist.
     */
    public boolean onRefreshFileList(String path, boolean clearFirst)
    {
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        File file = new File(path);
        if (!file.exists())
        {
            return false;
        }
        if (clearFirst)
        {
            fileList.clear();
        }
        // listFiles gives null when the path is not a directory, so that case takes the else
        // branch and lists the path as one entry.
        File[] mFileList = file.listFiles();
        if (mFileList != null)
        {
            for (File currentFile : mFileList)
            {
                String currentFullPath = currentFile.getAbsolutePath();
                // Only children that pass both FileUtil checks are listed; a null FileInfo is
                // skipped.
                if (FileUtil.isNormalFile(currentFullPath) && FileUtil.shouldShowFile(currentFullPath))
                {
                    FileInfo lFileInfo = FileUtil.GetFileInfo(currentFile, true, false);
                    if (lFileInfo != null)
                    {
                        files.add(lFileInfo);
                    }
                }
            }
        } else
        {
            files.add(FileUtil.GetFileInfo(path));
        }
        for (FileInfo fileInfo : files)
        {
            fileList.add(new FileInfoSection(fileInfo));
        }
        // fileList is handed back to the adapter so it redraws with the new rows.
        mAdapter.replaceData(fileList);
        if (fileList.size() == 0)
        {
            mAdapter.setEmptyView(R.layout.no_file);
        } else {
            int pos = computeScrollPosition(path);
            // The saved row can be past the end of a shorter list, so it is clamped to the last
            // row.
            if (pos >= fileList.size()) {
                pos = fileList.size() - 1;
            }
            // findFirstVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no row is
            // visible, so negatives become 0.
            if (pos < 0)
                pos = 0;
            ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
        }
        return true;
    }




    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btnBack)
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the row to scroll to for path and updates the stack. A deeper path stores the old
     * row and returns 0, or returns the refreshed row if the old path is already on top. Any other
     * path returns the row saved for the deepest matching ancestor and drops that entry and every
     * entry after it.
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                int firstVisibleItemPos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
                if (mScrollPositionList.size() != 0 && mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())) {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstVisibleItemPos);
                    pos = firstVisibleItemPos;
                } else {
                    // to a sub dir
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisibleItemPos));
                }
            } else {
                // to a parent dir
                int i = 0;
                // Counts how many stack entries from the start are prefixes of the new path,
                // stopping at the first one that is not.
                for (i = 0; i < mScrollPositionList.size(); i++) {
                    if (path.startsWith(mScrollPositionList.get(i).getPath())) {
                    } else {
                        break;
                    }
                }
                if (i > 0) {
                    pos = mScrollPositionList.get(i - 1).getPos();
                }
                // remove the tail
                for (int j = mScrollPositionList.size() - 1; j >= i - 1; j--) {
                    // When i is 0 the loop would reach index -1, so it stops there.
                    if (j < 0) {
                        break;
                    }
                    mScrollPositionList.remove(j);
                }

            }
        }
        // Saved after every call, so the next call compares against this path.
        mPreviousPath = path;
        return pos;
    }

    @Override
    public void notifyPathChanged(String newPath) {

    }

    @Override
    public View getViewById(int id) {
        return findViewById(id);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_transfer_record;
    }


}
