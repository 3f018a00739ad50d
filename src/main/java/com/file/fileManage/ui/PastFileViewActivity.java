/*
 * Lets the user browse folders from the SD root and pick a destination for a pending file
 * operation. The operation type comes from the "type" extra and then from a sticky
 * CheckFilesEvent, which also carries the files for move or copy. Navigation keeps three things in
 * step: currentPath, the breadcrumb list pathBeans shown in pathRv, and a stack of saved scroll
 * positions so that going back to a parent restores where it was. On paste, the compress and
 * decompress types hand back currentPath and finish. Copy runs a CopyFileTask on the thread pool,
 * while move runs on a private HandlerThread and reports back on the UI thread.
 */
package com.file.fileManage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.adapter.PathAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.FileOperationListener;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.event.CheckFilesEvent;
import com.file.fileManage.event.PasteResultEvent;
import com.file.fileManage.fileHelper.CopyFileTask;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileOperateHelper;
import com.file.fileManage.fileHelper.FileSortHelper;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathBean;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.weight.CommonTipDialog2;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PastFileViewActivity  extends BaseActivity implements OnMenuClickedListener, FileOperationListener {
    public String currentPath;
    private FileViewInteractionHub fileViewInteractionHub;
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * Ancestor paths, each with the first visible row saved when it was left, ordered from
     * outermost to innermost; computeScrollPosition pushes and pops them.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    private FileAdapter mAdapter;
    private FileSortHelper sortType;
    private String mPreviousPath;
    RecyclerView rv;
    LinearLayout copyTitleView;
    TextView btnPaste;
    int type;
    /**
     * Operation codes, compared against both the "type" extra and
     * CheckFilesEvent.getOperateType().
     */
    private static final int TYPE_MOVE = 1;
    private static final int TYPE_COPY = 2;
    private static final int TYPE_IMAGE_COMPRESS = 3;
    private static final int TYPE_DECOMPRESS = 4;
    private static final int TYPE_COMPRESS = 5;
    /**
     * Held only for move and copy with a non-empty file list; compress and decompress events are
     * not kept.
     */
    private CheckFilesEvent checkFilesEvent;
    private boolean isSelfMove;//是否是同级目录移动
    /**
     * Set once a copy target is found to hold a same-named file and never reset here, so later
     * presses go straight to the override dialog.
     */
    private boolean hasDuplicationFile;
    private FileOperateHelper fileOperateHelper;

    private AlertDialog mLoadingDialog;
    private CommonTipDialog2 mOverrideTipDialog;
    /**
     * Breadcrumb entries, one per directory entered below the SD root; emptied when the root
     * button is pressed.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);
    public PathAdapter pathAdapter;
    RecyclerView pathRv;
    LinearLayout rootView;

    /**
     * 打开目标目录选择页面
     *
     * @param context
     * @param type    操作类型
     */
    public static void startMe(Activity context, int type, int requestCode) {
        // Only TYPE_COMPRESS sends its destination back through the result Intent. Image compress
        // and decompress write it into static fields of their setting activities, and move or copy
        // come back as RESULT_OK with no data.
        Intent intent = new Intent(context, PastFileViewActivity.class);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, requestCode);
    }
    /**
     * Sticky, so an event posted before this screen opened is delivered when init registers.
     * Removing it keeps the same selection from reaching a later subscriber. The event's type
     * overrides the one taken from the Intent extra.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCheckFilesEvent(CheckFilesEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        type = event.getOperateType();
        if (type == TYPE_IMAGE_COMPRESS || type == TYPE_DECOMPRESS||type==TYPE_COMPRESS) {
            btnPaste.setText(type == TYPE_DECOMPRESS ? "解压到此" : "压缩到此");
            return;
        }
        List<FileInfo> list = event.getFileInfoList();
        if (list == null || list.isEmpty()) {
            return;
        }
        this.checkFilesEvent = event;
        btnPaste.setText(type == TYPE_MOVE ? "移动到此" : "复制到此");

    }
    /**
     * Runs on the HandlerThread's looper, so the file work in moveFile stays off the UI thread.
     */
    private class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_MOVE:
                    moveFile();
                    break;
            }
        }
    }

    private static final int EVENT_MOVE = 0x01;
    private MyHandler mHandler;

    /**
     * The thread is started before its looper is read, since getLooper waits for a started thread.
     * onDestroy quits it.
     */
    private void initHandler() {
        HandlerThread thread = new HandlerThread("");
        thread.start();
        mHandler = new MyHandler(thread.getLooper());
    }
    /**
     * Order matters here. btnPaste is found before register, because registering on the main
     * thread delivers the sticky event at once and its handler sets the button text. type is
     * settled before the first onRefreshFileList so its scan flag applies. setupRv runs before
     * that refresh so mAdapter and rv's layout manager exist.
     */
    @Override
    public void init() {
        btnPaste = (TextView) findViewById(R.id.btnPaste);

        // -1 marks a missing extra; type then keeps its default of 0 until the sticky event sets
        // it.
        int typeExtra = getIntent().getIntExtra("type", -1);
        if (typeExtra!=-1){
            type=typeExtra;
            if (type == TYPE_IMAGE_COMPRESS || type == TYPE_DECOMPRESS||type==TYPE_COMPRESS) {
                btnPaste.setText(type == TYPE_DECOMPRESS ? "解压到此" : "压缩到此");
            }
        }
        initHandler();
        copyTitleView = (LinearLayout) findViewById(R.id.copyTitleView);
        pathRv = (RecyclerView) findViewById(R.id.pathRv);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        findViewById(R.id.btnClose).setOnClickListener(this);
        btnPaste.setOnClickListener(this);
        findViewById(R.id.btnRootPath).setOnClickListener(this);
        rv = (RecyclerView) findViewById(R.id.rv);
        EventBus.getDefault().register(this);
        copyTitleView.setVisibility(View.VISIBLE);
        setupRv();
        sortType = new FileSortHelper();
        sortType.setSortMethog(FileSortHelper.SortMethod.name);
        currentPath = FileUtil.getSdDirectory();
        onRefreshFileList(currentPath);
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
        fileOperateHelper = new FileOperateHelper(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the move thread's looper; messages that are already due are still handled first.
        mHandler.getLooper().quitSafely();
    }
    @Override
    protected void onResume() {
        super.onResume();
        //展示广告
        new ADControl().addAd((LinearLayout) findViewById(R.id.adLinearLayout),this);
    }
    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }
    private void setupRv() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        pathRv.setLayoutManager(linearLayoutManager);
        pathRv.setAdapter(pathAdapter=new PathAdapter());
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Jumps to the tapped breadcrumb and keeps the entries up to and including it:
                // tapping index 1 of four entries leaves two. subList gives a view over the old
                // list, and later add, remove and clear go through that view.
                currentPath=pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
                pathBeans= pathBeans.subList(0,position+1);
                pathAdapter.replaceData(pathBeans);
                pathRv.scrollToPosition(pathBeans.size()-1);
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new FileAdapter(fileList));
        // Binding gives the adapter its RecyclerView, which setEmptyView(int) in onRefreshFileList
        // needs.
        mAdapter.bindToRecyclerView(rv);
    }

    /**
     * Returns false only when the path is missing or is not a directory. An unreadable directory,
     * where listFiles gives null, is shown empty.
     */
    public boolean onRefreshFileList(String path) {
        ArrayList<FileInfo> fileInfoArrayList = new ArrayList<>();
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        // Computed before fileList is cleared, because for a deeper path it reads the first
        // visible row of the listing still on screen.
        int position = computeScrollPosition(path);
        fileList.clear();
        File[] files = file.listFiles();
        if (files == null) {
            files = new File[0];
        }
        // Copy and move pass false as GetFileInfo's second argument; every other type passes true.
        boolean scanHideFile = true;
        if (type == TYPE_COPY || type == TYPE_MOVE) {
            scanHideFile = false;
        }

        for (File currentFile : files) {
            String fileAbsolutePath = currentFile.getAbsolutePath();
            // An entry that fails either FileUtil filter is skipped, and a null from GetFileInfo
            // also drops it.
            if (!FileUtil.isNormalFile(fileAbsolutePath) || !FileUtil.shouldShowFile(fileAbsolutePath)) {
                continue;
            }
            FileInfo fileInfo = FileUtil.GetFileInfo(currentFile, scanHideFile, false);
            if (fileInfo != null) {
                fileInfoArrayList.add(fileInfo);
            }
        }
        Collections.sort(fileInfoArrayList, sortType.getComparator());
        for (FileInfo fileInfo : fileInfoArrayList) {
            fileList.add(new FileInfoSection(fileInfo));
        }
        mAdapter.replaceData(fileList);
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // Restores the row chosen by computeScrollPosition, which is 0 on a first visit.
        layoutManager.scrollToPositionWithOffset(position, 0);
        if (fileList.size() == 0) {
            mAdapter.setEmptyView(R.layout.no_file);
        }
        return true;
    }
    /**
     * Returns the row to put at the top for path and records path as mPreviousPath. Going deeper
     * (path starts with the previous path), it stores the previous path's first visible row on the
     * stack and returns 0. If that path already tops the stack, it updates that entry and returns
     * the row instead. Going up or sideways, it restores the deepest stacked ancestor's row and
     * pops that entry and everything after it. The first call returns 0.
     */
    private int computeScrollPosition(String path) {
        if (mPreviousPath != null) {
            if (!path.startsWith(mPreviousPath)) {
                int i = 0;
                // Example: stack [/sd:5, /sd/a:3], previous path /sd/a/b, moving back to /sd/a.
                // Both entries are string prefixes, so i is 2 and row 3 is returned. Entries from
                // index 1 on are removed, leaving [/sd:5]. When nothing matches, i is 0, the row
                // is 0 and the whole stack is cleared.
                while (i < mScrollPositionList.size()
                        && path.startsWith(mScrollPositionList.get(i).getPath())) {
                    ++i;
                }
                int position = 0;
                if (i > 0) {
                    position = mScrollPositionList.get(i - 1).getPos();
                }
                for (int j = mScrollPositionList.size() - 1; j >= i - 1 && j >= 0; --j) {
                    mScrollPositionList.remove(j);
                }
                mPreviousPath = path;
                return position;
            } else {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int position = layoutManager.findFirstVisibleItemPosition();
                if (mScrollPositionList.size() != 0
                        && mPreviousPath
                        .equals(mScrollPositionList.get(mScrollPositionList.size() - 1)
                                .getPath())) {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(position);
                    mPreviousPath = path;
                    return position;
                } else {
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, position));
                }
            }
        }
        mPreviousPath = path;
        return 0;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // At the SD root, back keeps its default handling; below the root it pops the last
        // breadcrumb and shows the parent directory instead of leaving.
        if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())) {
            return super.onKeyDown(keyCode, event);
        }
        pathBeans.remove(pathBeans.size() - 1);
        pathAdapter.replaceData(pathBeans);
        currentPath = new File(currentPath).getParent();
        onRefreshFileList(currentPath);
        return true;
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnClose) {
            finish();
        } else if (view.getId() == R.id.btnPaste) {
            // Image compress and decompress pass the chosen folder through static fields of their
            // setting activities and just close; compress returns it as the "destPath" result.
            if (type==TYPE_IMAGE_COMPRESS){
                CompressSettingActivity.destpath = currentPath;
                finish();
                return;
            }
            if (type == TYPE_DECOMPRESS) {
                UnCompressSettingActivity.unrarPath = currentPath;
                finish();
                return;
            }
            if (type == TYPE_COMPRESS) {
               //返回目标路径
                Intent intent=new Intent();
                intent.putExtra("destPath",currentPath);
                setResult(RESULT_OK,intent);
                finish();
                return;
            }
            doPasteFiles();
        } else if (view.getId() == R.id.btnRootPath) {
            // Resets to the SD directory with no breadcrumbs; the scroll stack is left to
            // computeScrollPosition.
            currentPath = FileUtil.getSdDirectory();
            onRefreshFileList(currentPath);
            pathBeans.clear();
            pathAdapter.replaceData(pathBeans);
        }

    }
    private void doPasteFiles() {
        // isSelfMove and hasDuplicationFile carry results from an earlier press. A move already
        // found to have nothing to move closes at once, and a copy already found to clash goes
        // straight to the dialog.
        if (type == TYPE_MOVE && isSelfMove) {
            Toast.makeText(this, "同级目录下文件不可移动", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (type == TYPE_COPY && hasDuplicationFile) {
            showOverrideDialog();
            return;
        }
        List<FileInfo> list = checkFilesEvent.getFileInfoList();
        // For move, files whose name already exists in the target are removed from the list, and
        // i-- revisits the index that the next item shifted into. For copy, a clash only sets
        // hasDuplicationFile and keeps every file.
        for (int i = 0; i < list.size(); i++) {
            FileInfo item = list.get(i);
            if (type == TYPE_MOVE) {
                String fileName = new File(item.getFilePath()).getName();
                if (FileUtil.isFileNameExist(currentPath, fileName)) {
                    list.remove(i--);
                }
            } else if (type == TYPE_COPY) {
                String fileName = new File(item.getFilePath()).getName();
                if (FileUtil.isFileNameExist(currentPath, fileName)) {
                    hasDuplicationFile = true;
                }
            }
        }
        // A list left empty after filtering is treated as a move into the same folder.
        if (list.isEmpty()) {
            isSelfMove = true;
            Toast.makeText(this, "同级目录下文件不可移动", Toast.LENGTH_SHORT).show();
            finish();
        } else if (hasDuplicationFile) {
            showOverrideDialog();
        } else {
            doPaste(checkFilesEvent, currentPath);
        }
    }

    private void showOverrideDialog() {
        // Built once and reused. Yes runs doPaste with the event's selection, and No only closes
        // the dialog.
        if (mOverrideTipDialog == null) {
            mOverrideTipDialog = new CommonTipDialog2(this);
            mOverrideTipDialog.setTip("有相同的文件名，是否进行操作？");
            mOverrideTipDialog.setOnCancelButtonClickListener("否", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOverrideTipDialog.dismiss();
                }
            });
            mOverrideTipDialog.setOnOkButtonClickListener("是", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOverrideTipDialog.dismiss();
                    doPaste(checkFilesEvent, currentPath);
                }
            });
        }
        // isFinishing stops the dialog from being shown on a closing window.
        if (!isFinishing() && !mOverrideTipDialog.isShowing()) {
            mOverrideTipDialog.show();
        }
    }

    public void doPaste(CheckFilesEvent event, String currentPath) {
        // Copy runs CopyFileTask on the shared thread pool instead of the serial AsyncTask
        // executor. Move shows a non-cancelable loading dialog and posts EVENT_MOVE to the
        // HandlerThread, which calls moveFile.
        if (event.getOperateType() == TYPE_COPY) {
            new CopyFileTask(this, currentPath)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCheckFileArray(event.getFileInfoList()));
        } else if (event.getOperateType() == TYPE_MOVE) {
            showLoadingDialog();
            mHandler.sendEmptyMessage(EVENT_MOVE);
        }

    }
    private FileInfo[] getCheckFileArray(List<FileInfo> fileInfoList) {
        // Copies the list into an array in the same order, for the task's varargs parameter.
        FileInfo[] result = new FileInfo[fileInfoList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fileInfoList.get(i);
        }
        return result;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasteResultEvent(PasteResultEvent event) {
        // On success the picker closes with RESULT_OK and opens FileViewActivity at the
        // destination; on failure it only closes.
        if (event.isSuccess()) {
            setResult(RESULT_OK);
            finish();
            startActivity(new Intent(this, FileViewActivity.class).putExtra("path", currentPath));
        } else {
            finish();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public View getViewById(int id) {
        // Looks only under rootView.
        return rootView.findViewById(id);
    }

    @Override
    public void notifyPathChanged(String path) {
        // currentPath and the breadcrumb change whatever onRefreshFileList returns.
        this.currentPath = path;
        onRefreshFileList(currentPath);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size()-1);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onFileChanged(List<String> paths) {
        // Ends the same way as a successful PasteResultEvent.
        setResult(RESULT_OK);
        finish();
        startActivity(new Intent(this, FileViewActivity.class).putExtra("path", currentPath));
    }
    private void showLoadingDialog() {
        // Built once; setCancelable(false) keeps it up until moveFile dismisses it.
        if (mLoadingDialog == null) {
            mLoadingDialog = new SpotsDialog.Builder().setContext(this)
                    .setCancelable(false)
                    .setMessage("文件操作中...")
                    .build();
        }
        if (!isFinishing() && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void moveFile() {
        // Runs on the HandlerThread, where moveFiles blocks. The dialog and toast go back to the
        // UI thread because views may only be touched there, and succ must stay effectively final
        // to be read inside the Runnable.
        boolean succ = fileOperateHelper.moveFiles(checkFilesEvent.getFileInfoList(), currentPath, new ArrayList<String>());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                if (succ) {
                    showToast("文件移动完成");
                } else {
                    showToast("文件移动失败");
                }
            }
        });
    }
}
