/*
 * Lists the files of one category as grouped sections: music, archives or installer packages,
 * chosen by the int extra "music_activity_extra". initData runs the chosen getter on an IO thread,
 * where music and packages come from MediaStore queries through getCategoryFiles and archives from
 * a recursive walk of external storage, and each result is grouped by PictureUtils.pickGroup. The
 * list is filled on the main thread. FileViewInteractionHub shares the adapter and runs edit mode:
 * the toolbar's left menu turns it on and the back key turns it off. The activity registers with
 * EventBus in init and unregisters in onDestroy, and an unzip event closes it and opens
 * FileViewActivity at the extracted location.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;
import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.event.UnzipEvent;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.utils.CompressUtils;
import com.file.fileManage.utils.LogUtils;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.weight.SimpleToolbar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicActivity extends BaseActivity implements OnMenuClickedListener {

    private final String LOG_TAG = "MusicActivity";
    View rootView;
    RecyclerView rv;
    SimpleToolbar toolbar;
    public CateSectionAdapter mAdapter;
    public List<FileInfoSection> fileInfoList = new ArrayList<>();
    private FileViewInteractionHub fileViewInteractionHub;
    /**
     * Any other value, including the default 0, leaves the toolbar title unset and the loader
     * empty, so the list shows the no_file view.
     */
    public int activityExtra;//100为音乐，101为压缩，102为安装包


    /**
     * Delivered on the main thread; the activity closes itself and opens the folder from the
     * event's location path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnzipEvent(UnzipEvent unzipEvent) {
        this.finish();
        startActivity(new Intent(MusicActivity.this, FileViewActivity.class)
                .putExtra("path", unzipEvent.getLocationPath()));
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_music;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        // Registration must come before the loader starts, and it is paired with unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        activityExtra = getIntent().getIntExtra("music_activity_extra", 0);
        rootView = findViewById(R.id.rootView);
        rv = findViewById(R.id.rv);
        toolbar = findViewById(R.id.toolBar);
        setupTool();

        // The adapter is created before initData so the loading empty view has an adapter to
        // attach to, and before the hub, which receives the same adapter.
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds fileInfoList, which takes the background loader's result on the main
        // thread.
        rv.setAdapter(mAdapter = new CateSectionAdapter(fileInfoList));
        mAdapter.bindToRecyclerView(rv);
        initData();
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    public void notifyPathChanged(String path) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        // The loading layout stays until onNext or onError swaps in the result or the no_file
        // view.
        mAdapter.setEmptyView(R.layout.loading);
        // The query runs on the IO thread and fills a list of its own; fileInfoList, which the
        // adapter holds, takes it on the main thread in the single onNext.
        final List<FileInfoSection> loaded = new ArrayList<>();
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                switch (activityExtra) {
                    case 100:
                        // If a getter returns null, addAll throws, and onError shows the empty
                        // view.
                        loaded.addAll(getMusic());
                        break;
                    case 101:
                        loaded.addAll(getZip());
                        break;
                    case 102:
                        loaded.addAll(getApk());
                        break;
                }
                // The emitted value is ignored; the single onNext only signals that loaded is
                // ready.
                emitter.onNext(1);
            }
        }).subscribeOn(Schedulers.io())                         //在IO线程查找文件
                .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理结果
                .subscribe(new Observer<Integer>() {
                    Disposable d;
                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        //更新Ui
                        if (hasDestroied) {
                            d.dispose();
                        }
                        fileInfoList.addAll(loaded);
                        mAdapter.replaceData(fileInfoList);
                        if (fileInfoList.isEmpty()) {
                            mAdapter.setEmptyView(R.layout.no_file);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(LOG_TAG, "loading the list failed: " + e);
                        mAdapter.setEmptyView(R.layout.no_file);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), MusicActivity.this);
    }

    /**
     * Matches MediaStore file rows whose path ends in ".apk". A null from getCategoryFiles is
     * returned as is, so the loader's addAll fails.
     */
    public List<FileInfoSection> getApk() {
        List<FileInfo> list = new ArrayList<>();
        final Uri contentUri = MediaStore.Files.getContentUri("external");
        list = getCategoryFiles(contentUri, "_data LIKE '%.apk'");
        if (list == null) {
            return null;
        }
        return PictureUtils.pickGroup(list);

    }

    /**
     * Returns null only when the URI is null. Otherwise it returns a list, possibly empty, of the
     * FileInfo built from each row's path.
     */
    private List<FileInfo> getCategoryFiles(Uri allFileUri, String selection) {
        List<FileInfo> list = new ArrayList<>();


        String[] projection;
        // DATA is at index 1 of this projection, which is why each row is read with getString(1).
        projection = new String[]{
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
        };
        if (allFileUri == null) {
            LogUtils.e(LOG_TAG, "invalid uri, category:" + "apk");
            return null;
        }

        Cursor cursor = getContentResolver().query(allFileUri,
                projection,
                selection,
                null,
                null);
        // The cursor is used without a null check before moveToFirst, so a null result from the
        // resolver throws here and the loader's onError shows the empty view.
        if (cursor.moveToFirst()) {
            do {
                FileInfo fileInfo = null;
                if (cursor != null && cursor.getCount() != 0) {
                    fileInfo = FileUtil.GetFileInfo(cursor.getString(1));
                }
                // Rows whose path gives no FileInfo are skipped. In a do-while, continue jumps to
                // moveToNext, so the loop still advances.
                if (fileInfo == null) {
                    continue;
                }
                list.add(fileInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 递归查找外部存储中的压缩包
     */
    public List<FileInfoSection> getZip() {
        // Runs on the loader's IO thread, because the walk can touch every file under external
        // storage.
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        List<FileInfo> list = new ArrayList<>();
        findZipFiles(rootPath, list);              //递归文件

        // An empty walk returns a new empty list without calling pickGroup, so the activity shows
        // no_file.
        if (list.isEmpty()) {
            return new ArrayList<>();
        }
        return PictureUtils.pickGroup(list);


    }

    /**
     * Walks depth-first. Directories are only descended into, and a file is added when its name
     * passes the archive check. A directory whose listing returns null, such as one that cannot be
     * read, is skipped.
     */
    private void findZipFiles(String filePath, List<FileInfo> list) {
        File f = new File(filePath);
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                findZipFiles(files[i].getPath(), list);
            }
        } else {
            if (CompressUtils.checkCompressFileName(f.getName())) {
                list.add(FileUtil.GetFileInfo(filePath));
            }
        }
    }

    private void setupTool() {
        switch (activityExtra) {
            case 100:
                toolbar.setMainTitle("音乐");
                break;
            case 101:
                toolbar.setMainTitle("压缩包");
                break;
            case 102:
                toolbar.setMainTitle("安装包");
                break;
        }
        // Both the left menu and the back button report to this activity's onClick.
        toolbar.setMenuLeft(0, this);
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);

    }


    /**
     * With a null selection, every row of external audio media is listed. As in getApk, a null
     * list is passed on to the loader.
     */
    public List<FileInfoSection> getMusic() {
        List<FileInfo> list = new ArrayList<>();
        final Uri contentUri = MediaStore.Audio.Media.getContentUri("external");
        list = getCategoryFiles(contentUri, null);
        if (list == null) {
            return null;
        }
        return PictureUtils.pickGroup(list);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.imgTitleMenuLeft:
                // Edit mode is set on the adapter and on the hub together so that list selection
                // and the hub's edit state stay in step.
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
        }
    }

    @Override
    public View getViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In edit mode, back only leaves edit mode and returns true so the activity stays
                // open; otherwise the default handling closes it.
                if (!fileViewInteractionHub.isEdit()) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    fileViewInteractionHub.setEditStatus(false);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
