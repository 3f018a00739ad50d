/*
 * Browses a folder tree that holds an archive's unpacked contents, with a list of the current
 * folder's entries and a horizontal breadcrumb of the folders opened. The intent supplies the
 * unpacked root as "path" and the archive as "srcFilePath". Deletions are applied to the archive
 * through P7ZipApi before the local copy is removed, and partial extraction hands the chosen
 * entries to UnCompressSettingActivity. Every change of folder goes through onRefreshFileList,
 * which uses computeScrollPosition to restore the list position on the way back up. On destroy the
 * unpacked root is deleted and a RefreshFileViewEvent is posted.
 */
package com.file.fileManage.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.file.fileManage.File.Command;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.adapter.PathAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.event.CheckFilesEvent;
import com.file.fileManage.event.RefreshFileViewEvent;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileSortHelper;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathBean;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.utils.FileUtils;
import com.file.fileManage.weight.SimpleToolbar;
import com.hzy.libp7zip.P7ZipApi;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PreviewFileActivity extends BaseActivity implements OnMenuClickedListener {


    /**
     * 当前路径
     */
    public String currentPath;

    private SimpleToolbar toolBar;
    /**
     * The FileAdapter's backing list; onRefreshFileList clears and refills it in place.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * A stack of folders the user went deeper from, each with its first visible position;
     * computeScrollPosition pushes onto it and pops from it.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);

    RecyclerView rv;
    RecyclerView pathRv;
    private FileAdapter mAdapter;
    /**
     * The folder shown by the last refresh; null before the first one.
     */
    private String mPreviousPath;
    private FileSortHelper sortType;
    private String srcFilePath;
    private static final int REQUEST_CODE_DECOMPRESS = 1;
    /**
     * Breadcrumbs for folders opened below the root, newest last; the root itself is never added.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);
    public PathAdapter pathAdapter;
    private FileViewInteractionHub fileViewInteractionHub;
    private CheckFilesEvent checkFilesEvent;
    LinearLayout rootView;
    /**
     * Set in init and cleared at the end of onDestroy.
     */
    public static Activity activity;
    RelativeLayout previewTitle;

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        activity = this;
        previewTitle = findViewById(R.id.previewTitle);
        pathRv = findViewById(R.id.pathRv);
        rootView = findViewById(R.id.rootView);
        rv = findViewById(R.id.rv);
        toolBar = findViewById(R.id.toolBar);
        toolBar.setBackClickListener(this);
        // Must run before the first refresh, which uses mAdapter and rv's layout manager.
        setupRv();

        sortType = new FileSortHelper();
        sortType.setSortMethog(FileSortHelper.SortMethod.name);
        this.currentPath = getIntent().getStringExtra("path");
        srcFilePath = getIntent().getStringExtra("srcFilePath");
        toolBar.setMainTitle(FileUtil.getNameFromFilepath(srcFilePath));
        // The first refresh runs before the hub exists; the hub gets mAdapter right after.
        onRefreshFileList(currentPath);
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);//显示广告
    }

    /**
     * Runs one 7-Zip delete command for each selected path. For a .rar source the command is built
     * with "7z" as an extra first argument. The current folder is refreshed and the hub's
     * selection cleared only once, after the loop.
     */
    public void delete(String[] paths) {
        for (String path : paths) {
            // Each entry is removed from the archive first, by its path under the unpacked root,
            // which is its path inside the archive; the local copy is deleted only when the command
            // returns 0, so a failure keeps both in step.
            String entry = path.replace(getIntent().getStringExtra("path") + "/", "");
            int deleteCode = P7ZipApi.executeCommand(srcFilePath.endsWith(".rar") ? Command.getDeleteFileCmd("7z", srcFilePath, entry) : Command.getDeleteFileCmd(srcFilePath, entry));
            if (deleteCode == 0) {
                FileUtils.delDir(path, true);
            } else {
                Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        }
        onRefreshFileList(currentPath);
        fileViewInteractionHub.clearSelection();
    }

    public void unCompressPart(String[] paths) {
        // The entries go by their paths inside the archive, as in delete.
        for (int i = 0; i < paths.length; i++) {
            // The caller's array is rewritten in place.
            paths[i] = paths[i].replace(getIntent().getStringExtra("path") + "/", "");
        }
        Intent intent = new Intent(this, UnCompressSettingActivity.class);
        intent.putExtra("checkFilePaths", paths);
        intent.putExtra("srcfile", srcFilePath);
        // The target is the current folder with every "_temp" removed; for example, /x/a_temp/b
        // becomes /x/a/b.
        intent.putExtra("unrarPath", currentPath.replace("_temp", ""));
        startActivityForResult(intent, REQUEST_CODE_DECOMPRESS);
    }

    @Override
    public void onDestroy() {
        // Removes the whole unpacked root, not just the current folder, before telling EventBus
        // subscribers to refresh.
        FileUtils.delDir(getIntent().getStringExtra("path"), true);
        EventBus.getDefault().post(new RefreshFileViewEvent());
        super.onDestroy();
        activity = null;
    }

    private void setupRv() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pathRv.setLayoutManager(manager);
        pathRv.setAdapter(pathAdapter = new PathAdapter());
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                // Tapping the crumb at position p keeps crumbs 0 to p; with four crumbs, tapping
                // index 1 leaves two.
                pathBeans = pathBeans.subList(0, position + 1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size() - 1);
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new FileAdapter(fileList));
        // Binding to rv lets onRefreshFileList set the empty view from a layout id.
        mAdapter.bindToRecyclerView(rv);


    }

    /**
     * 刷新界面
     */
    public boolean onRefreshFileList(String rootPath) {
        List<FileInfo> list = new ArrayList<>();//文件
        File sdFile = new File(rootPath);
        // Returns false, leaving the list unchanged, when rootPath is not an existing directory.
        if (null == sdFile || !sdFile.exists() || !sdFile.isDirectory()) {
            return false;
        }
        // Computed before fileList is cleared, because it reads the first visible item of the
        // previous folder still on screen.
        int pos = computeScrollPosition(rootPath);
        fileList.clear();
        File[] listFiles = sdFile.listFiles();
        // A folder that cannot be listed is shown empty.
        if (listFiles == null) listFiles = new File[0];
        for (File childFile : listFiles) {
            String path = childFile.getAbsolutePath();
            if (FileUtil.isNormalFile(path) && FileUtil.shouldShowFile(path)) {
                FileInfo fileInfo = FileUtil.GetFileInfo(childFile, false);
                if (fileInfo != null) {
                    list.add(fileInfo);
                }
            }
        }
        // Sorted by name, as set in init.
        Collections.sort(list, sortType.getComparator());
        for (FileInfo fileInfo : list) {
            fileList.add(new FileInfoSection(fileInfo));
        }
        mAdapter.replaceData(fileList);
        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
        if (fileList.size() == 0) {
            mAdapter.setEmptyView(R.layout.no_file);
        }
        return true;
    }


    /**
     * 更新路径滚动位置
     */
    private int computeScrollPosition(String directory) {
        // On the first call it only records the folder and returns 0.
        int pos = 0;
        if (mPreviousPath == null) {
            mPreviousPath = directory;
            return pos;
        }

        // Going deeper, or refreshing the same folder: the previous folder's first visible item is
        // pushed. If that folder is already on top, its saved position is updated and returned, so
        // a refresh keeps its place. Example: /r/a at item 5 opening /r/a/b pushes (/r/a, 5) and
        // returns 0.
        if (directory.startsWith(mPreviousPath)) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
            int firstItemPos = linearLayoutManager.findFirstVisibleItemPosition();
            if (mScrollPositionList.size() == 0 || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath()))
                mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstItemPos));
            else {
                mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstItemPos);
                pos = firstItemPos;
            }
        } else {
            // Going up or sideways: i becomes the number of leading saved folders that prefix the
            // target. Back from /r/a/b to /r/a gives i = 1 and returns 5.
            int length = mScrollPositionList.size();
            int i;
            for (i = 0; i < length; i++)
                if (!directory.startsWith(mScrollPositionList.get(i).getPath()))
                    break;

            if (i > 0)
                pos = mScrollPositionList.get(i - 1).getPos();
            int len = mScrollPositionList.size();
            // Entries from i - 1 to the end are dropped, including the folder being returned to,
            // so it is pushed again on the next descent.
            for (int j = len - 1; j >= i - 1 && j >= 0; j--)
                mScrollPositionList.remove(j);
        }

        mPreviousPath = directory;
        return pos;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At the unpacked root, or with no breadcrumb left (after the root-path button), Back
            // falls through and closes the activity; below, it goes up one level and drops the
            // last breadcrumb.
            if (TextUtils.equals(currentPath, getIntent().getStringExtra("path")) || pathBeans.isEmpty()) {
                return super.onKeyDown(keyCode, event);
            }
            pathBeans.remove(pathBeans.size() - 1);
            pathAdapter.replaceData(pathBeans);
            // Moves to the parent after the top breadcrumb is dropped, then refreshes.
            currentPath = new File(currentPath).getParent();
            onRefreshFileList(currentPath);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onFileChanged(List<String> paths) {

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnBack) {
            finish();
        } else if (i == R.id.btnRootPath) {
            // Jumps to FileUtil's storage root, which lies outside the unpacked tree, and clears
            // every breadcrumb.
            currentPath = FileUtil.getSdDirectory();
            onRefreshFileList(currentPath);
            pathBeans.clear();
            pathAdapter.replaceData(pathBeans);
        }
    }

    @Override
    public View getViewById(int viewId) {
        return rootView.findViewById(viewId);
    }

    @Override
    public void notifyPathChanged(String newPath) {
        // Called when a folder is opened: the list is refreshed first, then a crumb is appended
        // and the breadcrumb is scrolled to its end.
        currentPath = newPath;
        onRefreshFileList(currentPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the extraction settings screen closes this browser; cancelling
        // returns here.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_DECOMPRESS:
                // Finishing leads to onDestroy, which deletes the unpacked root.
                finish();
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    public void onFinish() {

    }
}
