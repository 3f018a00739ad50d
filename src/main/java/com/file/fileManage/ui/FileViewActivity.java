/*
 * Browses the folders below the device's external storage root. One folder's entries show as a
 * list, and the folders between the root and it show as a horizontal breadcrumb bar. currentPath
 * and pathBeans are the shared state. Each way of moving (the start-up extra, a breadcrumb tap,
 * the back key, the root button, notifyPathChanged) sets currentPath, reloads it through
 * onRefreshFileList, and then trims or extends pathBeans to match. onRefreshFileList filters the
 * entries, sorts them with the chosen comparator and asks computeScrollPosition where to land;
 * that method keeps a stack of parent folders and their scroll offsets.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.file.fileManage.callback.DialogClickListener;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.event.RefreshFileViewEvent;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileSortHelper;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathBean;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.weight.CustomDialog;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileViewActivity extends BaseActivity implements View.OnClickListener, OnMenuClickedListener {

    RecyclerView pathRv;
    RecyclerView rv;
    SimpleToolbar toolbar;
    LinearLayout rootView;

    private FileSortHelper sortType;
    private FileViewInteractionHub fileViewInteractionHub;
    /**
     * Backing list of the file adapter; onRefreshFileList clears and refills it on each load.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    private FileAdapter mAdapter;
    public PathAdapter pathAdapter;
    /**
     * Absolute path of the folder on screen; the refresh event, the back key and folder creation
     * all read it.
     */
    public String currentPath;

    /**
     * Sets the static isBackFinish flag, then opens the browser at path; showPathNav later
     * replaces a missing or out-of-storage path with the storage root.
     */
    public static void gotoFileVIewBackFinish(Context context, String path) {
        Intent intent = new Intent(context, FileViewActivity.class);
        intent.putExtra("path", path);
        isBackFinish = true;
        context.startActivity(intent);
    }

    private static boolean isBackFinish = false;

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    /**
     * Runs on the main thread because it touches the adapters, and reloads the current folder
     * whenever a RefreshFileViewEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshFileViewEvent(RefreshFileViewEvent event) {
        onRefreshFileList(currentPath);
    }

    @Override
    public void init() {
        adControl = new ADControl();
        pathRv = findViewById(R.id.pathRv);
        rootView = findViewById(R.id.rootView);
        rv = findViewById(R.id.rv);
        sortView = findViewById(R.id.sortView);
        toolbar = findViewById(R.id.toolBar);
        tvFileName = findViewById(R.id.tvFileName);
        tvFileSize = findViewById(R.id.tvFileSize);
        tvModifyDate = findViewById(R.id.tvModifyDate);
        tvFileName.setOnClickListener(this);
        tvFileSize.setOnClickListener(this);
        tvModifyDate.setOnClickListener(this);
        // setupRv must run before showPathNav, which fills pathAdapter and mAdapter. The sort
        // method must also be set first, because onRefreshFileList sorts with its comparator.
        setupTool();
        setupRv();
        sortType = new FileSortHelper();
        sortType.setSortMethog(FileSortHelper.SortMethod.name);
        showPathNav();
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
        // Paired with the unregister in onDestroy; from here until then this activity receives
        // refresh events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds the ad into the layout's ad container on every resume, not only the first.
        adControl.addAd(rootView.findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Builds one breadcrumb per folder below the storage root; the root itself gets none. Example:
     * root /storage/emulated/0 and path /storage/emulated/0/Download/x leave the suffix
     * /Download/x, which splits into "", Download and x. The empty piece is skipped, leaving
     * crumbs for .../Download and .../Download/x.
     */
    private void showPathNav() {
        currentPath = getIntent().getStringExtra("path");
        String sdCardPath = FileUtil.getSdDirectory();
        // An empty extra, or one outside the storage root, is replaced by the root, so the
        // substring below never starts past the end of the path.
        if (TextUtils.isEmpty(currentPath) || !currentPath.startsWith(sdCardPath)) {
            currentPath = sdCardPath;
        }
        if (!TextUtils.equals(currentPath, sdCardPath)) {
            String[] split = currentPath.substring(sdCardPath.length(), currentPath.length()).split("/");
            String parentPath = sdCardPath;
            for (int i = 0; i < split.length; i++) {
                if (!TextUtils.isEmpty(split[i])) {
                    parentPath = parentPath + "/" + split[i];
                    pathBeans.add(new PathBean(parentPath));
                }
            }
            pathAdapter.replaceData(pathBeans);
        }
        onRefreshFileList(currentPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    TextView tvFileName;
    TextView tvFileSize;
    TextView tvModifyDate;

    View sortView;

    private void setupTool() {
        toolbar.setMainTitle("手机存储");
        // Routes all three toolbar menus and the back button to onClick, which dispatches on view
        // id.
        toolbar.setMenuLeft(0, this);
        toolbar.setMenuRight(0, this);
        toolbar.setMenuMid(0, this);
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);
    }

    private void setupRv() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pathRv.setLayoutManager(linearLayoutManager);
        pathRv.setAdapter(pathAdapter = new PathAdapter());
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping a breadcrumb opens that folder and drops every crumb after it; with
                // three crumbs, tapping position 0 keeps only the first.
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                // pathBeans becomes a view of the first position + 1 entries of the previous list.
                pathBeans = pathBeans.subList(0, position + 1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size() - 1);
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The file adapter is created over fileList, and each refresh refills that same list.
        rv.setAdapter(mAdapter = new FileAdapter(fileList));
        mAdapter.bindToRecyclerView(rv);

    }

    public List<PathBean> pathBeans = new ArrayList<>(0);

    /**
     * Returns false and leaves the list untouched when path is missing or is not a directory;
     * otherwise it reloads, sorts and repositions, and returns true.
     */
    public boolean onRefreshFileList(String path) {
        ArrayList<FileInfo> files = new ArrayList<>();
        File file = new File(path);
        if (!file.exists() || !file.isDirectory())
            return false;
        // Computed before fileList is cleared, so the first visible row it records still belongs
        // to the folder being left.
        int scrollPos = computeScrollPosition(path);
        fileList.clear();
        File[] listFiles = file.listFiles();
        // listFiles() returns null when the directory cannot be read; it is shown empty.
        if (listFiles == null)
            listFiles = new File[0];
        for (File temp : listFiles) {
            String tempPath = temp.getAbsolutePath();
            // Skips entries that FileUtil reports as not normal or not to be shown; entries for
            // which GetFileInfo returns null are dropped below.
            if (!FileUtil.isNormalFile(tempPath) || !FileUtil.shouldShowFile(tempPath)) {
                continue;
            }
            FileInfo lFileInfo = FileUtil.GetFileInfo(temp, false);
            if (lFileInfo != null)
                files.add(lFileInfo);
        }
        Collections.sort(files, sortType.getComparator());
        for (FileInfo info : files) {
            fileList.add(new FileInfoSection(info));
        }
        mAdapter.replaceData(fileList);
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // Puts the row at scrollPos at the top: 0 for a newly opened folder, a saved offset when
        // returning to a parent.
        layoutManager.scrollToPositionWithOffset(scrollPos, 0);
        // The empty-state layout is set only when no entry passed the filters.
        if (fileList.size() == 0) {
            mAdapter.setEmptyView(R.layout.no_file);
        }
        return true;
    }

    // Record the scroll position of each path in a stack.
    // Store the items in a stack. Each item records last viewed path and its
    // scroll position.
    // Last viewed path is needed to check if this is back navigation or forward
    // navigation.
    private int computeScrollPosition(String path) {
        // The first call only records path and returns 0, since there is no previous folder to
        // save.
        int pos = 0;
        if (mPreviousPath == null) {
            mPreviousPath = path;
            return pos;
        }

        // A path not under the previous folder counts as going back. n counts the leading stack
        // entries that are prefixes of path; the deepest of them supplies the offset, and it and
        // every deeper entry are popped. Example: stack [(/sd, 12)], previous /sd/a, path /sd
        // gives n = 1 and pos = 12, entry 0 is removed, and the stack ends empty.
        if (!path.startsWith(mPreviousPath)) {
            int n = 0;
            for (; n < mScrollPositionList.size()
                    && path.startsWith(mScrollPositionList.get(n).getPath()); ++n)
                ;

            if (n > 0)
                pos = mScrollPositionList.get(n - 1).getPos();
            // Removes from the top down to index n - 1; when n is 0 the i >= 0 bound stops at the
            // bottom, which clears the whole stack and returns 0.
            for (int i = mScrollPositionList.size() - 1; i >= n - 1 && i >= 0; --i) {
                mScrollPositionList.remove(i);
            }

            mPreviousPath = path;
            return pos;
        }

        // else: mPreviousPath is an ancestor of or equal to path
        // push the current position to stack
        int firstVisiblePos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        // Going deeper or reloading: saves where the previous folder was scrolled. A new entry is
        // pushed unless that folder is already on top, in which case only its offset is updated.
        if (mScrollPositionList.size() == 0
                || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1)
                .getPath())) {
            mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePos));
        } else {
            mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstVisiblePos);
            // This branch runs when a folder is reloaded while its own entry is already on top,
            // such as the second refresh of a folder, so the list keeps its place. A first reload
            // pushes an entry and returns 0.
            pos = firstVisiblePos;
        }

        mPreviousPath = path;
        return pos;
    }

    /**
     * Path passed to the previous computeScrollPosition call; null until the first load.
     */
    private String mPreviousPath;
    /**
     * Stack of (folder, first visible row) pairs, pushed shallowest first.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>(
            0);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // At the storage root the key falls through to default handling. Elsewhere it
                // drops the last crumb, opens the parent folder and consumes the event.
                if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())) {
                    return super.onKeyDown(keyCode, event);
                }
                if (pathBeans.size() > 0) {
                    pathBeans.remove(pathBeans.size() - 1);
                    pathAdapter.replaceData(pathBeans);
                }
                currentPath = new File(currentPath).getParent();
                onRefreshFileList(currentPath);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeSortView() {
        sortView.setVisibility(View.GONE);
        toolbar.setMenuMid(R.mipmap.title_sort);
    }

    /**
     * Dark text marks the chosen sort label and grey the other two. The panel then closes and the
     * folder reloads so that the new comparator applies.
     */
    private void sortChange() {
        switch (sortType.getSortMethod()) {
            case name:
                tvFileName.setTextColor(Color.parseColor("#FF333333"));
                tvModifyDate.setTextColor(Color.parseColor("#FF999999"));
                tvFileSize.setTextColor(Color.parseColor("#FF999999"));
                break;
            case size:
                tvFileName.setTextColor(Color.parseColor("#FF999999"));
                tvModifyDate.setTextColor(Color.parseColor("#FF999999"));
                tvFileSize.setTextColor(Color.parseColor("#FF333333"));
                break;
            case date:
                tvFileName.setTextColor(Color.parseColor("#FF999999"));
                tvModifyDate.setTextColor(Color.parseColor("#FF333333"));
                tvFileSize.setTextColor(Color.parseColor("#FF999999"));
                break;
        }
        toolbar.setMenuMid(R.mipmap.title_sort);
        sortView.setVisibility(View.GONE);
        onRefreshFileList(currentPath);
    }

    @Override
    public void onClick(View v) {
        // While the sort panel is open, each toolbar menu closes it instead of doing its own
        // action.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.imgTitleMenuLeft:
                if (sortView.getVisibility() == View.VISIBLE) {
                    closeSortView();
                } else {
                    // The left menu turns on edit mode in both the adapter and the interaction
                    // hub.
                    mAdapter.setEdit(true);
                    fileViewInteractionHub.setEditStatus(true);
                }
                break;
            case R.id.imgTitleMenuMiddle:
                if (sortView.getVisibility() == View.VISIBLE) {
                    closeSortView();
                } else {
                    sortView.setVisibility(View.VISIBLE);
                    toolbar.setMenuMid(R.mipmap.title_sort_highlight);
                }
                break;
            case R.id.imgTitleMenuRight:
                if (sortView.getVisibility() == View.VISIBLE) {
                    closeSortView();
                } else makeDir();
                break;
            case R.id.tvFileName:
                sortType.setSortMethog(FileSortHelper.SortMethod.name);
                sortChange();
                break;
            case R.id.tvFileSize:
                sortType.setSortMethog(FileSortHelper.SortMethod.size);
                sortChange();
                break;
            case R.id.tvModifyDate:
                sortType.setSortMethog(FileSortHelper.SortMethod.date);
                sortChange();
                break;
            case R.id.btnRootPath:
                // The root button returns to the storage root and clears every crumb, since the
                // root has none.
                currentPath = FileUtil.getSdDirectory();
                onRefreshFileList(currentPath);
                pathBeans.clear();
                pathAdapter.replaceData(pathBeans);
                break;
            case R.id.emptyView:
                closeSortView();
                break;
            default:
                break;
        }
    }

    /**
     * If the name already exists in the current folder, a toast is shown and the dialog stays
     * open. Otherwise the folder is created under currentPath, the list reloads and the dialog
     * closes.
     */
    private void makeDir() {
        final String inputHint = "输入文件夹名称";
        final CustomDialog newInputDialog = CustomDialog.newInputDialog("新建文件夹",
                inputHint, "");
        newInputDialog.show(this, getSupportFragmentManager(), new DialogClickListener() {

            @Override
            public void onConfirmClicked(String text) {
                if (FileUtil.isFileNameExist(currentPath, text)) {
                    showToast("文件夹已存在");
                    return;
                } else {
                    String folder = currentPath + "/" + text;
                    new File(folder).mkdirs();
                    onRefreshFileList(currentPath);
                    newInputDialog.dismiss();
                }
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    @Override
    public View getViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void notifyPathChanged(String path) {
        currentPath = path;
        onRefreshFileList(currentPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 100 closes this screen; any other result is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 100:
                finish();
                break;
        }
    }
}
