/*
 * Searches the device media store for files whose path contains the typed text, lists them, and
 * opens a tapped file; for a zip it first asks for a folder name and unzips into it. Typing is
 * debounced: afterTextChanged either searches at once or raises cancelTask and schedules message
 * 100 on MHandler, which clears the flag and searches the current text a second after the last
 * quick edit. search() scans on the io scheduler into a local list, hands it to the adapter on the
 * main thread and disposes any earlier scan. An UnzipEvent received over EventBus closes this
 * screen and opens the extracted folder.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.file.fileManage.adapter.SearchFileAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.DialogClickListener;
import com.file.fileManage.event.UnzipEvent;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.IntentBuilder;
import com.file.fileManage.fileHelper.UnzipTask;
import com.file.fileManage.weight.CustomDialog;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseActivity implements TextWatcher, BaseQuickAdapter.OnItemClickListener {
    RecyclerView rv;
    EditText etSearch;
    public SearchFileAdapter mAdapter;
    /**
     * Set in onDestroy and read by the search observer on the main thread.
     */
    public boolean hasDestroied;
    /**
     * Holds the latest results, replaced wholesale in onNext before being passed to the adapter's
     * replaceData.
     */
    public List<FileInfo> fileInfoList = new ArrayList<>(0);
    /**
     * Read by the scanning loop on the io thread for every row; true means a newer edit is
     * pending, so the running scan should stop.
     */
    public boolean cancelTask;
    /**
     * Time of the previous edit in epoch milliseconds; it starts at 0, so the first edit always
     * searches immediately.
     */
    private long lastTime;
    private MHandler handler;
    /**
     * The current scan's subscription, kept so the next search() can dispose it.
     */
    private Disposable searchDisposable;

    @Override
    public void init() {
        adControl = new ADControl();

        rv = findViewById(R.id.rv);
        etSearch = findViewById(R.id.etSearch);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);
        // Registered here and unregistered in onDestroy so onUnzipEvent receives events only while
        // this screen exists.
        EventBus.getDefault().register(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new SearchFileAdapter());
        mAdapter.bindToRecyclerView(rv);
        etSearch.addTextChangedListener(this);
        mAdapter.setOnItemClickListener(this);
        handler = new MHandler(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnzipEvent(UnzipEvent event) {
        // Finishing before starting FileViewActivity means Back from the folder view does not
        // return to this search screen.
        finish();
        startActivity(new Intent(this, FileViewActivity.class).putExtra("path", event.getLocationPath()));
    }

    @Override
    public void onDestroy() {
        hasDestroied = true;
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnDelete:
                String searchText = etSearch.getText().toString();
                // Removes one character from the end; setText fires afterTextChanged, so this also
                // goes through the debounced search. Empty text does nothing.
                if (!TextUtils.isEmpty(searchText)) {
                    String reSearch = searchText.substring(0, searchText.length() - 1);
                    etSearch.setText(reSearch);
                    // Puts the cursor back at the end of the shortened text.
                    etSearch.setSelection(reSearch.length());
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString();
        long current = System.currentTimeMillis();
        // Example: an edit at T searches at once; an edit at T+300 sets cancelTask and schedules a
        // search for T+1300; one at T+600 replaces that with T+1600. With no further edits,
        // MHandler searches the full text at T+1600. Because lastTime moves on every edit, typing
        // faster than once a second keeps postponing the search.
        if (current - lastTime > 1000) {
            // The flag is shared with the running query, so clearing it here lets a new search run;
            // search() disposes an older one still looping.
            cancelTask = false;
            search(query);
        } else {
            cancelTask = true;
            // Removing the pending message first keeps at most one delayed search queued.
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 1000);
        }
        lastTime = current;
    }

    /**
     * Shows the loading view, then runs the query off the main thread. An empty query skips the
     * query and ends with an empty list and the no_file view.
     */
    public void search(final String query) {
        mAdapter.setEmptyView(R.layout.loading);
        // An older search still scanning is stopped and its results are dropped.
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        // Each search fills a list of its own on the io thread; fileInfoList takes it on the main
        // thread.
        final List<FileInfo> found = new ArrayList<>();
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!TextUtils.isEmpty(query)) {
                    Cursor cursor = null;
                    // Matches every external-storage row whose DATA path contains the query
                    // anywhere, for example "doc" matches both a docs folder and mydoc.txt. The
                    // text is bound as an argument, but % and _ typed by the user still act as
                    // LIKE wildcards.
                    cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                            new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                                    MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED},
                            MediaStore.Files.FileColumns.DATA + " LIKE ?", new String[]{"%" + query + "%"}, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Checked for each row so a newer keystroke or search stops a long
                            // scan early; the partial list is still emitted below.
                            if (cancelTask || emitter.isDisposed()) {
                                break;
                            }
                            FileInfo info = null;
                            if (cursor != null && cursor.getCount() != 0) {
                                String filepath = cursor.getString(1);
                                // Only column 1, the DATA path, is read; FileUtil builds the
                                // FileInfo from that path.
                                info = FileUtil.GetFileInfo(filepath);
                            }
                            // Rows that give no FileInfo or that are directories are left out, so
                            // only files are listed.
                            if (info != null && !info.isDir()) {
                                found.add(info);
                            }
                        }
                        cursor.close();
                    }
                }
                // The emitted value only signals completion; the results reach onNext through the
                // captured found list.
                emitter.onNext(1);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    Disposable d;

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                        // Stored so a later search() can dispose this scan.
                        searchDisposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (hasDestroied || cancelTask) {
                            d.dispose();
                        }
                        fileInfoList.clear();
                        fileInfoList.addAll(found);
                        // With no results, no_file replaces the loading view; with rows, the
                        // adapter does not show its empty view.
                        if (fileInfoList.isEmpty()) {
                            mAdapter.setEmptyView(R.layout.no_file);
                        }
                        mAdapter.replaceData(fileInfoList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mAdapter.setEmptyView(R.layout.no_file);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes the adapter's current data, which the last onNext replaced.
        openFile(mAdapter.getData().get(position).getFilePath());
    }

    /**
     * 打开文件；zip 文件先弹框输入解压目录名再解压
     */
    private void openFile(final String filepath) {
        try {
            final File file = new File(filepath);
            String ext = FileUtil.getExtFromFilename(file.getName()); //根据文件名来获取扩展名
            // The comparison is exact and case-sensitive, so only an extension returned as "zip"
            // takes the unzip path; every other file goes to IntentBuilder.viewFile.
            if (TextUtils.equals(ext, "zip")) {
                final CustomDialog dialog = CustomDialog.newInputDialog("解压文件", "解压文件名",
                        FileUtil.getNameFromFilename(file.getName()));
                dialog.show(this, getSupportFragmentManager(), new DialogClickListener() {
                    @Override
                    public void onConfirmClicked(final String name) {
                        // Returning before dismiss keeps the dialog open so the user can type
                        // another name.
                        if (FileUtil.isFileNameExist(file.getParent(), name)) {
                            showToast("文件名已存在，请重新输入");
                            return;
                        }
                        dialog.dismiss();
                        // The target folder is created beside the archive, named from the dialog
                        // input.
                        File newDir = new File(file.getParent(), name);
                        if (!newDir.exists()) {
                            newDir.mkdirs();
                        }
                        // UnzipTask receives the archive and the target folder as its two
                        // parameters and runs on the shared thread pool.
                        new UnzipTask(SearchActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file, newDir});
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
            } else {
                IntentBuilder.viewFile(this, filepath);//跳转到查看该文件的页面
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly so a delayed message 100 does not keep a destroyed screen in
     * memory; once the activity is gone, the message is ignored.
     */
    static class MHandler extends Handler {
        private WeakReference<SearchActivity> activity;

        public MHandler(SearchActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                SearchActivity target = activity.get();
                if (target != null) {
                    // Clears the flag raised by the rapid edits so the new scan's loop does not
                    // stop at its first row.
                    target.cancelTask = false;
                    target.search(target.etSearch.getText().toString());
                }
            }
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_search;
    }
}
