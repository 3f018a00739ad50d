/*
 * Browses folders under the device storage root. It lists one folder at a time in rv, keeps a
 * breadcrumb strip in pathRv, and offers sorting, edit mode and folder creation. Breadcrumb taps,
 * the back key, the root button, notifyPathChanged, sort changes and refresh events all set
 * currentPath and call onRefreshFileList. That method reads and sorts the folder on an I/O thread
 * and fills the adapter on the main thread. pathBeans holds the crumbs for the folders below the
 * root, and mScrollPositionList remembers scroll offsets so that going back up the tree restores
 * the earlier position.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.FileAdapter;
import com.dravetix.seven_z.adapter.PathAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.DialogClickListener;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.event.RefreshFileViewEvent;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileSortHelper;
import com.dravetix.seven_z.fileHelper.FileSortHelper.SortMethod;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fileHelper.PathBean;
import com.dravetix.seven_z.fileHelper.PathScrollPositionItem;
import com.dravetix.seven_z.weight.CustomDialog;
import com.dravetix.seven_z.weight.SimpleToolbar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilePreviewActivity extends BaseActivity implements View.OnClickListener, OnMenuClickedListener {
    /**
     * Subscription of the listing load in flight; it is disposed when a newer load starts.
     */
    private Disposable d;
    /**
     * Set by gotoFileVIewBackFinish before the activity starts; being static, it is shared by
     * every instance.
     */
    private static boolean isBackFinish;
    LinearLayout rootView;
    RecyclerView rv;
    RecyclerView pathRv;
    SimpleToolbar toolbar;
    View sortView;
    private FileAdapter mAdapter;
    TextView tvFileName, tvFileSize, tvModifyDate;
    private FileViewInteractionHub fileViewInteractionHub;
    /**
     * Backing list given to FileAdapter at creation; each finished load clears it before replacing
     * the adapter data.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    private FileSortHelper sortType;
    /**
     * Stack of (folder, first visible row) pairs, outermost first, maintained by
     * computeScrollPosition to restore scrolling when going back up.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    /**
     * Folder passed to the previous computeScrollPosition call; null before the first listing.
     */
    private String mPreviousPath;
    private View loadingView;
    public String currentPath;
    public PathAdapter pathAdapter;
    /**
     * One crumb for each folder from just below the root down to currentPath; empty when the root
     * itself is shown.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);

    /**
     * Opens the browser at the given path; showPathNav falls back to the storage root when that
     * path is empty or not under it.
     */
    public static void gotoFileVIewBackFinish(Context context, String path) {
        Intent intent = new Intent(context, FilePreviewActivity.class);
        intent.putExtra("path", path);
        isBackFinish = true;
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    private boolean isFirstLoad = true;

    /**
     * Reloads the current folder whenever a RefreshFileViewEvent is posted, on the main thread
     * because the handler touches views; registration happens at the end of init and is undone in
     * onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshFileViewEvent(RefreshFileViewEvent event) {
        onRefreshFileList(currentPath);
    }

    @Override
    public void init() {
        adControl = new ADControl();
        pathRv = (RecyclerView) findViewById(R.id.pathRv);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        rv = (RecyclerView) findViewById(R.id.rv);
        sortView = findViewById(R.id.sortView);
        toolbar = (SimpleToolbar) findViewById(R.id.toolBar);
        tvFileName = (TextView) findViewById(R.id.tvFileName);
        tvFileSize = (TextView) findViewById(R.id.tvFileSize);
        tvModifyDate = (TextView) findViewById(R.id.tvModifyDate);
        loadingView = findViewById(R.id.loadingView);

        tvFileName.setOnClickListener(this);
        tvFileSize.setOnClickListener(this);
        tvModifyDate.setOnClickListener(this);
        findViewById(R.id.btnRootPath).setOnClickListener(this);

        // setupRv creates pathAdapter and mAdapter, so it must run before showPathNav, which fills
        // the crumbs and starts the first load.
        setupTool();
        setupRv();

        sortType = new FileSortHelper();
        sortType.setSortMethog(SortMethod.name);
        showPathNav();

        // The hub is created after the first load has started, so that load sees a null hub in
        // onRefreshFileList and skips the edit-mode check.
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is added again on each resume, into the layout's ad container.
        LinearLayout adLinearLayout = rootView.findViewById(R.id.adLinearLayout);
        adControl.addAd(adLinearLayout, this);
    }

    /**
     * Derives the starting folder and its crumbs. With root /sd and path /sd/Download/a, the
     * remainder /Download/a splits into ["", Download, a]. The empty piece is skipped, which gives
     * the crumbs /sd/Download and /sd/Download/a, each built by appending to the shared buffer.
     */
    private void showPathNav() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        currentPath = path;

        String rootPath = FileUtil.getSdDirectory();
        if (TextUtils.isEmpty(currentPath) || !currentPath.startsWith(rootPath)) {
            currentPath = rootPath;
        }
        // At the root no crumbs are added, so pathBeans stays empty.
        if (!TextUtils.equals(currentPath, rootPath)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(rootPath);
            String[] arr = currentPath.substring(rootPath.length()).split("/");
            for (int i = 0; i < arr.length; i++) {
                if (TextUtils.isEmpty(arr[i])) {
                    continue;
                }
                pathBeans.add(new PathBean(buffer.append("/").append(arr[i]).toString()));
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

    /**
     * All three menu icons start as 0, and the middle one is later switched between title_sort and
     * title_sort_highlight; menu and back clicks all go to onClick.
     */
    private void setupTool() {
        toolbar.setMainTitle("手机存储");
        toolbar.setMenuLeft(0, this);
        toolbar.setMenuRight(0, this);
        toolbar.setMenuMid(0, this);
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);
    }

    private void setupRv() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pathRv.setLayoutManager(layoutManager);
        pathRv.setAdapter(pathAdapter = new PathAdapter());
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                // Keeps the crumbs up to and including the tapped one; for example, tapping index
                // 1 of three crumbs leaves two.
                pathBeans = pathBeans.subList(0, position + 1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size() - 1);
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new FileAdapter(fileList));
        mAdapter.bindToRecyclerView(rv);
    }

    /**
     * Reloads the list for path unless edit mode is on. The hub's selection is cleared in either
     * case, but while editing the method returns before loading, so the list being edited is not
     * replaced. The folder is read on the io scheduler and the result is applied on the main
     * thread.
     */
    public void onRefreshFileList(String path) {
        if (fileViewInteractionHub != null) {
            boolean isEdit = fileViewInteractionHub.isEdit();
            fileViewInteractionHub.clearSelection();
            if (isEdit) return;
        }

        loadingView.setVisibility(View.VISIBLE);
        // A load still running for an earlier folder is dropped, so its listing cannot replace
        // this one.
        if (d != null) {
            d.dispose();
        }
        Observable.create(new ObservableOnSubscribe<ArrayList<FileInfoSection>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ArrayList<FileInfoSection>> emitter) {
                // Runs on the io scheduler, and sortType is read here, so a sort change takes
                // effect at the next load.
                ArrayList<FileInfo> pathFiles = new ArrayList<>(0);
                File parentFile = new File(path);
                ArrayList<FileInfoSection> files = new ArrayList<>(0);
                // A missing path or a plain file yields an empty list, shown as the empty view; no
                // onComplete follows, so it is onNext that hides the loading view.
                if (!parentFile.exists() || !parentFile.isDirectory()) {
                    emitter.onNext(files);
                    return;
                }

                // listFiles returns null for an unreadable folder or an I/O error, and that case
                // is treated as empty.
                File[] childFiles = parentFile.listFiles();
                if (childFiles != null) {
                    for (File f : childFiles) {
                        String filePath = f.getAbsolutePath();
                        // An entry is listed only if it passes both FileUtil filters and
                        // GetFileInfo returns non-null info for it.
                        if (FileUtil.isNormalFile(filePath) && FileUtil.shouldShowFile(filePath)) {
                            FileInfo lFileInfo = FileUtil.GetFileInfo(f, false);
                            if (lFileInfo != null) {
                                pathFiles.add(lFileInfo);
                            }
                        }
                    }
                }
                // All entries are sorted in one pass by the current comparator, then each is
                // wrapped in a FileInfoSection.
                Collections.sort(pathFiles, sortType.getComparator());

                for (FileInfo f : pathFiles) {
                    files.add(new FileInfoSection(f));
                }
                emitter.onNext(files);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<FileInfoSection>>() {

                    @Override
                    public void onComplete() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Only the latest subscription is kept; an earlier one was disposed
                        // before this load started.
                        d = disposable;
                    }

                    @Override
                    public void onNext(ArrayList<FileInfoSection> files) {
                        // Hidden here as well, because the empty-folder path emits without
                        // completing.
                        loadingView.setVisibility(View.GONE);
                        if (hasDestroied) {
                            d.dispose();
                        }

                        fileList.clear();
                        mAdapter.replaceData(files);
                        if (files.size() == 0) {
                            mAdapter.setEmptyView(R.layout.no_file);
                        } else {
                            // The row comes from computeScrollPosition for the path this load was
                            // started with and is clamped to 0..size-1; for example, a saved row
                            // 40 in a folder now holding 10 entries scrolls to row 9.
                            int requestPos = computeScrollPosition(path);
                            if (requestPos >= files.size()) {
                                requestPos = files.size() - 1;
                            }
                            if (requestPos < 0) {
                                requestPos = 0;
                            }
                            LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                            mLayoutManager.scrollToPositionWithOffset(requestPos, 0);
                        }
                    }
                });
    }

    /**
     * Keeps mScrollPositionList in step with navigation and returns the row to scroll to. When the
     * new path starts with the previous one (deeper, or the same folder), it records the previous
     * folder's first visible row and returns 0, except on a reload of that same folder. Otherwise
     * the leading entries whose paths prefix the new path count as ancestors; the deepest of them
     * supplies the row, and it and everything after it are popped. Example: stack
     * [(/sd,5),(/sd/A,12)], previous /sd/A/B, new /sd/A gives i=2, returns 12 and leaves
     * [(/sd,5)].
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath != null) {
            if (!path.startsWith(mPreviousPath)) {
                int i = 0;
                for (; i < mScrollPositionList.size(); i++) {
                    if (path.startsWith(mScrollPositionList.get(i).getPath())) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (i > 0) {
                    pos = mScrollPositionList.get(i - 1).getPos();
                }
                // Walks down to index i-1; when i is 0 this reaches -1, which the check skips, so
                // the whole stack is cleared.
                for (int m = mScrollPositionList.size() - 1; m >= i - 1; m--) {
                    if (m < 0) {
                        continue;
                    }

                    mScrollPositionList.remove(m);
                }
            } else {
                // The first visible row is read before the new data is shown, so it still belongs
                // to mPreviousPath.
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int currentPos = mLayoutManager.findFirstVisibleItemPosition();
                // When re-entering below the same parent, that parent's last entry is overwritten
                // rather than pushed a second time; only a reload of that same folder keeps its row.
                if (mScrollPositionList.size() != 0 && mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())) {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(currentPos);
                    if (path.equals(mPreviousPath)) {
                        pos = currentPos;
                    }
                } else {
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, currentPos));
                }
            }
        }
        mPreviousPath = path;
        return pos;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes up one folder and drops one crumb; at the
            // root, or with no crumbs, the default back handling runs.
            case KeyEvent.KEYCODE_BACK:
                if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())) {
                    return super.onKeyDown(keyCode, event);
                }
                if (pathBeans.size() == 0) {
                    return super.onKeyDown(keyCode, event);
                }
                if (TextUtils.isEmpty(currentPath)) {
                    return super.onKeyDown(keyCode, event);
                }
                // In edit mode a reload is skipped, so back ends edit mode and stays in this folder.
                if (fileViewInteractionHub != null && fileViewInteractionHub.isEdit()) {
                    fileViewInteractionHub.setEditStatus(false);
                    return true;
                }
                // Dropping one crumb goes with moving to the parent folder, which keeps the strip
                // in step with currentPath.
                pathBeans.remove(pathBeans.size() - 1);
                pathAdapter.replaceData(pathBeans);
                File file = new File(currentPath);
                currentPath = file.getParent();
                onRefreshFileList(currentPath);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * While the sort panel is open, a tap on any toolbar menu only closes it; with the panel
     * closed, the same taps start edit mode, create a folder or open the panel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgTitleMenuLeft:
                if (sortView.getVisibility() == View.VISIBLE) {
                    closeSortView();
                    return;
                }
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
            case R.id.imgTitleMenuRight:
                if (sortView.getVisibility() == View.VISIBLE) {
                    closeSortView();
                    return;
                }
                makeDir();
                break;
            case R.id.imgTitleMenuMiddle:
                if (sortView.getVisibility() == View.VISIBLE) {
                    closeSortView();
                    return;
                }
                sortView.setVisibility(View.VISIBLE);
                toolbar.setMenuMid(R.mipmap.title_sort_highlight);
                break;
            // Each sort label sets the comparator and leaves it to sortChange to recolor the
            // labels, close the panel and reload.
            case R.id.tvFileName:
                sortType.setSortMethog(SortMethod.name);
                sortChange();
                break;
            case R.id.tvModifyDate:
                sortType.setSortMethog(SortMethod.date);
                sortChange();
                break;
            case R.id.tvFileSize:
                sortType.setSortMethog(SortMethod.size);
                sortChange();
                break;
            case R.id.emptyView:
                closeSortView();
                break;
            case R.id.btnBack:
                finish();
                break;
            // Jumping to the root clears every crumb, which matches the empty strip that
            // showPathNav gives at the root.
            case R.id.btnRootPath:
                currentPath = FileUtil.getSdDirectory();
                onRefreshFileList(currentPath);
                pathBeans.clear();
                pathAdapter.replaceData(pathBeans);
                break;
            default:
                break;
        }
    }

    private void closeSortView() {
        sortView.setVisibility(View.GONE);
        toolbar.setMenuMid(R.mipmap.title_sort);
    }

    /**
     * Shows the active sort label in the darker color and dims the other two, resets the sort icon
     * and hides the panel, then reloads currentPath so the new comparator is used.
     */
    private void sortChange() {
        switch (sortType.getSortMethod()) {
            case name:
                tvFileName.setTextColor(Color.parseColor("#FF333333"));
                tvModifyDate.setTextColor(Color.parseColor("#FF999999"));
                tvFileSize.setTextColor(Color.parseColor("#FF999999"));
                break;
            case date:
                tvFileName.setTextColor(Color.parseColor("#FF999999"));
                tvModifyDate.setTextColor(Color.parseColor("#FF333333"));
                tvFileSize.setTextColor(Color.parseColor("#FF999999"));
                break;
            case size:
                tvFileName.setTextColor(Color.parseColor("#FF999999"));
                tvModifyDate.setTextColor(Color.parseColor("#FF999999"));
                tvFileSize.setTextColor(Color.parseColor("#FF333333"));
                break;
            default:
                break;
        }
        toolbar.setMenuMid(R.mipmap.title_sort);
        sortView.setVisibility(View.GONE);
        onRefreshFileList(currentPath);
    }

    /**
     * Asks for a name and creates currentPath/name with mkdirs. An existing name shows a toast and
     * leaves the dialog open; otherwise the folder list reloads and the dialog is dismissed.
     */
    private void makeDir() {
        CustomDialog newInputDialog = CustomDialog.newInputDialog(
                "新建文件夹", "输入文件夹名称", "");
        newInputDialog.show(this, getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String name) {
                if (FileUtil.isFileNameExist(currentPath, name)) {
                    showToast("文件夹已存在");
                    return;
                }
                String path = currentPath + "/" + name;
                new File(path).mkdirs();
                onRefreshFileList(currentPath);

                newInputDialog.dismiss();
            }

            @Override
            public void onCancelClicked() {

            }
        });
    }

    /**
     * Resolves view ids within rootView rather than the whole window.
     */
    @Override
    public View getViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Entering a subfolder makes it current, loads it and appends it as the newest crumb, then
     * scrolls the strip to show that crumb.
     */
    @Override
    public void notifyPathChanged(String path) {
        currentPath = path;
        onRefreshFileList(currentPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    /**
     * A RESULT_OK result for request code 100 closes this browser; other codes and non-OK results
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100:
                finish();
                return;
        }
    }
}
