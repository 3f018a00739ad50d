/*
 * Lists the device's videos or audio files, picked by the "type" extra ("video" from goVideo,
 * "music" from goMusic), in a RecyclerView backed by VideoAdapter. init shows a loading view and
 * then calls addDatas, which queries MediaStore on an RxJava io thread, fills the shared
 * fileInfoSections list with groups from PictureUtils.pickGroup, and updates the adapter on the
 * main thread. FileViewInteractionHub wraps the adapter for edit mode: the toolbar's left menu
 * turns edit mode on and the back key turns it off before it can close the screen.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;
import com.file.fileManage.adapter.VideoAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.utils.ConvertUtils;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.weight.SimpleToolbar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends BaseActivity implements OnMenuClickedListener {
    RecyclerView rv;

    LinearLayout rootView;

    SimpleToolbar toolBar;
    /**
     * Filled on the background thread in addDatas and then handed to the adapter on the main
     * thread; the same list is also given to the adapter at construction.
     */
    public List<FileInfoSection> fileInfoSections = new ArrayList<>(0);
    public VideoAdapter mAdapter;

    private FileViewInteractionHub fileViewInteractionHub;
    private String type;

    /**
     * One retriever is shared by every row in getVideos; it is only used when MediaStore gives no
     * duration.
     */
    private MediaMetadataRetriever mMediaMetadataRetriever;

    @Override
    public int getLayoutID() {
        return R.layout.activity_music;
    }

    public static void goVideo(Context c) {
        Intent intent = new Intent(c, VideoActivity.class);
        intent.putExtra("type", "video");
        c.startActivity(intent);
    }
    public static void goMusic(Context c) {
        Intent intent = new Intent(c, VideoActivity.class);
        intent.putExtra("type", "music");
        c.startActivity(intent);
    }

    @Override
    public void init() {
        // Must exist before addDatas runs, because getVideos uses it on the io thread.
        mMediaMetadataRetriever = new MediaMetadataRetriever();
        adControl = new ADControl();
        rootView = findViewById(R.id.rootView);
        rv = findViewById(R.id.rv);
        toolBar = findViewById(R.id.toolBar);
        setupTool();
        rv.setLayoutManager(new LinearLayoutManager(this));
        // type must be read before the title, adapter and addDatas, which all branch on it.
        type=getIntent().getStringExtra("type");
        toolBar.setMainTitle(type.equalsIgnoreCase("music")?"音频":"视频");
        mAdapter = new VideoAdapter(fileInfoSections,type);
        rv.setAdapter(mAdapter);

        mAdapter.bindToRecyclerView(rv);
        // The loading layout stays as the empty view until onNext or onError swaps it for the list
        // or the no-file layout.
        mAdapter.setEmptyView(R.layout.loading);

        addDatas();
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the ad in adLinearLayout is added again each time the screen
        // returns to the foreground.
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void notifyPathChanged(String path) {

    }

    /**
     * Queries the external audio table for five columns, builds a FileInfo from each row's path
     * (column 1), sets its duration from the DURATION column, and groups the results with
     * PictureUtils.pickGroup. Rows whose FileInfo is null are skipped.
     */
    public List<FileInfoSection> getMusic() {
        Uri uri = MediaStore.Audio.Media.getContentUri("external");
        ArrayList<FileInfo> mAudioInfoList = new ArrayList<>();
        if (uri == null) {
            // A null result here reaches fileInfoSections.addAll in addDatas, which throws for a
            // null collection; the error then goes to onError and the no-file layout is shown.
            return null;
        }
        //execute query
        Cursor cursor = getContentResolver().query(
                uri,
                new String[]{
                        MediaStore.Audio.Media._ID,//ID
                        MediaStore.Audio.Media.DATA,//路径
                        MediaStore.Audio.Media.SIZE,//大小
                        MediaStore.Audio.Media.DATE_MODIFIED,//最后一次修改日期
                        MediaStore.Audio.Media.DURATION//时长
                }
                ,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            do {
                final FileInfo item = getFileInfo(cursor);
                if (item != null) {
                    item.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    mAudioInfoList.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return PictureUtils.pickGroup(mAudioInfoList);
    }

    private void addDatas() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                // Any type other than "music", ignoring case, loads videos; the emitted 1 only
                // signals that fileInfoSections is ready.
                fileInfoSections.addAll(type.equalsIgnoreCase("music")?getMusic():getVideos());
                e.onNext(1);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            private  Disposable d;
            @Override
            public void onSubscribe(Disposable d) {
                this.d=d;

            }

            @Override
            public void onNext(Integer integer) {
                // hasDestroied is checked so the subscription is disposed when it is set; the
                // adapter update below still runs in the same call.
                if(hasDestroied){
                    d.dispose();
                }
                // An empty result swaps the loading view for the no-file layout; otherwise the
                // adapter receives the collected sections.
                if(fileInfoSections.isEmpty()){
                    mAdapter.setEmptyView(R.layout.no_file);
                }else{
                    mAdapter.replaceData(fileInfoSections);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any exception from the query or grouping ends here and also shows the no-file
                // layout.
                mAdapter.setEmptyView(R.layout.no_file);
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Works like getMusic over the external video table, but fills in missing durations from the
     * file itself before grouping.
     */
    public List<FileInfoSection> getVideos() {
        Uri uri = MediaStore.Video.Media.getContentUri("external");
        ArrayList<FileInfo> mVideoInfoList = new ArrayList<>();
        if (uri == null) {
            return null;
        }
        //execute query
        Cursor cursor = getContentResolver().query(
                uri,
                new String[]{
                        MediaStore.Video.Media._ID,//ID
                        MediaStore.Video.Media.DATA,//路径
                        MediaStore.Video.Media.SIZE,//大小
                        MediaStore.Video.Media.DATE_MODIFIED,//最后一次修改日期
                        MediaStore.Video.Media.DURATION//时长
                }
                ,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            do {
                final FileInfo item = getFileInfo(cursor);
                if (item != null) {
                    // Index 4 is DURATION, the fifth column in the projection above.
                    long length = ConvertUtils.convertLong(cursor.getString(4));
                    // For a row whose stored duration converts to 0, the file is opened with the
                    // shared retriever; if that or parsing fails, the exception is dropped and the
                    // item keeps duration 0.
                    if (length == 0) {
                        try {
                            mMediaMetadataRetriever.setDataSource(item.getFilePath());
                            length = Long.parseLong(mMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (Exception ignored) {
                        }
                    }
                    item.setDuration(length);
                    mVideoInfoList.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return PictureUtils.pickGroup(mVideoInfoList);
    }

    private FileInfo getFileInfo(Cursor cursor) {
        // Inside the query loops this never returns null, since moveToFirst already succeeded; a
        // null result can come only from FileUtil.GetFileInfo.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        // Column 1 is DATA, the file path, in both the audio and the video projection.
        return FileUtil.GetFileInfo(cursor.getString(1));
    }

    private void setupTool() {
        // This activity is registered as the left-menu and back listener, so both taps land in
        // onClick below.
        toolBar.setMenuLeft(0, this);
        toolBar.setBackClickListener(this);

        setSupportActionBar(toolBar);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.imgTitleMenuLeft) { // 编辑模式
            // Edit mode is set on both the adapter and the hub so they stay in the same state.
            mAdapter.setEdit(true);
            fileViewInteractionHub.setEditStatus(true);
        }
    }

    @Override
    public View getViewById(int id) {
        // Looks up ids only inside rootView, not the whole window.
        return rootView.findViewById(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 返回键
                // Back while editing only leaves edit mode and consumes the key; outside edit mode
                // the default back handling runs.
                if (fileViewInteractionHub.isEdit()) { // 编辑状态下
                    fileViewInteractionHub.setEditStatus(false);
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
