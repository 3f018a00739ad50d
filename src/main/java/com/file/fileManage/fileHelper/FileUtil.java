package com.file.fileManage.fileHelper;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Path, name and size helpers for the file lists.
 */
public class FileUtil {

    /** Document extensions (with the dot) that the document lists and counts look for. */
    public static HashSet<String> docFileExtName = new HashSet<>(Arrays.asList(
            ".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".epub"));

    private static final String ANDROID_SECURE = ".android_secure";

    public static class SDCardInfo {
        public long total;
        public long free;
    }

    /** Storage root, without a trailing "/". */
    public static String getSdDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Folder behind the label "手机：/我的压缩包". */
    public static String getCompressDirectory() {
        return getSdDirectory() + "/我的压缩包";
    }

    /** Null when the storage size can't be read. */
    public static SDCardInfo getSDCardInfo() {
        try {
            StatFs statFs = new StatFs(getSdDirectory());
            SDCardInfo info = new SDCardInfo();
            // Both sizes are long products. For example, 1,000,000 blocks of 4096 bytes gives
            // 4,096,000,000 bytes, which would not fit in an int.
            info.total = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            info.free = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            // A total of zero is treated like an unreadable size, so callers get null instead of a
            // zero size.
            return info.total > 0 ? info : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** False for the system's ".android_secure" folder. */
    public static boolean isNormalFile(String fullName) {
        // Matches only a whole last segment: "/sdcard/.android_secure" is rejected, but
        // "/sdcard/x.android_secure" is kept.
        return !fullName.endsWith("/" + ANDROID_SECURE);
    }

    /** False for hidden files and names starting with ".". */
    public static boolean shouldShowFile(String path) {
        File file = new File(path);
        return !file.isHidden() && !file.getName().startsWith(".");
    }

    public static FileInfo GetFileInfo(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return GetFileInfo(new File(path), false, false);
    }

    public static FileInfo GetFileInfo(File f, boolean showHidden) {
        return GetFileInfo(f, showHidden, false);
    }

    /**
     * Null when the file doesn't exist. For a folder the count is its normal children, hidden ones
     * only with showHidden; isRoot doesn't change the result.
     */
    public static FileInfo GetFileInfo(File f, boolean showHidden, boolean isRoot) {
        if (!f.exists()) {
            return null;
        }
        FileInfo info = new FileInfo();
        info.setFileName(f.getName());
        info.setFilePath(f.getAbsolutePath());
        info.setModifiedDate(f.lastModified());
        info.setDir(f.isDirectory());
        if (f.isDirectory()) {
            int count = 0;
            // listFiles returns null for a folder that can't be read, and the count then stays 0.
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (isNormalFile(child.getAbsolutePath()) && (showHidden || shouldShowFile(child.getPath()))) {
                        count++;
                    }
                }
            }
            info.setCount(count);
        } else {
            // Only files get a size here; folders get a count instead.
            info.setFileSize(f.length());
        }
        return info;
    }

    public static String convertStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        // Each unit is 1024 of the one below. For example, 1536 gives "1.5 KB", 1572864 gives "1.5
        // MB" and 1023 gives "1023 B". The decimal mark follows the default locale.
        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            return String.format("%.1f MB", (float) size / mb);
        } else if (size >= kb) {
            return String.format("%.1f KB", (float) size / kb);
        }
        return size + " B";
    }

    public static long getDirSize(String path) {
        File file = new File(path);
        // A plain file or a missing path ends the recursion with its length, which is 0 when the
        // path is missing.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The recursion goes as deep as the folders are nested.
                size += getDirSize(child.getPath());
            }
        }
        return size;
    }

    public static String formatDateString(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static boolean isFileNameExist(String dir, String name) {
        return new File(dir, name).exists();
    }

    /** Extension without the dot, "" when the name has none. */
    public static String getExtFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        // A dot before the last "/" belongs to a folder name, so "a.b/c" gives "". "x.tar.gz"
        // gives "gz".
        if (dot == -1 || dot < filename.lastIndexOf('/')) {
            return "";
        }
        return filename.substring(dot + 1);
    }

    /** Name without its extension. */
    public static String getNameFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        // Cuts at the last dot, so "report.v2.pdf" gives "report.v2".
        return dot == -1 ? filename : filename.substring(0, dot);
    }

    /** Last segment of a path; "" for no path. */
    public static String getNameFromFilepath(String filepath) {
        if (filepath == null) {
            return "";
        }
        // With no "/", lastIndexOf gives -1 and the whole string is returned.
        return filepath.substring(filepath.lastIndexOf('/') + 1);
    }

    /** Folder part of a path, "" when there is none. */
    public static String getPathFromFilepath(String filepath) {
        int pos = filepath.lastIndexOf('/');
        // "/a/b.txt" gives "/a", and "/root" gives "".
        return pos == -1 ? "" : filepath.substring(0, pos);
    }

    public static String makePath(String path1, String path2) {
        // Avoids a doubled separator when path1 already ends with one.
        return path1.endsWith(File.separator) ? path1 + path2 : path1 + File.separator + path2;
    }

    /**
     * After a zip is extracted, gives entries whose names were stored without the UTF-8 flag (for
     * example GBK names from Windows) their real names: a file or folder that came out under a
     * wrongly decoded name is renamed to the name decoded as UTF-8, or else GBK.
     */
    public static void encodeName(String archivePath, String extractedDir) {
        if (!"zip".equalsIgnoreCase(getExtFromFilename(archivePath))) {
            return;
        }
        // ISO-8859-1 maps each byte to one char, so getBytes(ISO_8859_1) below gets back the raw
        // bytes of the stored name.
        try (ZipFile zip = new ZipFile(new File(archivePath), StandardCharsets.ISO_8859_1)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String raw = entries.nextElement().getName();
                // A name flagged UTF-8 is already decoded right and holds characters beyond Latin-1.
                if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(raw)) {
                    continue;
                }
                String dir = extractedDir;
                // Segments are handled parent first, so each child is looked for inside its
                // already renamed parent.
                for (String segment : raw.split("/")) {
                    byte[] bytes = segment.getBytes(StandardCharsets.ISO_8859_1);
                    File target = new File(dir, decodeName(bytes));
                    // A name that already exists is left alone, so a folder shared by many entries
                    // is renamed only once.
                    if (!target.exists()) {
                        // These are names the entry may have been extracted under; the first one
                        // that exists is renamed.
                        for (String cs : new String[]{"IBM437", "UTF-8", "ISO-8859-1"}) {
                            File wrong = Charset.isSupported(cs) ? new File(dir, new String(bytes, Charset.forName(cs))) : null;
                            if (wrong != null && wrong.exists()) {
                                wrong.renameTo(target);
                                break;
                            }
                        }
                    }
                    // The next segment is looked for inside the decoded name.
                    dir = target.getPath();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String decodeName(byte[] bytes) {
        try {
            // This decoder reports malformed input instead of replacing it, so bytes that are not
            // valid UTF-8 fall through to GBK.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GBK"));
        }
    }
}
