package com.file.fileManage.fileHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.file.fileManage.event.UnzipEvent;

import net.lingala.zip4j.ZipFile;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * Unzips files[0] into the folder files[1], then posts an UnzipEvent with that folder. A zip that
 * can't be read, or needs a password, shows "解压失败".
 */
public class UnzipTask extends AsyncTask<File, Void, String> {
    private Context mContext;

    public UnzipTask(Context context) {
        // The application context keeps the task from holding on to an activity, and it is still
        // enough for the toast.
        this.mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(File... files) {
        // files[0] is the zip and files[1] is the target folder; both must be given.
        try (ZipFile zipFile = new ZipFile(files[0])) {
            zipFile.extractAll(files[1].getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // This runs only after a successful extraction, because encodeName renames files that must
        // already exist.
        FileUtil.encodeName(files[0].getPath(), files[1].getPath());
        return files[1].getPath();
    }

    @Override
    protected void onPostExecute(String locationPath) {
        // A null path means extraction failed.
        if (locationPath != null) {
            EventBus.getDefault().post(new UnzipEvent(locationPath));
        } else {
            Toast.makeText(mContext, "解压失败", Toast.LENGTH_SHORT).show();
        }
    }
}
