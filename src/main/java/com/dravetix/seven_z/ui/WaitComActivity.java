/*
 * Shows the files waiting to be compressed and lets the user add entries or remove them. Paths
 * come from the "checkPath" intent extra, from a sticky EventBus event and from AddComFileActivity
 * results. Each path goes through onRefreshFileList, which appends entries to fileList and skips
 * any path listed in deleteList. delete moves entries from fileList into deleteList and posts that
 * list on EventBus, closing the screen once nothing is left. computeScrollPosition keeps a stack
 * of earlier paths with their first visible rows, so moving back up to a parent path restores its
 * position.
 */
package com.dravetix.seven_z.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.FileAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fileHelper.PathScrollPositionItem;
import com.dravetix.seven_z.utils.CompressMessageEvent;
import com.dravetix.seven_z.weight.SimpleToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaitComActivity extends BaseActivity implements OnMenuClickedListener {
    private SimpleToolbar toolBar;
    private FileAdapter mAdapter;
    private RecyclerView rv;
    private FileViewInteractionHub fileViewInteractionHub;
    /**
     * Backing list for mAdapter; every refresh or delete edits it in place and then hands it back
     * through replaceData.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    private String mPreviousPath;
    private List<String> checkPaths;
    /**
     * Exact file paths that must not be listed. It starts from the "excludeList" extra and grows
     * with each delete.
     */
    private ArrayList<String> deleteList;
    /**
     * Request code for AddComFileActivity. onActivityResult checks only the result code, not this
     * value.
     */
    public static final int REQUEST_CODE=101;


    @Override
    public void init() {
        adControl = new ADControl();
        Intent intent = getIntent();
        checkPaths = intent.getStringArrayListExtra("checkPath");
        deleteList = intent.getStringArrayListExtra("excludeList");
        toolBar = findViewById(R.id.toolBar);
        toolBar = findViewById(R.id.toolBar);
        toolBar.setMainTitle("待压缩的文件");
        toolBar.setBackClickListener(this);
        toolBar.setIv_add(this);
        toolBar.setMenuLeft(0, this);
        toolBar = findViewById(R.id.toolBar);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(fileList);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
        mAdapter.setHideDirView(true);
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
        // Paths given by the extra are listed now; a sticky event, if any, adds its own below.
        if (checkPaths != null) {
            for (String checkPath : checkPaths) {
                onRefreshFileList(checkPath, false);
            }
        }
        // Any pending sticky event is delivered during this register call, so its paths are added
        // after the extra's paths. The guard matters because EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Removing the sticky event first stops it from reaching a later registration, such as a
     * recreated screen. The event's data replaces checkPaths, but fileList is not cleared, so its
     * paths are added to those already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void processTransactionDataMessageEvent(CompressMessageEvent.WaitTransactionDataMessageEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        checkPaths = (List<String>) event.data;
        for (String checkPath : checkPaths) {
            onRefreshFileList(checkPath,false);
        }
    }

    /**
     * Returns false only when the path does not exist, and in that case the list is left
     * untouched. With clear false, entries pile up across calls, so listing the same path twice
     * shows its files twice.
     */
    public boolean onRefreshFileList(String path, boolean clear) {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (clear){
            fileList.clear();
        }
        // listFiles returns null for a plain file, so the else branch adds the path itself as a
        // single entry.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                String absolutePath = child.getAbsolutePath();
                if (FileUtil.isNormalFile(absolutePath) && FileUtil.shouldShowFile(absolutePath)) {
                    FileInfo lFileInfo = FileUtil.GetFileInfo(child, true,false);
                    if (lFileInfo != null)
                        fileInfos.add(lFileInfo);
                }
            }
        }else {
            fileInfos.add(FileUtil.GetFileInfo(path));
        }
        for (FileInfo fileInfo : fileInfos) {
            // Linear search by exact string equality. For example, with deleteList ["/a/x"], a
            // file "/a/x" stops the loop at i = 0, which is not 1 (the size), so the file is
            // skipped.
            if (deleteList != null&&!deleteList.isEmpty()){
                int i =0;
                while (i < deleteList.size() && !fileInfo.getFilePath().equals(deleteList.get(i))){
                    i++;
                }
                if (i==deleteList.size()) {
                    fileList.add(new FileInfoSection(fileInfo));
                }
            }else {
                fileList.add(new FileInfoSection(fileInfo));
            }
        }
        mAdapter.replaceData(fileList);

        // An empty result shows the no_file layout instead of scrolling.
        if(fileList.size() == 0){
            mAdapter.setEmptyView(R.layout.no_file);
        }else {
            // The position is clamped into the list's range. For example, 5 with 3 items becomes
            // 2, and a negative value becomes 0.
            int i = computeScrollPosition(path);
            if(i>=fileList.size()){
                i = fileList.size()-1;
            }
            if(i<0){
                i=0;
            }
            ((LinearLayoutManager)rv.getLayoutManager()).scrollToPositionWithOffset(i,0);
        }
        return true;
    }

    /**
     * The toolbar icon opens AddComFileActivity for a result, and the left menu turns on edit mode
     * in both the adapter and the hub.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_add:
                startActivityForResult(new Intent(this,AddComFileActivity.class),REQUEST_CODE);
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.imgTitleMenuLeft:
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
        }
    }

    /**
     * For each path, only the first matching entry is removed and recorded. A path with no match
     * is ignored. The posted event carries the whole cumulative deleteList, including excludes
     * from the intent, not just this call's paths.
     */
    public void delete(String[] paths) {
        if (deleteList == null){
            deleteList = new ArrayList<>();
        }
        for (int i = 0;i < paths.length; i++){
            for (int j =0 ;j < fileList.size(); j++){
                FileInfo fileInfo = fileList.get(j).t;
                if (fileInfo.getFilePath().equals(paths[i])){
                    fileList.remove(j);
                    deleteList.add(fileInfo.getFilePath());
                    break;
                }
            }
        }
        CompressMessageEvent.DeleteWaitCompressFileMessageEvent deleteWaitCompressFileMessageEvent = new CompressMessageEvent.DeleteWaitCompressFileMessageEvent();
        deleteWaitCompressFileMessageEvent.deleteList=deleteList;
        // Once the last entry is gone, isClear is set on the event and the screen closes.
        // Otherwise the list is redrawn from the top.
        if (fileList.isEmpty()){
            deleteWaitCompressFileMessageEvent.isClear=true;
            EventBus.getDefault().post(deleteWaitCompressFileMessageEvent);
            finish();
        }else {
            EventBus.getDefault().post(deleteWaitCompressFileMessageEvent);
            mAdapter.replaceData(fileList);
            ((LinearLayoutManager)rv.getLayoutManager()).scrollToPositionWithOffset(0,0);
        }

    }

    @Override
    public void notifyPathChanged(String path) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init, so no events arrive after the screen is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * On any RESULT_OK, the "addScr" paths are appended to checkPaths and each is listed without
     * clearing the current entries.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode== Activity.RESULT_OK){
            String[] addedPaths = data.getStringArrayExtra("addScr");
            checkPaths.addAll(Arrays.asList(addedPaths));
            for (String addedPath : Arrays.asList(addedPaths)) {
                onRefreshFileList(addedPath,false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds the ad into adLinearLayout on every resume, not only the first one.
        adControl.addAd(findViewById(R.id.adLinearLayout), this);

    }

    /**
     * 计算滚动位置
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        // The first call returns 0 and only records the path.
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                // mPrevious is the parent path of path
                int firstVisiblePosition = ((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition();
                // Moving down into a child path pushes the previous path with its first visible
                // row. If that path is already on top, its row is updated and returned instead.
                if (mScrollPositionList.size() == 0 || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())) {
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePosition));
                } else {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstVisiblePosition);
                    pos = firstVisiblePosition;
                }
            } else {
                // Moving elsewhere counts how many stack entries, from the bottom, are prefixes of
                // the new path. For example, with stack [/a:4, /a/b:7] and path "/a/b", i is 2 and
                // the result is 7.
                int i;
                for (i = 0; i < mScrollPositionList.size(); ++i) {
                    if (!path.startsWith(mScrollPositionList.get(i).getPath()))
                        break;
                }
                if (i > 0)
                    pos = mScrollPositionList.get(i - 1).getPos();
                // Pops entries from the top down to index i - 1. The example above leaves [/a:4].
                // When i is 0, j starts at -1 only if the stack is empty, so nothing is removed
                // there.
                for (int j = mScrollPositionList.size() - 1; j >= i - 1; --j) {
                    if (j >= 0)
                        mScrollPositionList.remove(j);
                }
            }
        }
        mPreviousPath = path;
        return pos;
    }

    @Override
    public View getViewById(int id) {
        return findViewById(id);
    }
    /**
     * 得到布局的文件ID
     */
    public int getLayoutID() {
        return R.layout.activity_wait_compress;
    }
}
