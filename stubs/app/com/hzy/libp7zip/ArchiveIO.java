/* Part of the stand-in for the native p7zip library (see P7ZipApi): the archive work, handed to
 * zip4j (zip, ZipCrypto password), commons-compress + xz (7z, LZMA2, AES password) and junrar
 * (RAR4 read, password, .partN.rar volumes). 7-Zip style volumes are raw parts <archive>.001, .002 … */
package com.hzy.libp7zip;

import com.github.junrar.Archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.tukaani.xz.LZMA2Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ArchiveIO {

    interface Content {
        void writeTo(OutputStream out) throws Exception;
    }

    interface Sink {
        void entry(String name, boolean dir, long mtime, Content content) throws Exception;
    }

    /** 7z a: each input under its own last path component, folders with their whole subtree. */
    static int add(File archive, String type, List<String> inputs, String password, int level, long volumeSize) throws Exception {
        if (type == null) {
            type = archive.getName().toLowerCase(Locale.US).endsWith(".zip") ? "zip" : "7z";
        }
        if (type.equals("rar")) {
            return P7ZipApi.FATAL; // 7-Zip cannot create rar archives
        }
        Map<String, File> items = new LinkedHashMap<>();
        List<File> roots = new ArrayList<>();
        boolean missing = false;
        for (String input : inputs) {
            File file = new File(input);
            if (!file.exists()) {
                missing = true;
                continue;
            }
            roots.add(file);
            collect(file, file.getName(), items);
        }
        if (roots.isEmpty()) {
            return missing ? P7ZipApi.WARNING : P7ZipApi.FATAL;
        }
        String pwd = password == null || password.isEmpty() ? null : password;
        // 7-Zip writes volumes directly, but here the archive is first built whole in
        // <archive>.tmp and then cut into .001, .002 … parts. That .tmp file is deleted
        // beforehand, so no older file there is taken in as an update, and it is removed again
        // however the run ends.
        File target = volumeSize > 0 ? new File(archive.getPath() + ".tmp") : archive;
        if (volumeSize > 0) {
            target.delete();
        }
        try {
            if (type.equals("zip")) {
                try (ZipFile zip = new ZipFile(target, pwd == null ? null : pwd.toCharArray())) {
                    for (File root : roots) {
                        ZipParameters params = new ZipParameters();
                        if (level == 0) {
                            params.setCompressionMethod(CompressionMethod.STORE);
                        } else if (level > 0) {
                            params.setCompressionLevel(CompressionLevel.values()[level]);
                        }
                        if (pwd != null) {
                            params.setEncryptFiles(true);
                            params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                        }
                        if (root.isDirectory()) {
                            zip.addFolder(root, params);
                        } else {
                            zip.addFile(root, params);
                        }
                    }
                }
            } else if (!write7z(target, pwd, level, null, items)) {
                return P7ZipApi.FATAL;
            }
            if (volumeSize > 0) {
                split(target, archive.getPath(), volumeSize);
            }
        } finally {
            if (volumeSize > 0) {
                target.delete();
            }
        }
        return missing ? P7ZipApi.WARNING : P7ZipApi.OK;
    }

    private static void collect(File file, String name, Map<String, File> items) {
        items.put(name, file);
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                collect(child, name + "/" + child.getName(), items);
            }
        }
    }

    /**
     * Writes dest anew: the entries already in it (an update, as 7z a does; skipped are those
     * replaced by items and those the selector drops), then the items. False if an old entry could
     * not be read, and dest is then left as it was.
     */
    static boolean write7z(File dest, String pwd, int level, Selector drop, Map<String, File> items) throws Exception {
        File tmp = new File(dest.getPath() + ".tmp");
        int errors = 0;
        try (SevenZOutputFile out = pwd == null ? new SevenZOutputFile(tmp) : new SevenZOutputFile(tmp, pwd.toCharArray())) {
            if (level >= 0) {
                out.setContentMethods(Collections.singletonList(level == 0 ? new SevenZMethodConfiguration(SevenZMethod.COPY)
                        : new SevenZMethodConfiguration(SevenZMethod.LZMA2, new LZMA2Options(level))));
            }
            if (dest.exists()) {
                errors = read(dest, "7z", pwd, (name, dir, mtime, content) -> {
                    if (!items.containsKey(name) && (drop == null || !drop.matches(name))) {
                        put7z(out, name, dir, mtime, content);
                    }
                });
            }
            for (Map.Entry<String, File> item : items.entrySet()) {
                File file = item.getValue();
                put7z(out, item.getKey(), file.isDirectory(), file.lastModified(), os -> {
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, os);
                    }
                });
            }
        } catch (Exception e) {
            tmp.delete();
            throw e;
        }
        if (errors > 0 || (dest.exists() && !dest.delete()) || !tmp.renameTo(dest)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    private static void put7z(SevenZOutputFile out, String name, boolean dir, long mtime, Content content) throws Exception {
        SevenZArchiveEntry entry = new SevenZArchiveEntry();
        entry.setName(name);
        entry.setDirectory(dir);
        if (mtime > 0) {
            entry.setLastModifiedDate(new Date(mtime));
        }
        out.putArchiveEntry(entry);
        if (!dir) {
            content.writeTo(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }
            });
        }
        out.closeArchiveEntry();
    }

    private static void split(File whole, String base, long size) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long length = whole.length();
        try (InputStream in = new FileInputStream(whole)) {
            for (int part = 1; part == 1 || (part - 1) * size < length; part++) {
                try (OutputStream out = new FileOutputStream(String.format(Locale.US, "%s.%03d", base, part))) {
                    for (long left = Math.min(size, length - (part - 1) * size); left > 0; ) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) {
                            throw new IOException("archive shorter than expected");
                        }
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            }
        }
    }

    /** x, t and d on an archive, a .zNN part of a zip set or the .001 part of a volume set. */
    static int open(String cmd, File archive, String type, String password, Selector selector, File outDir, boolean overwrite) throws Exception {
        String name = archive.getName();
        String lower = name.toLowerCase(Locale.US);
        if (lower.matches(".*\\.z\\d\\d")) {
            name = name.substring(0, name.length() - 4) + ".zip";
            archive = new File(archive.getParentFile(), name);
        }
        if (!archive.isFile()) {
            return P7ZipApi.FATAL;
        }
        File joined = null;
        if (lower.endsWith(".001")) {
            if (cmd.equals("d")) {
                return P7ZipApi.FATAL; // 7-Zip does not update volume sets
            }
            joined = join(archive);
            name = name.substring(0, name.length() - 4);
        }
        try {
            File file = joined != null ? joined : archive;
            String format = detect(file, name);
            if (format == null || (type != null && !type.equals(format))) {
                return P7ZipApi.FATAL;
            }
            String pwd = password == null || password.isEmpty() ? null : password;
            if (cmd.equals("d")) {
                return delete(file, format, selector);
            }
            File out = outDir.getAbsoluteFile();
            String outRoot = out.getCanonicalPath() + File.separator;
            boolean extract = cmd.equals("x");
            int errors = read(file, format, pwd, (entryName, dir, mtime, content) -> {
                String path = Selector.clean(entryName);
                if (path.isEmpty() || !selector.matches(path)) {
                    return;
                }
                if (!extract) {
                    content.writeTo(new OutputStream() {
                        @Override
                        public void write(int b) {
                        }

                        @Override
                        public void write(byte[] b, int off, int len) {
                        }
                    });
                    return;
                }
                File target = new File(out, path);
                if (!target.getCanonicalPath().startsWith(outRoot)) {
                    throw new IOException("entry outside the output folder: " + entryName);
                }
                if (dir) {
                    target.mkdirs();
                    return;
                }
                if (target.exists() && !overwrite) {
                    throw new IOException("would ask to overwrite " + target); // 7-Zip asks on stdin
                }
                target.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(target)) {
                    content.writeTo(os);
                } catch (Exception e) {
                    target.delete();
                    throw e;
                }
                if (mtime > 0) {
                    target.setLastModified(mtime);
                }
            });
            return errors > 0 ? P7ZipApi.FATAL : P7ZipApi.OK;
        } finally {
            if (joined != null) {
                joined.delete();
            }
        }
    }

    private static int delete(File file, String format, Selector selector) throws Exception {
        if (format.equals("rar")) {
            return P7ZipApi.FATAL; // 7-Zip cannot update rar archives
        }
        if (format.equals("7z")) {
            // The -p password is not handed on here. A 7z archive is therefore read and written
            // again without one, so its encrypted entries count as read errors, which leave the
            // file unchanged and give code 2; 7-Zip uses the given password for d.
            return write7z(file, null, -1, selector, Collections.emptyMap()) ? P7ZipApi.OK : P7ZipApi.FATAL;
        }
        try (ZipFile zip = new ZipFile(file)) {
            List<String> names = new ArrayList<>();
            for (FileHeader header : zip.getFileHeaders()) {
                if (selector.matches(Selector.clean(header.getFileName()))) {
                    names.add(header.getFileName());
                }
            }
            if (!names.isEmpty()) {
                zip.removeFiles(names);
            }
        }
        return P7ZipApi.OK;
    }

    /** Parts .001, .002 … joined into one temporary file. */
    private static File join(File first) throws IOException {
        String base = first.getPath().substring(0, first.getPath().length() - 4);
        // 7-Zip reads volumes where they lie, but here the whole set is first copied into one file
        // in the temporary folder, which needs that much free space. The copy stops at the first
        // part number with no file.
        File joined = File.createTempFile("p7zip", ".tmp");
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = new FileOutputStream(joined)) {
            for (int part = 1; ; part++) {
                File file = new File(String.format(Locale.US, "%s.%03d", base, part));
                if (!file.isFile()) {
                    break;
                }
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            joined.delete();
            throw e;
        }
        return joined;
    }

    /** By signature; a zip set's last part (.zip) starts with data, so its name decides. */
    private static String detect(File file, String name) throws IOException {
        // Only the first bytes are checked, so an archive behind a leading stub, such as a
        // self-extracting file that 7-Zip still opens, gives null and code 2. The one exception is
        // a name ending in .zip.
        byte[] head = new byte[6];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = in.read(head);
        }
        if (n >= 2 && head[0] == 'P' && head[1] == 'K') {
            return "zip";
        }
        if (n == 6 && head[0] == '7' && head[1] == 'z' && (head[2] & 0xff) == 0xBC && (head[3] & 0xff) == 0xAF
                && head[4] == 0x27 && head[5] == 0x1C) {
            return "7z";
        }
        if (n >= 4 && head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') {
            return "rar";
        }
        return name.toLowerCase(Locale.US).endsWith(".zip") ? "zip" : null;
    }

    /**
     * Hands every entry to the sink. An archive that cannot be opened throws; an entry that fails
     * (wrong password, bad data, CRC) is counted and the next one is tried, as 7-Zip goes on.
     */
    static int read(File file, String format, String pwd, Sink sink) throws Exception {
        int errors = 0;
        if (format.equals("zip")) {
            try (ZipFile zip = new ZipFile(file, pwd == null ? null : pwd.toCharArray())) {
                for (FileHeader header : zip.getFileHeaders()) {
                    try {
                        sink.entry(header.getFileName(), header.isDirectory(),
                                Zip4jUtil.dosToExtendedEpochTme(header.getLastModifiedTime()), os -> {
                                    try (InputStream in = zip.getInputStream(header)) {
                                        copy(in, os);
                                    }
                                });
                    } catch (Exception e) {
                        errors++;
                    }
                }
            }
        } else if (format.equals("7z")) {
            try (SevenZFile sevenZ = SevenZFile.builder().setFile(file).setPassword(pwd == null ? null : pwd.toCharArray()).get()) {
                for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                    try {
                        sink.entry(entry.getName(), entry.isDirectory(),
                                entry.getHasLastModifiedDate() ? entry.getLastModifiedDate().getTime() : 0, os -> {
                                    try (InputStream in = sevenZ.getInputStream(entry)) {
                                        copy(in, os);
                                    }
                                });
                    } catch (Exception e) {
                        errors++;
                    }
                }
            }
        } else {
            try (Archive rar = new Archive(file, pwd)) {
                for (com.github.junrar.rarfile.FileHeader header : rar.getFileHeaders()) {
                    try {
                        sink.entry(header.getFileName(), header.isDirectory(),
                                header.getMTime() == null ? 0 : header.getMTime().getTime(), os -> rar.extractFile(header, os));
                    } catch (Exception e) {
                        errors++;
                    }
                }
            }
        }
        return errors;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
