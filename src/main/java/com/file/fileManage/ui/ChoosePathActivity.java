/*
 * Browses folders so the user can choose a path, using the file-view layout and starting at the
 * storage root from FileUtil.getSdDirectory. init stores the "type" intent extra in a static
 * field, then builds the path bar and the file list and lists the root. onRefreshFileList fills
 * fileList sorted by name, while computeScrollPosition saves and restores the scroll row of each
 * ancestor folder. The path bar entries in pathBeans grow in notifyPathChanged and shrink on a bar
 * tap, Back or btnRootPath; each of these also resets currentPath and reloads. When onFileChanged
 * is reported, the screen finishes with result 100 and opens FileViewActivity on the current
 * folder.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.adapter.PathAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.FileOperationListener;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.event.CheckFilesEvent;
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

public class ChoosePathActivity extends BaseActivity implements OnMenuClickedListener, FileOperationListener {

    LinearLayout copyTitleView;
    RecyclerView pathRv;
    LinearLayout rootView;
    RecyclerView rv;
    private SimpleToolbar toolBar;

    private FileSortHelper sortType;
    /**
     * The folder being listed. Each navigation step sets it before the reload.
     */
    public String currentPath;
    /**
     * FileAdapter holds this same instance, so refreshes clear and refill it rather than replacing
     * it.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * Ancestors with saved first visible rows, outermost first. It is maintained only by
     * computeScrollPosition.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    /**
     * The path from the previous computeScrollPosition call. It is null until the first listing.
     */
    private String mPreviousPath;
    private FileAdapter mAdapter;
    private FileViewInteractionHub fileViewInteractionHub;
    private FileOperateHelper fileOperateHelper;

    public PathAdapter pathAdapter;
    /**
     * Bar entries for folders entered below the root. It is empty at the root.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);

    /**
     * Static, so the value is shared by all instances and remains after this screen closes. init
     * overwrites it on each start, and getStringExtra gives null when the extra is absent.
     */
    public static String type;

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        type = getIntent().getStringExtra("type");

        copyTitleView = (LinearLayout) findViewById(R.id.copyTitleView);
        pathRv = (RecyclerView) findViewById(R.id.pathRv);
        rootView = (LinearLayout) findViewById(R.id.rootView);

        findViewById(R.id.btnRootPath).setOnClickListener(this);

        rv = (RecyclerView) findViewById(R.id.rv);

        toolBar = findViewById(R.id.toolBar);
        toolBar.setMainTitle("选择路径");

        toolBar.setBackClickListener(this);
        toolBar.setMenuLeft(0, this);

        // setupRv has to run before the first onRefreshFileList, which uses mAdapter and the
        // layout manager of rv.
        setupRv();

        sortType = new FileSortHelper();
        sortType.setSortMethog(FileSortHelper.SortMethod.name);

        currentPath = FileUtil.getSdDirectory();
        onRefreshFileList(currentPath);
        fileViewInteractionHub = new FileViewInteractionHub(this,this);
        // The hub is attached only after the root has been listed into mAdapter.
        fileViewInteractionHub.setAdapter(mAdapter);
        fileOperateHelper = new FileOperateHelper(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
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
                // A bar tap lists the tapped folder and keeps bar entries 0 through position. For
                // example, with [A, A/B, A/B/C] and position 0, only [A] remains.
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                // pathBeans becomes a subList view backed by the previous list.
                pathBeans = pathBeans.subList(0, position + 1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size() - 1);
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new FileAdapter(fileList));
        // Binding to rv is what lets setEmptyView with a layout id inflate the no_file view later.
        mAdapter.bindToRecyclerView(rv);
    }


    /**
     * Gives false without touching the list or scroll stack when path is missing or not a folder.
     * Otherwise it rebuilds fileList from the shown entries in name order, scrolls to the row from
     * computeScrollPosition and gives true.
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

        // Called before the list is cleared, since it reads the first visible row of the folder
        // still displayed.
        int scrollpos = computeScrollPosition(path);

        fileList.clear();

        File[] files = f.listFiles();
        // A folder that cannot be read is shown empty.
        if (null == files) {
            files = new File[0];
        }

        for (File currentFile : files) {
            String newPath = currentFile.getAbsolutePath();

            // Skips entries that FileUtil marks as not normal or hidden from view.
            if (!FileUtil.isNormalFile(newPath) || !FileUtil.shouldShowFile(newPath)) {
                continue;
            }

            FileInfo lFileAssistInfo = FileUtil.GetFileInfo(currentFile, true, false);


            // A null FileInfo means the entry is left out.
            if (null != lFileAssistInfo) {
                tmp.add(lFileAssistInfo);
            }
        }

        // The FileInfo items are sorted before being wrapped in FileInfoSection.
        Collections.sort(tmp, sortType.getComparator());

        for (FileInfo info : tmp) {
            fileList.add(new FileInfoSection(info));
        }

        mAdapter.replaceData(fileList);

        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // Offset 0 places row scrollpos at the top. A newly entered subfolder gets row 0.
        layoutManager.scrollToPositionWithOffset(scrollpos, 0);

        if (fileList.size() == 0) {
            // Shown only when the folder has no listed entries.
            mAdapter.setEmptyView(R.layout.no_file);
        }

        return true;
    }

    /**
     * Returns the row to start the new listing at and keeps the ancestor stack in step. Example:
     * with stack [/s:5, /s/a:2], moving from /s/a/b to /s/a counts both entries as prefixes (i is
     * 2), returns 2 and trims the stack to [/s:5]. The very first call only records the path and
     * returns 0.
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (null != mPreviousPath) {
            // Deeper or the same folder. If the top entry already is mPreviousPath, its row is
            // refreshed and reused. Otherwise mPreviousPath is pushed with its first visible row,
            // and the result stays 0.
            if (path.startsWith(mPreviousPath)) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (mScrollPositionList.size() != 0 && mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())) {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstVisible);
                    pos = firstVisible;
                } else {
                    // a newly entered subfolder starts at the top
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisible));
                }
            } else {
                // Moving elsewhere: i ends as the number of leading entries that prefix the new
                // path.
                int i = 0;
                while (i < mScrollPositionList.size()) {
                    if (!path.startsWith(mScrollPositionList.get(i).getPath())) {
                        break;
                    }
                    i++;
                }
                if (i > 0) {
                    pos = mScrollPositionList.get(i - 1).getPos();
                }
                // Deletes entry i-1 and everything above it. With i at 0, every entry is removed.
                int j = mScrollPositionList.size() - 1;
                while (j >= i - 1 && j >= 0) {
                    mScrollPositionList.remove(j);
                    j--;
                }
            }
        }
        // Stored on every call so the next call can compare with it.
        mPreviousPath = path;
        return pos;
    }


    // 当点击物理返回键时，会调用该方法
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // At the storage root, Back gets the default handling. Otherwise the last bar entry is
        // removed and the parent folder is listed.
        if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())) {
            return super.onKeyDown(keyCode, event);
        }
        pathBeans.remove(pathBeans.size() - 1);
        pathAdapter.replaceData(pathBeans);
        // The parent is derived from the path string.
        currentPath = new File(currentPath).getParent();
        onRefreshFileList(currentPath);
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnPaste:// 粘贴
                break;
            case R.id.btnRootPath:// 根目录
                // Going to the root lists it and clears the path bar.
                currentPath = FileUtil.getSdDirectory();
                onRefreshFileList(currentPath);
                pathBeans.clear();
                pathAdapter.replaceData(pathBeans);
                break;
            case R.id.imgTitleMenuLeft:
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                // editMenuView is hidden after the hub enters edit mode, so it stays gone even if
                // setEditStatus made it visible.
                findViewById(R.id.editMenuView).setVisibility(View.GONE);
                break;

        }
    }


    @Override
    public View getViewById(int id) {
        // Looks the view up within rootView only.
        return rootView.findViewById(id);
    }

    @Override
    public void notifyPathChanged(String path) {
        // The folder is listed, then appended to the bar, and the bar scrolls to its new last
        // entry.
        currentPath = path;
        onRefreshFileList(currentPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    @Override
    public void onFileChanged(List<String> paths) {
        // setResult comes before finish so result 100 reaches the caller. FileViewActivity then
        // opens on currentPath.
        setResult(100);
        finish();
        startActivity(new Intent(this, FileViewActivity.class).putExtra("path", currentPath));
    }

    @Override
    public void onFinish() {

    }

    private CheckFilesEvent checkFilesEvent;

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
