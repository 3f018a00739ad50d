/*
 * A folder picker that starts at the storage root and lets the user walk into folders, with a
 * breadcrumb bar that tracks the way back. When the user taps the paste button, it either hands
 * back the current folder (image compress, decompress, compress) or copies or moves the files
 * carried by a sticky CheckFilesEvent into it. currentPath, pathBeans and the scroll-position
 * stack change together on every move between folders. onRefreshFileList lists and sorts a folder,
 * and computeScrollPosition restores the list offset the user had in an ancestor folder. A copy
 * runs as a CopyFileTask on the thread pool, while a move runs on a private HandlerThread through
 * MyHandler and reports back on the UI thread.
 */
package com.dravetix.seven_z.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.FileAdapter;
import com.dravetix.seven_z.adapter.PathAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.FileOperationListener;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.event.CheckFilesEvent;
import com.dravetix.seven_z.event.PasteResultEvent;
import com.dravetix.seven_z.fileHelper.CopyFileTask;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileOperateHelper;
import com.dravetix.seven_z.fileHelper.FileSortHelper;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fileHelper.PathBean;
import com.dravetix.seven_z.fileHelper.PathScrollPositionItem;
import com.dravetix.seven_z.utils.CompressMessageEvent;
import com.dravetix.seven_z.weight.CommonTipDialog2;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity passes itself to FileViewInteractionHub as both the menu listener and the
 * file-operation listener.
 */
public class PastFilePreviewActivity extends BaseActivity implements OnMenuClickedListener, FileOperationListener {


    LinearLayout rootView;
    RecyclerView rv;
    /**
     * The adapter keeps this same list instance; onRefreshFileList clears and refills it instead
     * of replacing it.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    private FileAdapter mAdapter;
    public String currentPath;
    private FileViewInteractionHub fileViewInteractionHub;
    RecyclerView pathRv;
    public PathAdapter pathAdapter;
    LinearLayout copyTitleView;
    /**
     * Kept only for copy or move with a non-empty selection, and read later by doPasteFiles, the
     * override dialog and moveFile.
     */
    private CheckFilesEvent checkFilesEvent;
    TextView btnPaste;
    /**
     * Its looper belongs to a background thread, so messages sent here run off the UI thread.
     */
    private MyHandler mHandler;
    /**
     * EVENT_MOVE is a message code, while TYPE_MOVE is an operation code, so sharing the value 1
     * causes no clash.
     */
    private static final int EVENT_MOVE = 1;
    private static final int TYPE_MOVE = 1;
    private static final int TYPE_COPY = 2;
    private static final int TYPE_IMAGE_COMPRESS = 3;

    private AlertDialog mLoadingDialog;
    //目标路径下是否存在同名文件（复制时）
    private boolean hasDuplicationFile;
    //待移动文件是否都已在目标路径下
    private boolean isSelfMove;
    private FileOperateHelper fileOperateHelper;
    private CommonTipDialog2 permissionDialogQ;
    private CommonTipDialog2 mOverrideTipDialog;
    /**
     * Set first from the intent extra; a sticky CheckFilesEvent delivered later in init overwrites
     * it.
     */
    int type;
    private static final int TYPE_DECOMPRESS = 4;
    private static final int TYPE_COMPRESS = 5;
    private FileSortHelper sortType;

    /**
     * The type decides both the paste button label and what onClick does; only TYPE_COMPRESS puts
     * a destPath extra in the result.
     */
    public static void startMe(Activity activity, int type, int code) {
        Intent intent = new Intent(activity, PastFilePreviewActivity.class);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, code);
    }

    /**
     * A stack of ancestor folders, each with its first visible list index, used to restore the
     * list offset when going back up.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>(0);
    private String mPreviousPath;
    /**
     * Breadcrumb entries from the root downward; the list is empty while the root itself is shown.
     */
    public List<PathBean> pathBeans = new ArrayList<>(0);

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCheckFilesEvent(CheckFilesEvent event) {
        // Removing the sticky event means a later registration will not receive this selection
        // again.
        EventBus.getDefault().removeStickyEvent(event);
        type = event.getOperateType();
        // The three path-picking modes only relabel the button; any file list in the event is
        // ignored.
        if (type == TYPE_IMAGE_COMPRESS || event.getOperateType() == TYPE_DECOMPRESS|| event.getOperateType() == TYPE_COMPRESS) {
            btnPaste.setText(event.getOperateType() == TYPE_DECOMPRESS ? "解压到此" : "压缩到此");
        } else {
            List<FileInfo> fileInfoList = event.getFileInfoList();
            // With a null or empty list, checkFilesEvent stays null, so a copy or move paste later
            // returns without doing anything.
            if (null != fileInfoList && !fileInfoList.isEmpty()) {
                checkFilesEvent = event;
                btnPaste.setText(type == TYPE_MOVE ? "移动到此" : "复制到此");
            }
        }


    }

    private void initHandler() {
        // getLooper waits until the started thread has created its looper, so it must follow
        // start.
        HandlerThread t = new HandlerThread("");
        t.start();
        mHandler = new MyHandler(t.getLooper());
    }

    /**
     * The order matters: btnPaste must exist before register, because the sticky event arrives
     * during registration. setupRv and sortType must exist before the first refresh, because it
     * uses mAdapter, rv's layout manager and the comparator.
     */
    @Override
    public void init() {
        btnPaste = (TextView) findViewById(R.id.btnPaste);
        // -1 means the caller gave no type extra; the field then keeps its current value until an
        // event sets it.
        int type = getIntent().getIntExtra("type", -1);
        if (type != -1) {
            this.type = type;
            if (type == TYPE_IMAGE_COMPRESS || type == TYPE_DECOMPRESS|| type == TYPE_COMPRESS) {
                btnPaste.setText(type == TYPE_DECOMPRESS ? "解压到此" : "压缩到此");
            }
        }

        initHandler();
        copyTitleView = (LinearLayout) findViewById(R.id.copyTitleView);
        pathRv = (RecyclerView) findViewById(R.id.pathRv);
        rootView = (LinearLayout) findViewById(R.id.rootView);

        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(R.id.btnPaste).setOnClickListener(this);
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
        // The loading dialog is dismissed before super.onDestroy so its window is not left
        // attached to a destroyed activity.
        dismissLoadingDialog();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void onResume() {
        super.onResume();
        // The ad view is filled on every resume, not only once in init.
        new ADControl().addAd(findViewById(R.id.adLinearLayout), this);
    }

    private void setupRv() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        pathRv.setLayoutManager(manager);
        pathRv.setAdapter(pathAdapter = new PathAdapter());
        pathAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Example: beans [A, A/B, A/B/C] and a tap on position 1 lists A/B and keeps [A,
                // A/B].
                currentPath = pathAdapter.getData().get(position).getPathName();
                onRefreshFileList(currentPath);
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
     * Returns false and changes nothing when the path is not an existing directory. Otherwise it
     * rebuilds fileList and returns true, and an unreadable folder (listFiles null) returns early
     * with fileList emptied.
     */
    public boolean onRefreshFileList(String path) {
        ArrayList<FileInfo> tmpList = new ArrayList<>();
        File file = new File(path);
        if (file == null || !file.exists() || !file.isDirectory()) {
            return false;
        }

        // A same-name result found for another folder does not hold here, so paste scans again.
        hasDuplicationFile = false;
        fileList.clear();

        File[] fileArray = file.listFiles();
        if (fileArray == null) {
            return true;
        }

        // The second argument to GetFileInfo is true in every mode except copy and move.
        boolean queryIsDisplayHiddenFile = type != TYPE_COPY && type != TYPE_MOVE;

        for (File item : fileArray) {
            String filePath = item.getAbsolutePath();
            // An entry is skipped when either FileUtil check rejects it, or when GetFileInfo
            // returns null.
            if (!FileUtil.isNormalFile(filePath)) {
                continue;
            }
            if (!FileUtil.shouldShowFile(filePath)) {
                continue;
            }

            FileInfo fileInfo = FileUtil.GetFileInfo(item, queryIsDisplayHiddenFile, false);
            if (fileInfo != null) {
                tmpList.add(fileInfo);
            }
        }


        // Sorted by name, the method set in init.
        Collections.sort(tmpList, sortType.getComparator());
        for (FileInfo fileInfo : tmpList) {
            fileList.add(new FileInfoSection(fileInfo));
        }
        mAdapter.replaceData(fileList);
        // An empty folder shows the no_file layout instead of scrolling.
        if (fileList.size() == 0) {
            mAdapter.setEmptyView(R.layout.no_file);
        } else {
            int pos = computeScrollPosition(path);
            // The restored index is clamped into 0..size-1; for example, a saved 12 in a folder of
            // 5 entries becomes 4.
            if (pos >= fileList.size()) {
                pos = fileList.size() - 1;
            }
            if (pos < 0) {
                pos = 0;
            }

            LinearLayoutManager layoutManager = ((LinearLayoutManager) rv.getLayoutManager());
            layoutManager.scrollToPositionWithOffset(pos, 0);
        }

        return true;
    }

    /**
     * Going deeper (path starts with the previous path) pushes the previous folder with its first
     * visible index and returns 0. If that folder is already on top, it updates the stored index
     * and returns it instead. Going up or sideways pops back to the deepest stored ancestor and
     * returns its saved index.
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                int firstVisiblePosition = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
                if (mScrollPositionList.size() == 0 || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())) {
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePosition));
                } else {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstVisiblePosition);
                    pos = firstVisiblePosition;
                }
            } else {
                // Find the common parent and then dump everything from there to here.
                int index = 0;
                // Example: stack [/sd pos 7, /sd/a pos 3] and a move to /sd. The scan breaks at
                // index 1, so 7 is returned, and entries 1 then 0 are removed, leaving the stack
                // empty.
                for (index = 0; index < mScrollPositionList.size(); index++) {
                    if (path.startsWith(mScrollPositionList.get(index).getPath())) {
                        continue;
                    } else {
                        break;
                    }
                } // The item at (index - 1) is the parent.
                if (index > 0) {
                    pos = mScrollPositionList.get(index - 1).getPos();
                }

                for (int i = mScrollPositionList.size() - 1; i >= (index - 1); i--) {
                    if (i >= 0) {
                        mScrollPositionList.remove(i);
                    }
                }
            }
        }
        // Recorded on every call, so the very first call (previous path still null) returns 0.
        mPreviousPath = path;
        return pos;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // At the root, with no breadcrumb, or with no current path, back falls through to
                // the default handling instead of going up a level.
                if (TextUtils.equals(currentPath, FileUtil.getSdDirectory())) {
                    return super.onKeyDown(keyCode, event);
                }
                if (pathBeans.size() == 0) {
                    return super.onKeyDown(keyCode, event);
                }
                if (TextUtils.isEmpty(currentPath)) {
                    return super.onKeyDown(keyCode, event);
                }
                // Going up drops the last breadcrumb entry and lists the parent folder.
                pathBeans.remove(pathBeans.size() - 1);
                pathAdapter.replaceData(pathBeans);
                currentPath = new File(currentPath).getParent();
                onRefreshFileList(currentPath);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnPaste:
                if (type == TYPE_IMAGE_COMPRESS) {
                    //图片压缩存放路径
                    ComSetActivity.destpath = currentPath;
                    finish();
                } else if (type == TYPE_DECOMPRESS) {
                    //解压路径
                    UnComSetActivity.unrarPath = currentPath;
                    finish();
                } else if (type == TYPE_COMPRESS) {
                    //压缩路径
                    Intent intent = new Intent();
                    intent.putExtra("destPath", currentPath);
                    setResult(RESULT_OK,intent);
                    finish();
                } else {
                    //文件复制或移动
                    doPasteFiles();
                }
                break;
            case R.id.btnRootPath:
                // Returning to the root also empties the breadcrumb.
                currentPath = FileUtil.getSdDirectory();
                onRefreshFileList(currentPath);
                pathBeans.clear();
                pathAdapter.replaceData(pathBeans);
                break;
        }
    }

    private void doPasteFiles() {
        if (type == TYPE_MOVE) {
            // isSelfMove is set only by an earlier pass that found every selected file already
            // named in the destination.
            if (isSelfMove) {
                Toast.makeText(this, "同级目录下文件不可移动", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else if (type == TYPE_COPY) {
            // Set by an earlier pass over the list in this folder that passed the permission
            // check; asks again without scanning a second time.
            if (hasDuplicationFile) {
                showOverrideDialog();
                return;
            }
        }
        // Copy and move need a non-empty selection; without one no event was kept.
        if (checkFilesEvent == null) {
            return;
        }
        // Works on a copy so the entries can be filtered without touching the event's list yet.
        final List<FileInfo> fileInfoList = new ArrayList<>(checkFilesEvent.getFileInfoList());
        FileInfo fileInfo;
        for (int i = 0; i < fileInfoList.size(); ++i) {
            fileInfo = fileInfoList.get(i);
            // This removes entries from a copy of the event's list; the event's own list is only
            // shortened once the paste goes ahead, so the later move in moveFile works on it.
            if (type == TYPE_MOVE) {
                File srcFile = new File(fileInfo.getFilePath());
                // A move drops every file whose name already exists in the destination, which also
                // covers moving into its own folder. The --i undoes the index shift: with [x, y]
                // and x dropped, i goes back to -1 and the next step checks y at 0.
                if (FileUtil.isFileNameExist(currentPath, srcFile.getName())) {
                    fileInfoList.remove(i);
                    --i;
                }
            } else if (type == TYPE_COPY) {
                File srcFile = new File(fileInfo.getFilePath());
                if (FileUtil.isFileNameExist(currentPath, srcFile.getName())) {
                    // A copy keeps every file and only records that a name clash exists.
                    hasDuplicationFile = true;
                }
            }
        }

        // Only a move can empty the list here, since a copy removes nothing and the kept event
        // list is never empty.
        if (fileInfoList.isEmpty()) {
            isSelfMove = true;
            Toast.makeText(this, "同级目录下文件不可移动", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The permission dialog is built once and reused; its OK button asks for permission with
        // request code 0.
        if (!FileUtil.hasPermissionFromQ(fileInfoList, currentPath)) {
            if (permissionDialogQ == null) {
                permissionDialogQ = new CommonTipDialog2(this)
                        .setTip("此路径需要获取文件管理权限")
                        .setOnOkButtonClickListener("去授权", view -> {
                            FileUtil.requestPermission(this, 0);
                            permissionDialogQ.dismiss();
                        })
                        .setOnCancelButtonClickListener("取消", view -> {
                            permissionDialogQ.dismiss();
                        });
            }
            if (!isFinishing() && !permissionDialogQ.isShowing()) {
                permissionDialogQ.show();
            }
            // Nothing is pasted now, so the next tap scans and checks permission again.
            hasDuplicationFile = false;
            return;
        }
        // Trims the event's own list to the files that survived filtering, so moveFile and
        // CopyFileTask act only on those.
        checkFilesEvent.getFileInfoList().retainAll(fileInfoList);
        // A copy with name clashes waits for confirmation; otherwise the paste starts at once.
        if (hasDuplicationFile) {
            showOverrideDialog();
        } else {
            doPaste(checkFilesEvent, currentPath);
        }
    }

    /**
     * Built once. "Yes" pastes the event's current list into the folder shown at that moment; "no"
     * only closes, so hasDuplicationFile stays set.
     */
    private void showOverrideDialog() {
        if (mOverrideTipDialog == null) {
            mOverrideTipDialog = new CommonTipDialog2(this);
            mOverrideTipDialog.setTip("有相同的文件名，是否进行操作？");
            mOverrideTipDialog.setOnCancelButtonClickListener("否", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
        if (!isFinishing() && !mOverrideTipDialog.isShowing()) {
            mOverrideTipDialog.show();
        }
    }

    /**
     * A copy hands the files to CopyFileTask on the shared thread pool. A move shows the blocking
     * loading dialog and queues EVENT_MOVE on the background handler. Any other operation type
     * does nothing.
     */
    public void doPaste(CheckFilesEvent event, String destFolder) {
        if (event.getOperateType() == TYPE_COPY) {
            new CopyFileTask(this, destFolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCheckFileArray(event.getFileInfoList()));
        } else if (event.getOperateType() == TYPE_MOVE) {
            showLoadingDialog();
            mHandler.sendEmptyMessage(EVENT_MOVE);
        }
    }

    /**
     * Copies the list into an array in the same order to match CopyFileTask's varargs execute.
     */
    private FileInfo[] getCheckFileArray(List<FileInfo> fileList) {
        int count = fileList.size();

        FileInfo[] fileArray = new FileInfo[count];
        for (int i = 0; i < count; ++i) {
            fileArray[i] = fileList.get(i);
        }

        return fileArray;
    }

    /**
     * On success the caller receives RESULT_OK and a FilePreviewActivity opens on the destination
     * folder; on failure the picker just closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasteResultEvent(PasteResultEvent event) {
        if (event.isSuccess()) {
            setResult(Activity.RESULT_OK);
            finish();
            startActivity(new Intent(this, FilePreviewActivity.class).putExtra("path", currentPath));
        } else {
            finish();
        }

    }

    public View getViewById(int id) {
        // The search is limited to views under rootView.
        return rootView.findViewById(id);
    }

    /**
     * Entering a folder lists it first, then appends it to the breadcrumb and scrolls the bar to
     * its end.
     */
    public void notifyPathChanged(String path) {
        currentPath = path;
        onRefreshFileList(path);
        pathBeans.add(new PathBean(currentPath));
        pathAdapter.replaceData(pathBeans);
        pathRv.scrollToPosition(pathBeans.size() - 1);
    }

    public void onFileChanged(List<String> paths) {
        // Handled the same way as a successful paste: the caller receives RESULT_OK and the
        // destination opens in FilePreviewActivity.
        setResult(Activity.RESULT_OK);
        finish();
        startActivity(new Intent(this, FilePreviewActivity.class).putExtra("path", currentPath));
    }

    private class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only EVENT_MOVE is acted on; any other message code is ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_MOVE:
                    moveFile();
                    break;

            }
        }
    }

    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new SpotsDialog.Builder()
                    .setContext(this)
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
        // Runs on the handler's background thread; newPathList is filled by moveFiles with the
        // paths of the moved files.
        List<FileInfo> fileInfoList = checkFilesEvent.getFileInfoList();
        final List<String> newPathList = new ArrayList<>(fileInfoList.size());
        final boolean succ = fileOperateHelper.moveFiles(fileInfoList, currentPath, newPathList);
        // Only after a successful move are the new paths handed to the media scanner, so the media
        // database picks up their new locations.
        if (succ) {
            //更新文件数据库
            MediaScannerConnection.scanFile(this,
                    newPathList.toArray(new String[newPathList.size()]),
                    null, null);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The UI part is skipped if the activity is already finishing, since its dialog
                // and toasts would no longer matter.
                if (isFinishing()) {
                    return;
                }
                dismissLoadingDialog();

                if (succ) {
                    showToast("文件移动完成");
                    // Success posts FinishActivityMessageEvent for its subscribers; failure only
                    // shows a toast.
                    EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                } else {
                    showToast("文件移动失败");
                }
            }
        });
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_file_view;
    }

    /**
     * Interface callback with no action in this activity.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
