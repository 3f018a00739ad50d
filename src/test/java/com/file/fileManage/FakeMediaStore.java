package com.file.fileManage;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The device's media store for the tests: Robolectric has none. One table of files; the images,
 * video and audio URIs see their kind only. {@link #add} indexes a file as the media scanner would.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Holds {text, latch} for the one pending hold. It is null when none is pending or once the
     * held query has taken it.
     */
    private static final AtomicReference<Object[]> HOLD = new AtomicReference<>();
    private static volatile boolean guarded;
    private SQLiteDatabase db;

    /**
     * Storage slow to answer: the next query whose selection or arguments hold the text (any query
     * for null) waits until the returned latch is counted down.
     */
    public static CountDownLatch holdQuery(String text) {
        CountDownLatch release = new CountDownLatch(1);
        // A second call replaces a hold that no query has claimed yet. The replaced latch is then
        // never awaited.
        HOLD.set(new Object[]{text, release});
        return release;
    }

    /** From now on the store answers only a program with READ_EXTERNAL_STORAGE, as the device's does. */
    public static void guard() {
        guarded = true;
    }

    /** True once the held query has come and is waiting. */
    public static boolean queryHeld() {
        // Also true when no hold was set, e.g. right after install, so call holdQuery first.
        return HOLD.get() == null;
    }

    /** Registers the provider; call once per test before the program queries the media store. */
    public static void install() {
        HOLD.set(null);
        guarded = false;
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Indexes an existing file, its kind taken from its extension; durationMs for video/audio. */
    public static void add(File file, long durationMs) {
        String name = file.getName().toLowerCase();
        // Matched on the whole lowercased name, so PHOTO.JPG is an image and a.jpg.txt is
        // MEDIA_TYPE_NONE.
        int type = name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : name.matches(".*\\.(mp4|3gp|mkv|avi)") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : name.matches(".*\\.(mp3|wav|aac|flac|m4a)") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        // Stored in seconds, e.g. 5,250 ms gives 5.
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
            // Skips anything that is not a regular file and paths already indexed, so a second
            // call adds nothing.
            if (file.isFile() && c.getCount() == 0) add(file, 0);
            c.close();
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
                + " date_modified INTEGER, duration INTEGER, media_type INTEGER)");
        return true;
    }

    private static String kind(Uri uri) {
        String path = uri.getPath();
        // Images, video and audio URIs filter on media_type. Any other URI, such as the files URI,
        // sees every row.
        if (path.contains("/images/")) return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (path.contains("/video/")) return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (path.contains("/audio/")) return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Checked before the hold, so a refused query throws without claiming it.
        if (guarded && getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading the media store requires READ_EXTERNAL_STORAGE");
        }
        Object[] hold = HOLD.get();
        // The text is matched against the selection plus the printed args: "_data=?" with
        // {"/a.zip"} gives "_data=?[/a.zip]". compareAndSet lets only one query claim the hold.
        if (hold != null && (hold[0] == null || (selection + Arrays.toString(args)).contains((String) hold[0]))
                && HOLD.compareAndSet(hold, null)) {
            // The storage answers in its own time: interrupting the asking thread does not cut it short.
            while (true) {
                try {
                    ((CountDownLatch) hold[1]).await();
                    break;
                } catch (InterruptedException e) {
                    // waits on
                }
            }
        }
        String kind = kind(uri);
        // The caller's selection is bracketed so that its ORs stay inside. On an images URI,
        // "_size>0" becomes "media_type=1 AND (_size>0)".
        String where = kind == null ? selection
                : TextUtils.isEmpty(selection) ? kind : kind + " AND (" + selection + ")";
        return db.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    /**
     * Goes through query, so the guard and a pending hold apply to deletes as well.
     */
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
