/*
 * Hands files to other apps through intents carrying file URIs. viewFile opens one file under the
 * MIME type its extension maps to and shows a toast when no app can take it. buildSendFile wraps
 * one or several files in a send intent and returns it inside a chooser.
 */
package com.file.fileManage.fileHelper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a file in another app, or builds the intent that shares files with one.
 */
public class IntentBuilder {

    public static void viewFile(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), getMimeType(filePath));
        // The flag lets the call start an activity from a context that is not an activity, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** Null when there is no file to send. */
    public static Intent buildSendFile(Context context, List<FileInfo> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String mimeType = null;
        for (FileInfo file : files) {
            uris.add(Uri.fromFile(new File(file.getFilePath())));
            String type = getMimeType(file.getFilePath());
            mimeType = mimeType == null || mimeType.equals(type) ? type : "*/*";
        }
        Intent intent;
        // One file goes as a single EXTRA_STREAM with ACTION_SEND; several go as a list with
        // ACTION_SEND_MULTIPLE.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        return Intent.createChooser(intent, "发送");
    }

    private static String getMimeType(String filePath) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtFromFilename(filePath).toLowerCase());
        return type == null ? "*/*" : type;
    }
}
