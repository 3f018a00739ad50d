/*
 * Opens a local media file in another app, picking the MIME pattern from the file's category and
 * showing a toast when no app accepts it.
 */
package com.baidu.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.file.fileManage.fileHelper.FileCategoryHelper;

import java.io.File;

/**
 * Plays a local video or audio file in the device's player.
 */
public class MediaManager {

    public static void play(String path, Activity activity) {
        String type = FileCategoryHelper.getFileCategory(path) == FileCategoryHelper.FileCategory.Music ? "audio/*" : "video/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以播放该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
