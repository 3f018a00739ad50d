package com.file.fileManage.fileHelper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.file.fileManage.utils.CompressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells a file's category from its name and counts the device's files per category the way the
 * category lists find them: music, video, pictures, install packages and documents through the
 * media store, archives by walking the storage.
 */
public class FileCategoryHelper {

    public enum FileCategory {
        Music, Video, Picture, Doc, Xls, Ppt, Txt, Pdf, Epub, Html, Apk, Zip, Other;

        /** Tab value of the category; 0 is kept for "全部". */
        public int getValue() {
            // Music (ordinal 0) gives 1, Video gives 2, up to Other (ordinal 12) giving 13, so
            // reordering the constants changes every tab value.
            return ordinal() + 1;
        }
    }

    public static class CategoryInfo {
        public long count;
    }

    /**
     * Keys are lower case and have no dot; a later putExt of the same extension would replace the
     * earlier category.
     */
    private static final Map<String, FileCategory> EXT_CATEGORY = new HashMap<>();

    static {
        putExt(FileCategory.Music, "mp3", "wav", "wma", "aac", "flac", "ogg", "m4a", "amr", "ape", "mid");
        putExt(FileCategory.Video, "mp4", "3gp", "mkv", "avi", "rmvb", "rm", "wmv", "flv", "mov", "mpg", "mpeg", "m4v", "ts", "webm");
        putExt(FileCategory.Picture, "jpg", "jpeg", "png", "gif", "bmp", "webp");
        putExt(FileCategory.Doc, "doc", "docx");
        putExt(FileCategory.Xls, "xls", "xlsx");
        putExt(FileCategory.Ppt, "ppt", "pptx");
        putExt(FileCategory.Txt, "txt");
        putExt(FileCategory.Pdf, "pdf");
        putExt(FileCategory.Epub, "epub");
        putExt(FileCategory.Html, "html", "htm");
        putExt(FileCategory.Apk, "apk");
    }

    private static void putExt(FileCategory category, String... exts) {
        for (String ext : exts) {
            EXT_CATEGORY.put(ext, category);
        }
    }

    private Context mContext;
    private Map<FileCategory, CategoryInfo> mCategoryInfo = new HashMap<>();

    public FileCategoryHelper(Context context) {
        mContext = context;
    }

    /** Never null: names no category knows give Other. */
    public static FileCategory getFileCategory(String path) {
        // The extension is lower-cased first, so "Song.MP3" finds Music, while a name without a
        // dot gives "" and no match.
        FileCategory category = EXT_CATEGORY.get(FileUtil.getExtFromFilename(path).toLowerCase());
        if (category != null) {
            return category;
        }
        // Only extensions missing from the table reach the archive check, so a listed extension
        // never yields Zip.
        return CompressUtils.checkCompressFileName(path) ? FileCategory.Zip : FileCategory.Other;
    }

    public Map<FileCategory, CategoryInfo> getCategoryInfos() {
        return mCategoryInfo;
    }

    /** Counts Music, Video, Picture, Apk, Doc and Zip; runs off the main thread. */
    public void refreshCategoryInfo() {
        // Counts go into a new map that replaces mCategoryInfo in one assignment at the end, so
        // getCategoryInfos never returns a partly filled map.
        Map<FileCategory, CategoryInfo> infos = new HashMap<>();
        Uri files = MediaStore.Files.getContentUri("external");
        infos.put(FileCategory.Music, count(MediaStore.Audio.Media.getContentUri("external"), null, null));
        infos.put(FileCategory.Video, count(MediaStore.Video.Media.getContentUri("external"), null, null));
        infos.put(FileCategory.Picture, count(MediaStore.Images.Media.getContentUri("external"), null, null));
        // SQLite's LIKE ignores ASCII case by default, so paths ending in ".APK" match "%.apk"
        // too.
        infos.put(FileCategory.Apk, count(files, "_data LIKE ?", new String[]{"%.apk"}));
        StringBuilder selection = new StringBuilder("(");
        List<String> args = new ArrayList<>();
        for (String ext : FileUtil.docFileExtName) {
            // Each pass appends one placeholder and one argument together, which keeps them paired
            // whatever order the set yields; " or " goes before every term but the first. With
            // ".txt" and ".pdf" this builds "(_data LIKE ? or _data LIKE ?" and args "%.txt",
            // "%.pdf".
            selection.append(args.isEmpty() ? "" : " or ").append("_data LIKE ?");
            args.add("%" + ext);
        }
        // The parentheses keep the ors together, so both exclusions apply to every extension and
        // drop paths containing ".plugin." or "tbslog.txt".
        selection.append(") and _data not LIKE ? and _data not LIKE ?");
        args.add("%.plugin.%");
        args.add("%tbslog.txt%");
        infos.put(FileCategory.Doc, count(files, selection.toString(), args.toArray(new String[0])));
        CategoryInfo zip = new CategoryInfo();
        // The archive walk covers the whole storage tree on the calling thread.
        zip.count = countArchives(new File(FileUtil.getSdDirectory()));
        infos.put(FileCategory.Zip, zip);
        mCategoryInfo = infos;
    }

    private CategoryInfo count(Uri uri, String selection, String[] args) {
        CategoryInfo info = new CategoryInfo();
        // Only _id is projected because only the row count is read.
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
        // A null cursor leaves the count at 0.
        if (cursor != null) {
            info.count = cursor.getCount();
            cursor.close();
        }
        return info;
    }

    private long countArchives(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a folder it can't read, which counts as 0.
        if (files == null) {
            return 0;
        }
        long count = 0;
        for (File f : files) {
            // No name filter applies, so hidden folders are walked as well.
            if (f.isDirectory()) {
                count += countArchives(f);
            } else if (CompressUtils.checkCompressFileName(f.getName())) {
                count++;
            }
        }
        return count;
    }
}
