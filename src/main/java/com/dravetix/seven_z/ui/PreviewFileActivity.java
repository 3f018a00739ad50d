/*
 * Browses the folder named by the intent's path, which holds extracted archive entries, as a
 * sorted list with a breadcrumb bar, and lets entries be deleted from the archive or extracted.
 * The intent also supplies srcFilePath, the archive used for the title and for every command.
 * onRefreshFileList rebuilds the list for a folder, while notifyPathChanged, breadcrumb taps and
 * back presses move currentPath and keep pathBeans in step. computeScrollPosition remembers the
 * first visible row of each ancestor folder, so going back up restores the scroll position.
 * Destroying the activity deletes the extraction folder and posts a RefreshFileViewEvent.
 */
package com.dravetix.seven_z.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.hzy.libp7zip.P7ZipApi;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.File.Command;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.FileAdapter;
import com.dravetix.seven_z.adapter.PathAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.event.CheckFilesEvent;
import com.dravetix.seven_z.event.RefreshFileViewEvent;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileSortHelper;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fileHelper.PathBean;
import com.dravetix.seven_z.fileHelper.PathScrollPositionItem;
import com.dravetix.seven_z.utils.FileUtils;
import com.dravetix.seven_z.weight.SimpleToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PreviewFileActivity extends BaseActivity implements OnMenuClickedListener {

    /**
     * Request code for UnComSetActivity; a RESULT_OK reply finishes this activity.
     */
    private static final int REQUEST_CODE_DECOMPRESS = 0x01;

    LinearLayout rootView;

    RelativeLayout previewTitle;

    RecyclerView pathRv;

    RecyclerView rv;

    private SimpleToolbar toolBar;

    private FileAdapter mAdapter;
    public PathAdapter pathAdapter;
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * Stack of (folder, first visible row) pairs, one per ancestor folder entered; only
     * computeScrollPosition changes it.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    /**
     * Folder shown by the previous refresh; it stays null until the first refresh.
     */
    private String mPreviousPath;
    public String currentPath;
    /**
     * Extraction folder from the intent; when delete leaves it empty, the archive file itself is
     * removed.
     */
    private String rootPath;
    /**
     * Static handle to the live instance, set in init and cleared after super.onDestroy.
     */
    public static Activity activity = null;

    /**
     * Breadcrumb entries, one appended per folder opened, shown by pathAdapter.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);

    private FileSortHelper sortType;

    private CheckFilesEvent checkFilesEvent;

    private FileViewInteractionHub fileViewInteractionHub;

    private String srcFilePath;

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    @Override
    public void init() {
        currentPath = getIntent().getStringExtra("path");
        srcFilePath = getIntent().getStringExtra("srcFilePath");
        adControl = new ADControl();
        activity = this;
        previewTitle = findViewById(R.id.previewTitle);
        pathRv = findViewById(R.id.pathRv);
        rootView = findViewById(R.id.rootView);
        rv = findViewById(R.id.rv);
        toolBar = findViewById(R.id.toolBar);
        findViewById(R.id.btnRootPath).setOnClickListener(this);
        toolBar.setBackClickListener(this);
        setupRv();
        sortType = new FileSortHelper();
        // The listing is sorted by name; sortType must exist before the first onRefreshFileList
        // call below.
        sortType.setSortMethog(FileSortHelper.SortMethod.name);
        rootPath = currentPath;
        toolBar.setMainTitle(FileUtil.getNameFromFilepath(srcFilePath));
        onRefreshFileList(currentPath);

        // The hub is created after the first refresh and is given the mAdapter that setupRv built.
        fileViewInteractionHub = new FileViewInteractionHub(this,this);
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }

    public void delete(String[] paths) {
        for (String path:paths){
            String name = FileUtil.getNameFromFilepath(path);
            int status = -1;
            // Archives ending in .rar use the three-argument command builder with "7z" as its
            // first argument, and others use the two-argument form; only the entry's file name,
            // not its folder, is passed.
            if (srcFilePath.endsWith(".rar")){
                status = P7ZipApi.executeCommand(Command.getDeleteFileCmd("7z",srcFilePath,name));
            }else {
                status = P7ZipApi.executeCommand(Command.getDeleteFileCmd(srcFilePath,name));
            }
            // A status of 0 deletes the extracted copy at path; any other status shows a toast, so
            // that entry stays in the list after the refresh.
            if (status == 0){
                FileUtils.delDir(path,true);
            }else {
                Toast.makeText(this,"删除失败",Toast.LENGTH_SHORT).show();
            }
        }
        onRefreshFileList(currentPath);
        fileViewInteractionHub.clearSelection();
        // If rootPath has no files left or cannot be listed, the archive file is deleted as well.
        File[] files = new File(rootPath).listFiles();
        if (files == null || files.length == 0){
            File file = new File(srcFilePath);
            if (file.exists()){
                file.delete();
            }
        }
    }

    public void unCompressPart(String[] paths) {
        Intent intent = new Intent(this,UnComSetActivity.class);
        intent.putExtra("checkFilePaths",paths);
        intent.putExtra("srcfile",srcFilePath);
        // unrarPath is the archive path without its last extension; for example, /sdcard/docs.zip
        // gives /sdcard/docs.
        int index = srcFilePath.lastIndexOf(".");
        intent.putExtra("unrarPath",srcFilePath.substring(0,index));
        startActivityForResult(intent,REQUEST_CODE_DECOMPRESS);
    }



    @Override
    public void onDestroy() {
        // Deletes the whole folder named by the intent's path, whatever folder is on screen, then
        // posts the refresh event.
        FileUtils.delDir(getIntent().getStringExtra("path"),true);
        EventBus.getDefault().post(new RefreshFileViewEvent());
        super.onDestroy();
        activity = null;
    }


    private void setupRv() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        pathRv.setLayoutManager(linearLayoutManager);
        pathAdapter = new PathAdapter();
        pathRv.setAdapter(pathAdapter);
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping breadcrumb i opens that folder and drops every later entry; for example,
                // with [a, b, c], tapping index 1 leaves [a, b].
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                pathBeans = pathBeans.subList(0,position + 1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size() - 1);
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(fileList);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
    }


    public void onFileChanged(List<String> paths) {

    }

    public boolean onRefreshFileList(String path) {
        List<FileInfo> fileList = new ArrayList<>();
        File f = new File(path);
        // A missing path or a plain file returns false and leaves the list on screen untouched.
        if (!f.exists() || !f.isDirectory()) {
            return false;
        }
        this.fileList.clear();
        File[] files = f.listFiles();
        if (files == null) {
            return true;
        }
        for (File value : files) {
            String filePath = value.getAbsolutePath();
            // Files that are not normal or should not be shown are filtered out, and entries whose
            // FileInfo cannot be built are skipped.
            if (FileUtil.isNormalFile(filePath) && FileUtil.shouldShowFile(filePath)) {
                FileInfo lFileInfo = FileUtil.GetFileInfo(value,false);

                if (lFileInfo == null) {
                    continue;
                }
                fileList.add(lFileInfo);
            }
        }
        Collections.sort(fileList, sortType.getComparator());
        for (FileInfo fileInfo : fileList) {
            // Each sorted FileInfo is wrapped in a FileInfoSection, so the backing list keeps the
            // name order.
            this.fileList.add(new FileInfoSection(fileInfo));
        }
        mAdapter.replaceData(this.fileList);
        if (this.fileList.size() == 0){
            mAdapter.setEmptyView(R.layout.no_file);
        }else {
            // The saved position is clamped into range: a remembered 12 with 5 items scrolls to 4,
            // and a negative value scrolls to 0.
            int index = computeScrollPosition(path);
            if (index >= this.fileList.size()){
                index = this.fileList.size() - 1;
            }
            if (index < 0){
                index = 0;
            }
            ((LinearLayoutManager)rv.getLayoutManager()).scrollToPositionWithOffset(index,0);
        }
        return true;
    }

    /**
     * Returns the row to scroll to for path and updates the saved-position stack. The first call
     * only records path and returns 0.
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath == null) {
            mPreviousPath = path;
            return pos;
        }
        // Going deeper, for example from /x to /x/y, pushes the row visible in /x and returns 0;
        // if /x is already on top, its row is only updated and that row is returned.
        if (path.startsWith(mPreviousPath)) {
            int first = ((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition();
            if (mScrollPositionList.size() == 0
                    || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())) {
                mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, first));
            } else {
                mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(first);
                pos = first;
            }
        } else {
            // search the previous path in list
            int i = 0;
            // i stops at the first saved entry that is not a prefix of path; with the stack [/x:5,
            // /x/y:2] and path /x/y, i becomes 2, pos becomes 2, and entry 1 is removed, leaving
            // [/x:5].
            for (; i < mScrollPositionList.size(); i++) {
                if (path.startsWith(mScrollPositionList.get(i).getPath())) {
                    continue;
                }
                break;
            }
            if (i > 0) {
                pos = mScrollPositionList.get(i - 1).getPos();
            }
            // Removal runs from the end down to i - 1; the j < 0 check covers i = 0, when no saved
            // folder is a prefix and the whole stack is cleared.
            for (int j = mScrollPositionList.size() - 1; j >= i - 1; j--) {
                if (j < 0) {
                    break;
                }
                mScrollPositionList.remove(j);
            }
        }
        mPreviousPath = path;
        return pos;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back leaves the activity at the extraction root, at the SD root, with no
                // breadcrumbs, or with an empty path; otherwise it pops the last breadcrumb and
                // shows the parent folder.
                if (TextUtils.equals(currentPath,getIntent().getStringExtra("path"))){
                    return super.onKeyDown(keyCode, event);
                }
                if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())){
                    return super.onKeyDown(keyCode, event);
                }
                if (pathBeans.size() == 0){
                    return super.onKeyDown(keyCode, event);
                }
                if (TextUtils.isEmpty(currentPath)){
                    return super.onKeyDown(keyCode, event);
                }else {
                    pathBeans.remove(pathBeans.size() - 1);
                    pathAdapter.replaceData(pathBeans);
                    String parentPath = new File(currentPath).getParent();
                    currentPath = parentPath;
                    onRefreshFileList(parentPath);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onFinish() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnRootPath:
                // Jumps to the SD root and clears the breadcrumbs, so a back press from there uses
                // the default key handling.
                currentPath = FileUtil.getSdDirectory();
                onRefreshFileList(currentPath);
                pathBeans.clear();
                pathAdapter.replaceData(pathBeans);
                break;
        }
    }

    @Override
    public View getViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void notifyPathChanged(String newPath) {
        // Switches to newPath, reloads the list, appends a breadcrumb and scrolls the bar so the
        // new entry is visible.
        this.currentPath = newPath;
        onRefreshFileList(newPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            case REQUEST_CODE_DECOMPRESS:
                // A successful extraction finishes this activity, which leads to the onDestroy
                // cleanup of the extraction folder.
                finish();
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
