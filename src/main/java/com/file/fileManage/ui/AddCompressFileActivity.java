/*
 * Browses folders to pick files to add, starting at the storage root returned by
 * FileUtil.getSdDirectory. onRefreshFileList lists one folder into fileList, sorted by name.
 * computeScrollPosition keeps a stack of ancestor folders with their scroll rows, so going back up
 * restores the earlier position. The horizontal path bar mirrors pathBeans: notifyPathChanged
 * appends an entry, a bar tap truncates the list, Back pops an entry and btnRootPath clears it,
 * and each of these sets currentPath and reloads. FileViewInteractionHub gets this activity as
 * both listeners, and onFileChanged ends the screen with result 100 and opens FileViewActivity on
 * the current folder.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.adapter.PathAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.FileOperationListener;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileOperateHelper;
import com.file.fileManage.fileHelper.FileSortHelper;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathBean;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddCompressFileActivity extends BaseActivity implements OnMenuClickedListener, FileOperationListener {

    LinearLayout copyTitleView;
    RecyclerView pathRv;
    LinearLayout rootView;
    TextView btnPaste;
    RecyclerView rv;
    private SimpleToolbar toolBar;

    private FileSortHelper sortType;
    /**
     * The folder now listed. Every navigation step sets it before calling onRefreshFileList.
     */
    public String currentPath;
    /**
     * The same list instance is handed to FileAdapter in setupRv, and onRefreshFileList clears and
     * refills it in place.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * Ancestor folders, each with its saved first visible row, ordered from outermost to
     * innermost. Only computeScrollPosition reads or changes it.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    /**
     * The folder passed to the last computeScrollPosition call. It is null before the first
     * listing.
     */
    private String mPreviousPath;
    private FileAdapter mAdapter;
    private FileViewInteractionHub fileViewInteractionHub;
    private FileOperateHelper fileOperateHelper;

    public PathAdapter pathAdapter;
    /**
     * Folders entered below the root, in order, as shown in the path bar. It is empty while at the
     * root.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    @Override
    public void init() {
        adControl = new ADControl();

        copyTitleView = (LinearLayout) findViewById(R.id.copyTitleView);
        pathRv = (RecyclerView) findViewById(R.id.pathRv);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        btnPaste = (TextView) findViewById(R.id.btnPaste);

        toolBar = findViewById(R.id.toolBar);
        toolBar.setMainTitle("添加文件");

        toolBar.setBackClickListener(this);
        toolBar.setMenuLeft(0, this);
        btnPaste.setOnClickListener(this);
        findViewById(R.id.btnRootPath).setOnClickListener(this);

        rv = (RecyclerView) findViewById(R.id.rv);
        // setupRv must run before the first onRefreshFileList, because the refresh writes into
        // mAdapter and uses the rv layout manager that setupRv creates.
        setupRv();

        sortType = new FileSortHelper();
        sortType.setSortMethog(FileSortHelper.SortMethod.name);

        currentPath = FileUtil.getSdDirectory();
        onRefreshFileList(currentPath);
        // The hub is created after the first refresh, so mAdapter already holds the root listing
        // when it is attached.
        fileViewInteractionHub = new FileViewInteractionHub(this,this);
        fileViewInteractionHub.setAdapter(mAdapter);
        fileOperateHelper = new FileOperateHelper(this);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupRv() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pathRv.setLayoutManager(layoutManager);
        pathRv.setAdapter(pathAdapter = new PathAdapter());
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping a bar entry jumps to that ancestor and drops every later entry. For
                // example, with entries [A, A/B, A/B/C] a tap at position 1 lists A/B and the bar
                // keeps [A, A/B].
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                // subList returns a view backed by the old list, and pathBeans now refers to that
                // view.
                pathBeans = pathBeans.subList(0, position + 1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size() - 1);
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new FileAdapter(fileList));
        // Binding the adapter to rv lets setEmptyView(layout) in onRefreshFileList inflate the
        // empty view.
        mAdapter.bindToRecyclerView(rv);

    }


    /**
     * Returns false and changes nothing when path does not exist or is not a folder. Otherwise it
     * updates the scroll stack, rebuilds fileList from the entries that may be shown, sorted by
     * the name comparator, scrolls to the restored row and returns true.
     */
    public boolean onRefreshFileList(String path) {
        ArrayList<FileInfo> tmp = new ArrayList<>();

        File f = new File(path);
        if (!f.exists()) {
            return false;
        }

        if (!f.isDirectory()) {
            return false;
        }

        // This must come before fileList.clear and replaceData, because it reads the first visible
        // row of the folder still on screen.
        int scrollpos = computeScrollPosition(path);

        // The list is cleared before listing. A folder that cannot be read is shown empty.
        fileList.clear();

        File[] files = f.listFiles();
        if (null == files) {
            files = new File[0];
        }

        for (File currentFile : files) {
            String newPath = currentFile.getAbsolutePath();
            // Entries that FileUtil reports as not normal, or as not to be shown, are skipped.
            if (!FileUtil.isNormalFile(newPath) || !FileUtil.shouldShowFile(newPath)) {
                continue;
            }

            FileInfo lFileAssistInfo = FileUtil.GetFileInfo(currentFile, false);


            // Entries for which GetFileInfo returns null are dropped.
            if (null != lFileAssistInfo) {
                tmp.add(lFileAssistInfo);
            }
        }

        // Sorting is done on the FileInfo list, before each item is wrapped in a FileInfoSection
        // for the adapter.
        Collections.sort(tmp, sortType.getComparator());

        for (FileInfo info : tmp) {
            fileList.add(new FileInfoSection(info));
        }

        mAdapter.replaceData(fileList);

        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // Offset 0 puts the restored row at the top. pos is 0 when a new subfolder is entered.
        layoutManager.scrollToPositionWithOffset(scrollpos, 0);

        if (fileList.size() == 0) {
            // The empty view is set only when no entry is listed.
            mAdapter.setEmptyView(R.layout.no_file);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Picks the row the new listing should start at and updates the ancestor stack. The first call
     * returns 0 and only records the path. Example: with stack [/s:5, /s/a:2], moving from /s/a/b
     * to /s/a takes the other branch. Both entries prefix the path, so i becomes 2, the method
     * returns 2 and the stack becomes [/s:5].
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (null != this.mPreviousPath) {
            // Going deeper, or listing the same folder again. If mPreviousPath is already the top
            // entry, that entry's row is updated and returned. Otherwise mPreviousPath is pushed
            // with its current first visible row.
            if (path.startsWith(this.mPreviousPath)) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (this.mScrollPositionList.size() != 0 && this.mPreviousPath.equals(this.mScrollPositionList.get(this.mScrollPositionList.size() - 1).getPath())) {
                    this.mScrollPositionList.get(this.mScrollPositionList.size() - 1).setPos(firstVisible);
                    pos = firstVisible;
                } else {
                    // a newly entered subfolder starts at the top
                    this.mScrollPositionList.add(new PathScrollPositionItem(this.mPreviousPath, firstVisible));
                }
            } else {
                // Not inside the previous folder, so count the leading stack entries whose path is
                // a prefix of the new path.
                int i = 0;
                while (i < this.mScrollPositionList.size()) {
                    if (!path.startsWith(this.mScrollPositionList.get(i).getPath())) {
                        break;
                    }
                    i++;
                }
                if (i > 0) {
                    pos = this.mScrollPositionList.get(i - 1).getPos();
                }
                // Removes entry i-1 and everything after it. When i is 0, the whole stack is
                // cleared.
                int j = this.mScrollPositionList.size() - 1;
                while (j >= i - 1 && j >= 0) {
                    this.mScrollPositionList.remove(j);
                    j--;
                }
            }
        }
        // Recorded on every call, so the next call compares against this folder.
        this.mPreviousPath = path;
        return pos;
    }


    // 当点击物理返回键时，会调用该方法
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // At the storage root, Back falls through to the default handling. Elsewhere it pops the
        // last bar entry and lists the parent folder.
        if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())) {
            return super.onKeyDown(keyCode, event);
        }
        pathBeans.remove(pathBeans.size() - 1);
        pathAdapter.replaceData(pathBeans);
        // One level up, taken from the string path.
        currentPath = new File(currentPath).getParent();
        onRefreshFileList(currentPath);
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnPaste:// 粘贴
                break;
            case R.id.btnRootPath:// 根目录
                // Returning to the root lists it and empties the path bar.
                currentPath = FileUtil.getSdDirectory();
                onRefreshFileList(currentPath);
                pathBeans.clear();
                pathAdapter.replaceData(pathBeans);
                break;
            case R.id.imgTitleMenuLeft:
                // Edit mode is switched on in the adapter and in the hub together.
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
        }
    }


    @Override
    public View getViewById(int id) {
        // Views are looked up under rootView, not the whole window.
        return rootView.findViewById(id);
    }

    @Override
    public void notifyPathChanged(String path) {
        // The folder is listed first, then added to the bar, and the bar scrolls to show its new
        // last entry.
        currentPath = path;
        onRefreshFileList(currentPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    @Override
    public void onFileChanged(List<String> paths) {
        // The result code is set before finish so the caller receives 100. FileViewActivity is
        // then opened on the folder being shown.
        setResult(100);
        finish();
        startActivity(new Intent(this, FileViewActivity.class).putExtra("path", currentPath));
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
