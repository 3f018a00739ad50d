/*
 * Lists image files delivered through EventBus, grouped into sections, with multi-select editing
 * and deletion. A sticky ImageEvent and each DeleteFileMessageEvent are forwarded as messages to
 * MyHandler, which runs on a private HandlerThread. There the images are grouped with
 * PictureUtils.pickGroup, or the deleted rows are handed on, and every change to fileInfoList and
 * the adapter is posted back to the UI thread. init must create the handler before registering
 * with EventBus; onDestroy unregisters, drops pending messages and quits the thread. A
 * FinishActivityMessageEvent closes the screen.
 */
package com.dravetix.seven_z.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.CateSectionAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.event.ImageEvent;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.utils.CompressMessageEvent;
import com.dravetix.seven_z.utils.PictureUtils;
import com.dravetix.seven_z.weight.SimpleToolbar;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageActivity extends BaseActivity implements OnMenuClickedListener {


    private CateSectionAdapter mAdapter;
    /**
     * Backing list of mAdapter; it is changed only on the UI thread, by handleImageData,
     * deleteFile and onResume.
     */
    private List<FileInfoSection> fileInfoList = new ArrayList<>();

    private FileViewInteractionHub fileViewInteractionHub;
    private MyHandler mHandler;
    private HandlerThread handlerThread;
    /**
     * message.what values telling MyHandler whether obj is a FileInfo list to show or a
     * FileInfoSection list of deleted rows.
     */
    private static final int EVENT_DATA = 1;
    private static final int EVENT_DELETE_FILE = 2;
    private AlertDialog mDeleteFileDialog;

    SimpleToolbar toolbar;
    RecyclerView rv;
    View rootView;


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onImageEvent(ImageEvent event) {
        // Removing the sticky copy first keeps the same image list from being delivered again and
        // appended a second time on a later registration.
        EventBus.getDefault().removeStickyEvent(event);
        Message message = mHandler.obtainMessage();
        message.what = EVENT_DATA;
        message.obj = event.getFileInfoList();
        mHandler.sendMessage(message);
    }

    /**
     * The thread is quit in onDestroy.
     */
    private void initHandler() {
        handlerThread = new HandlerThread("");
        handlerThread.start();
        mHandler = new MyHandler(handlerThread.getLooper());
    }

    @Override
    public void init() {
        // The handler is created before EventBus registration because a pending sticky ImageEvent
        // is delivered during register(), and onImageEvent uses mHandler at once.
        initHandler();
        adControl = new ADControl();
        rootView = findViewById(R.id.rootView);
        rv = findViewById(R.id.rv);
        toolbar = findViewById(R.id.toolBar);
        setupTool();
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CateSectionAdapter(fileInfoList);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
        //多选模式
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
        //注册
        EventBus.getDefault().register(this);
    }

    private void setupTool() {
        toolbar.setMainTitle("图片");
        toolbar.setMenuLeft(0, this);
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.imgTitleMenuLeft://编辑多选
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
        }
    }


    @Override
    public void onDestroy() {
        // Unregistering first stops new events from reaching the handler; pending messages are
        // dropped before the looper is quit.
        EventBus.getDefault().unregister(this);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public View getViewById(int id) {
        // Ids are looked up under rootView rather than the whole window.
        return rootView.findViewById(id);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In edit mode, back leaves multi-select and is consumed; only outside edit mode does
            // it reach the default handling, which closes the screen.
            if (!fileViewInteractionHub.isEdit()) {
                return super.onKeyDown(keyCode, event);
            }
            fileViewInteractionHub.setEditStatus(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void notifyPathChanged(String paths) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The hub's click position is checked against the list bounds, so a negative value or one
        // past the end is ignored. If it points at a non-header row whose file no longer exists on
        // disk, that row is removed: for example, clickPos 3 with 10 rows drops row 3 when its
        // file is gone.
        int clickPos = fileViewInteractionHub.getClickPos();
        if (clickPos >= 0 && clickPos < fileInfoList.size()) {
            FileInfoSection fileInfoSection = fileInfoList.get(clickPos);
            if (!fileInfoSection.isHeader && !new File(fileInfoSection.t.getFilePath()).exists()) {
                fileInfoList.remove(clickPos);
                mAdapter.notifyDataSetChanged();
            }
        }
        // The refresh runs whether or not a row was removed, so rows are redrawn on every return
        // to the screen.
        mAdapter.notifyDataSetChanged();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processDeleteFileEvent(CompressMessageEvent.DeleteFileMessageEvent event) {
        List<FileInfoSection> list = event.fileList;
        // Null or empty lists do nothing; otherwise the spinner is shown before the work is
        // queued, and deleteFile dismisses it once the rows are removed.
        if (list != null && !list.isEmpty()) {
            showDeleteFileDialog();
            Message message = mHandler.obtainMessage();
            message.what = EVENT_DELETE_FILE;
            message.obj = list;
            mHandler.sendMessage(message);
        }
    }


    private void showDeleteFileDialog() {
        // The dialog is built once and reused; it cannot be cancelled by the user, so it stays up
        // until dismissDeleteDialog runs.
        if (mDeleteFileDialog == null) {
            mDeleteFileDialog = new SpotsDialog.Builder().setContext(this).setMessage("文件删除中...").setCancelable(false).build();

        }
        // The isShowing check keeps repeated delete events from calling show again on a dialog
        // that is already visible.
        if (!isFinishing() && !mDeleteFileDialog.isShowing()) {
            mDeleteFileDialog.show();
        }
    }

    private void dismissDeleteDialog() {
        if (mDeleteFileDialog != null && !isFinishing() && mDeleteFileDialog.isShowing()) {
            mDeleteFileDialog.dismiss();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processFinishActivityEvent(CompressMessageEvent.FinishActivityMessageEvent event) {
        finish();
    }


    /**
     * Called on the handler thread; removes matching rows from fileInfoList by file path, at most
     * one row per deleted file, on the UI thread that binds the list; clearSelection notifies the
     * adapter.
     */
    private void deleteFile(final List<FileInfoSection> list) {
        // List, selection and dialog changes must run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each deleted entry is matched by file path. The inner loop stops at its first
                // match, so removing at j never skips a row still to be checked. Header rows are
                // never removed here, even when every file under them is deleted.
                for (int i = 0; i < list.size(); i++) {
                    FileInfo deleteFile = list.get(i).t;
                    for (int j = 0; j < fileInfoList.size(); j++) {
                        FileInfoSection fileInfoSection = fileInfoList.get(j);
                        if (!fileInfoSection.isHeader) {
                            FileInfo fileInfo = fileInfoSection.t;
                            if (deleteFile.getFilePath().equals(fileInfo.getFilePath())) {
                                fileInfoList.remove(j);
                                break;
                            }
                        }
                    }
                }
                fileViewInteractionHub.clearSelection();
                dismissDeleteDialog();
            }
        });

    }


    private void handleImageData(List<FileInfo> tempList) {
        // The sections are grouped on the background thread, then appended and the adapter
        // refreshed on the UI thread; a second ImageEvent adds to the existing items rather than
        // replacing them.
        final List<FileInfoSection> sections = PictureUtils.pickGroup(tempList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fileInfoList.addAll(sections);
                mAdapter.replaceData(fileInfoList);
            }
        });
    }


    /**
     * Runs on handlerThread's looper, so messages are handled one at a time in send order. Both
     * handlers post their UI work in that same order, so a delete queued after an ImageEvent is
     * applied after those images are appended.
     */
    private class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_DATA:
                    // These casts rely on senders pairing EVENT_DATA with a FileInfo list and
                    // EVENT_DELETE_FILE with a FileInfoSection list.
                    List<FileInfo> tempList = (List<FileInfo>) msg.obj;
                    handleImageData(tempList);
                    break;
                case EVENT_DELETE_FILE:
                    List<FileInfoSection> list = (List<FileInfoSection>) msg.obj;
                    deleteFile(list);
                    break;
            }
        }
    }

    @Override
    public int getLayoutID() {
        // Uses R.layout.activity_music, which must contain rootView, rv, toolBar and
        // adLinearLayout, since init and onResume look them up.
        return R.layout.activity_music;
    }

}
