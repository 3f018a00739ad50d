package com.file.fileManage.fileHelper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.file.fileManage.event.PasteResultEvent;
import com.file.fileManage.utils.FileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the chosen files and folders (folders with everything in them) into destDir, then posts
 * a PasteResultEvent. A name that is taken there gets a number, "a.txt" becoming "a 1.txt", so
 * nothing is overwritten and a file can be copied into its own folder.
 */
public class CopyFileTask extends AsyncTask<FileInfo, Void, Boolean> {
    private Context mContext;
    private String destDir;
    private List<String> copiedPaths = new ArrayList<>();

    public CopyFileTask(Context context, String destDir) {
        // The application context is kept so that the task does not hold an Activity while it
        // runs.
        this.mContext = context.getApplicationContext();
        this.destDir = destDir;
    }

    @Override
    protected Boolean doInBackground(FileInfo... files) {
        for (FileInfo file : files) {
            String src = file.getFilePath();
            // A folder can't be copied into itself or into one of its subfolders.
            if ((destDir + "/").startsWith(src + "/")) {
                // For example, src "/x/a" blocks destDir "/x/a" and "/x/a/b" but not "/x/ab". One
                // such entry stops the whole task, and copies made before it stay.
                return false;
            }
            String destPath = freePath(file.getFileName(), file.isDir());
            if (!FileUtils.copyFile(new File(src), new File(destPath))) {
                return false;
            }
            copiedPaths.add(destPath);
        }
        return true;
    }

    private String freePath(String name, boolean isDir) {
        String path = FileUtil.makePath(destDir, name);
        String ext = FileUtil.getExtFromFilename(name);
        // Folders and names without an extension get the number at the end, so "photos" becomes
        // "photos 1".
        boolean keepName = isDir || ext.isEmpty();
        String base = keepName ? name : FileUtil.getNameFromFilename(name);
        String suffix = keepName ? "" : "." + ext;
        // Counts up until a name is free: "a 1.txt", then "a 2.txt", and so on.
        for (int i = 1; new File(path).exists(); i++) {
            path = FileUtil.makePath(destDir, base + " " + i + suffix);
        }
        return path;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs even when a later file failed, so copies already made still reach the media lists.
        if (!copiedPaths.isEmpty()) {
            MediaScannerConnection.scanFile(mContext, copiedPaths.toArray(new String[0]), null, null);
        }
        EventBus.getDefault().post(new PasteResultEvent(success));
    }
}
