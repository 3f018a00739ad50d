/*
 * A fresh thread runs the media-store query for each request, and a Handler on the main looper
 * hands the result over, so the listener always runs on the UI thread and the query never does.
 * Grouping relies on LinkedHashMap keeping first-insertion order. Rows arrive sorted by
 * modification date, so each folder's place in the list follows its newest image.
 */
package com.file.fileManage.fileHelper;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.file.fileManage.callback.OnImagesLoadedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the device's images from the media store, grouped by folder (newest first), on a worker
 * thread and hands them to the listener on the main thread.
 */
public class LocalDataSource {
    private Context mContext;

    public LocalDataSource(Context context) {
        this.mContext = context;
    }

    public void provideMediaItems(final OnImagesLoadedListener listener) {
        // Each call starts its own unpooled thread, so two calls run two queries side by side and
        // each one answers separately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageSet> imageSets = loadImageSets();
                // The posted Runnable captures the finished list, so the listener gets it only
                // after loadImageSets has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImagesLoaded(imageSets);
                    }
                });
            }
        }).start();
    }

    private List<ImageSet> loadImageSets() {
        // Keyed by full folder path, in order of first appearance: rows a/1.jpg, b/2.jpg, a/3.jpg
        // (newest first) give [a: 1, 3], [b: 2].
        Map<String, ImageSet> sets = new LinkedHashMap<>();
        // Only the DATA column, the file path, is requested, which is why the loop reads column 0.
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // With a null cursor the loop is skipped and an empty list is returned.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FileInfo fileInfo = FileUtil.GetFileInfo(cursor.getString(0));
                // Rows that GetFileInfo cannot turn into a FileInfo, or that point at a directory,
                // are dropped.
                if (fileInfo == null || fileInfo.isDir()) {
                    continue;
                }
                File folder = new File(fileInfo.getFilePath()).getParentFile();
                ImageSet imageSet = sets.get(folder.getPath());
                if (imageSet == null) {
                    imageSet = new ImageSet();
                    imageSet.name = folder.getName();
                    imageSet.imageItems = new ArrayList<>();
                    // Two folders with the same name but different paths stay separate sets,
                    // though both show the same name.
                    sets.put(folder.getPath(), imageSet);
                }
                imageSet.imageItems.add(fileInfo);
            }
            cursor.close();
        }
        // The values keep insertion order, so the list comes out newest folder first.
        return new ArrayList<>(sets.values());
    }
}
