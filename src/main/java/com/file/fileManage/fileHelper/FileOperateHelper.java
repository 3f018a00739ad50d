/*
 * Performs file-manager operations on local files for FileInfo entries: rename, recursive delete,
 * copy (paste), move, and gzip compression or expansion of a single file. Each change operation
 * reports the paths it touched to the FileOperationListener given at construction. Copy and move
 * share copyFileContent for the byte copying. A move is a copy followed by deleting the source,
 * walking folders depth first so children are gone before their folder. The only shared mutable
 * state is notifyPaths, which is reset by each moveFiles call.
 */
package com.file.fileManage.fileHelper;

import android.util.Log;

import com.file.fileManage.callback.FileOperationListener;
import com.file.fileManage.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileOperateHelper {

    private final String LOG_TAG = "FileOperateHelper";
    /**
     * Reset at the start of each moveFiles call and handed to the listener once every move in that
     * call succeeds.
     */
    private List<String> notifyPaths = new ArrayList<>(0);

    /**
     * rename, Delete, CopyFile and moveFiles call this without a null check, so the constructor
     * must be given a non-null listener.
     */
    private FileOperationListener fileOperationListener;

    public FileOperateHelper(FileOperationListener fileOperationListener) {
        this.fileOperationListener = fileOperationListener;
    }

    public boolean rename(FileInfo file, String newName) {
        if (file == null || newName == null) {
            LogUtils.e(LOG_TAG, "Rename: null parameter");
            return false;
        }
        File oldFile = new File(file.getFilePath());
        String newPath = FileUtil.makePath(FileUtil.getPathFromFilepath(file
                .getFilePath()), newName);
        // Read before renaming because afterwards the old path no longer exists and isFile would
        // report false.
        boolean isFile = oldFile.isFile();
        try {
            File newFile = new File(newPath);
            boolean success = oldFile.renameTo(newFile);
            if (success) {
                List<String> notifPaths = new ArrayList<>();
                // The old path is reported only for files; for a folder only the new path is sent.
                if (isFile) {
                    notifPaths.add(file.getFilePath());
                }
                notifPaths.add(newPath);
                fileOperationListener.onFileChanged(notifPaths);

                // The FileInfo is updated only after success, so on failure the caller's entry
                // still describes what is on disk.
                file.setFilePath(newPath);
                file.setFileName(newName);
                file.setSelected(false);
            }
            return success;

        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Fail to rename file," + e.toString());
            return false;
        }
    }

    /**
     * Deletes each entry in turn, then sends one notification listing all their original paths;
     * the returned true does not depend on whether each deletion worked.
     */
    public boolean Delete(List<FileInfo> files) {
        List<String> paths = new ArrayList<>();
        for (FileInfo f : files) {
            DeleteFile(f);
            paths.add(f.getFilePath());
        }
        fileOperationListener.onFileChanged(paths);
        return true;
    }

    /**
     * Works depth first: children accepted by FileUtil.isNormalFile are deleted before their
     * folder, because File.delete removes a folder only when it is empty. A folder that keeps any
     * skipped child therefore stays on disk.
     */
    public void DeleteFile(FileInfo file) {
        if (file == null) {
            Log.e(LOG_TAG, "DeleteFile: null parameter");
            return;
        }
        File sFile = new File(file.getFilePath());
        if (sFile.isDirectory()) {
            File[] files = sFile.listFiles();
            // null when the folder cannot be listed; then only the folder itself is tried.
            if (files != null) {
                for (File f : files) {
                    if (FileUtil.isNormalFile(f.getAbsolutePath()))
                        DeleteFile(FileUtil.GetFileInfo(f, true));
                }
            }
        }
        sFile.delete();
    }

    /**
     * An empty list returns false without touching the disk; otherwise each entry is copied into
     * destDir and true is returned whatever the individual results.
     */
    public boolean paste(List<FileInfo> files, String destDir) {
        if (files.size() == 0)
            return false;
        Iterator<FileInfo> itor = files.iterator();
        while (itor.hasNext()) {
            FileInfo file = itor.next();
            CopyFile(file, destDir);
        }
        return true;
    }

    /**
     * Called recursively for folder contents, and each call notifies the listener on its own: a
     * file copy reports one path, a folder reports an empty list.
     */
    private void CopyFile(FileInfo file, String destDir) {
        if (file == null || destDir == null) {
            Log.e(LOG_TAG, "CopyFile: null parameter");
            return;
        }
        List<String> paths = new ArrayList<String>();
        String orginPath = file.getFilePath();
        File sFile = new File(orginPath);
        if (sFile.isDirectory()) {// handle copy a folder
            String destPath = FileUtil.makePath(destDir, file.getFileName());
            File tempFile = new File(destPath);
            int i = 1;
            // Example: with "a" and "a 1" already in destDir, i=1 hits "a 1", then i=2 gives the
            // free name "a 2". Only folders are renamed this way; a file keeps its own name in
            // destDir.
            while (tempFile.exists()) {// copy folder as "a", "a 1", "a 2", ...
                destPath = FileUtil.makePath(destDir, file.getFileName()
                        + " " + i);
                tempFile = new File(destPath);
                i++;
            }
            File[] files = sFile.listFiles();
            // Made after the listing, so a copy made inside the folder is not copied again.
            tempFile.mkdirs();
            // null when the folder cannot be listed; then it is copied empty.
            if (files != null) {
                for (File f : files) {
                    // Hidden entries and those FileUtil.isNormalFile rejects are left out of the
                    // copied folder.
                    if (!f.isHidden() && FileUtil.isNormalFile(f.getAbsolutePath())) {
                        CopyFile(FileUtil.GetFileInfo(f, false), destPath);
                    }
                }
            }
        } else {
            // copyFile yields "" when the copy fails, so the listener can receive an empty string
            // as a path.
            paths.add(copyFile(orginPath, destDir));

        }
        fileOperationListener.onFileChanged(paths);
        Log.v(LOG_TAG, "CopyFile >>> " + orginPath + "," + destDir);
    }

    /**
     * Stops at the first entry that cannot be moved and returns false without notifying; entries
     * moved before it stay moved. Destination paths of moved files are appended to the caller's
     * msgPaths.
     */
    public boolean moveFiles(List<FileInfo> files, String destDir, List<String> msgPaths) {
        notifyPaths.clear();
        Iterator<FileInfo> itor = files.iterator();
        while (itor.hasNext()) {
            FileInfo file = itor.next();
            if (!moveFile(file, destDir, msgPaths))
                return false;
        }
        fileOperationListener.onFileChanged(notifyPaths);
        return true;
    }

    private boolean moveFile(FileInfo file, String destDir, List<String> msgPaths) {
        if (file == null || destDir == null) {
            return false;
        }

        String orginPath = file.getFilePath();
        // A folder can't be moved into itself or into one of its subfolders.
        if ((destDir + "/").startsWith(orginPath + "/")) {
            return false;
        }
        return moveInto(orginPath, destDir, msgPaths);
    }

    /**
     * Moves by copying then deleting rather than renaming. Folders are recreated under destPath
     * and their contents moved one by one, hidden entries included. A failure part way returns
     * false, leaving already moved children at the destination and the rest at the source.
     */
    private boolean moveInto(String srcPath, String destPath, List<String> msgPaths) {
        boolean result = false;

        File srcFile = new File(srcPath);//要复制的对象路径
        if (srcFile.isDirectory()) {  // 如果是文件夹
            String tempDestPath = FileUtil.makePath(destPath, srcFile.getName());//生成文件夹路径
            File destFile = new File(tempDestPath);//复制到新路径
            destFile.mkdirs();  //创建文件夹
            //复制目录下面的文件
            File[] files = srcFile.listFiles();
            if (files != null) {
                if (files.length <= 0) {
                    result = true;
                } else {
                    for (int i = 0; i < files.length; i++) {
                        result = moveInto(files[i].getPath(), destFile.getPath(), msgPaths);
                        if (!result)
                            return false;
                    }
                }
            } else {
                // A folder that cannot be listed is not moved.
                return false;
            }

        } else {// if file
            String tempDestPath = FileUtil.makePath(destPath, srcFile.getName());//生成目标文件路径
            result = copyFileContent(srcPath, tempDestPath);//复制文件到文件夹
            if (!result) {
                return false;
            } else {
                msgPaths.add(tempDestPath);
            }
        }
        // For a folder this runs only after every child was moved and deleted; the result of
        // delete is not checked before returning true.
        srcFile.delete();//删除原文件
        return true;
    }

    /**
     * Copies in 1 KB chunks and returns true only once the whole input was written; any open, read
     * or write error returns false. Both streams are closed in finally, and errors while closing
     * are ignored.
     */
    private boolean copyFileContent(String inFile, String outFile) {

        FileInputStream fis = null;
        FileOutputStream fos = null;

        // A file copied onto itself would be emptied by opening the output.
        if (new File(inFile).equals(new File(outFile))) {
            return false;
        }
        try {
            fis = new FileInputStream(inFile);

            // Opening the output creates the file or truncates an existing one, so a file already
            // at outFile is overwritten.
            fos = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];

            int lenght = 0;

            while ((lenght = fis.read(buffer)) != -1) {

                fos.write(buffer, 0, lenght);

            }
            fos.flush();// 刷新缓冲区
            return true;

        } catch (FileNotFoundException e) {

            return false;

        } catch (IOException e) {

            return false;

        } finally {

            if (fis != null) {

                try {
                    fis.close();
                } catch (IOException e) {

                }

            }

            if (fos != null) {

                try {
                    fos.close();

                } catch (IOException e) {

                }

            }

        }

    }

    /**
     * Copies into destDir under the source's own file name and returns that destination path, or
     * "" when the copy fails.
     */
    private String copyFile(String sPath, String destDir) {
        String destPath = FileUtil.makePath(destDir, new File(sPath).getName());
        return copyFileContent(sPath, destPath) ? destPath : "";
    }

    /**
     * 压缩文件
     *
     * @param srcFile  待压缩的文件
     * @param destfile 压缩后的文件
     * @throws IOException
     */
    public void zip(File srcFile, File destfile) throws IOException {
        GZIPOutputStream gzipOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            // Produces one gzip stream of a single file's bytes, not a multi-entry archive. The
            // output is opened first, so destfile is created or emptied even if srcFile cannot be
            // opened.
            gzipOutputStream = new GZIPOutputStream(new FileOutputStream(destfile));
            fileInputStream = new FileInputStream(srcFile);

            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = fileInputStream.read(buffer)) != -1) {
                gzipOutputStream.write(buffer, 0, len);
            }

        } finally {

            // Closing the GZIPOutputStream finishes the compressed data and writes the gzip
            // trailer, so destfile is complete only after this close.
            if (gzipOutputStream != null)
                gzipOutputStream.close();
            if (fileInputStream != null)
                fileInputStream.close();
        }
    }

    /**
     * 解压缩文件
     *
     * @param srcFile  待解压缩的文件
     * @param destFile 解压缩后的文件
     * @throws IOException
     */
    public void unZip(File srcFile, File destFile) throws Throwable {
        GZIPInputStream gzipInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // The GZIPInputStream constructor reads the gzip header, so a source that is not gzip
            // data fails here with an IOException before destFile is created.
            gzipInputStream = new GZIPInputStream(new FileInputStream(srcFile));
            fileOutputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = gzipInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }

        } finally {
            if (gzipInputStream != null)
                gzipInputStream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }

    }

}
