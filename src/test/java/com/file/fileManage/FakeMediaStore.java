package com.file.fileManage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The device's media store for the tests: Robolectric has none. One table of files; the images,
 * video and audio URIs see their kind only. {@link #add} indexes a file as the media scanner would.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider; call once per test before the program queries the media store. */
    public static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Indexes an existing file, its kind taken from its extension; durationMs for video/audio. */
    public static void add(File file, long durationMs) {
        String name = file.getName().toLowerCase();
        int type = name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : name.matches(".*\\.(mp4|3gp|mkv|avi)") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : name.matches(".*\\.(mp3|wav|aac|flac|m4a)") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("duration", durationMs);
        values.put("media_type", type);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), values);
    }

    /** Indexes the existing files the program handed to MediaScannerConnection.scanFile, as the scanner would. */
    public static void addScanned() {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            File file = new File(path);
            Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Files.getContentUri("external"), null, "_data=?", new String[]{path}, null);
            if (file.isFile() && c.getCount() == 0) add(file, 0);
            c.close();
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
                + " date_modified INTEGER, duration INTEGER, media_type INTEGER)");
        return true;
    }

    private static String kind(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/images/")) return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (path.contains("/video/")) return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (path.contains("/audio/")) return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String kind = kind(uri);
        String where = kind == null ? selection
                : TextUtils.isEmpty(selection) ? kind : kind + " AND (" + selection + ")";
        return db.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The device's provider deletes the files of the rows it removes.
        try (Cursor c = query(uri, new String[]{"_data"}, selection, args, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
