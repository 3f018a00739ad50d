/*
 * Entry point for compressing and extracting: each call builds a fresh ZipArchiver on the calling
 * thread, then queues the job on one shared worker thread, so jobs run one at a time in submission
 * order. A static check tells whether a zip is encrypted before extracting.
 */
package com.file.fileManage.archiver;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 压缩/解压入口。ZipArchiver 在调用线程（界面线程）创建，它的 Handler 把回调送回这个线程；
 * 7z 命令在一个后台线程里依次执行。
 */
public class ArchiverManager {
    private static ArchiverManager sInstance;
    /**
     * With a single worker, a second job waits until the first finishes; the executor is never
     * shut down and lives as long as the singleton.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized ArchiverManager getInstance() {
        if (sInstance == null) {
            sInstance = new ArchiverManager();
        }
        return sInstance;
    }

    /**
     * type 为 zip、7z 或 rar；volumeSize 为 0 时不分卷，否则按 volumeSize + volumeUnit（b/k/m/g）分卷
     */
    public void doArchiver(final String[] srcPaths, final String destPath, final String password, final String type,
                           final int volumeSize, final String volumeUnit, final IArchiverListener listener) {
        final ZipArchiver archiver = new ZipArchiver();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                archiver.doArchiver(srcPaths, destPath, password, type, volumeSize, volumeUnit, listener);
            }
        });
    }

    public void doUnArchiver(final String srcPath, final String destDir, final String password, final IArchiverListener listener) {
        final ZipArchiver archiver = new ZipArchiver();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                archiver.doUnArchiver(srcPath, destDir, password, listener);
            }
        });
    }

    /**
     * zip 是否加密；其他格式返回 false（解压失败时再询问密码）
     */
    public static boolean checkIsPassword(String path) throws ZipException {
        // The extension test ignores case, so "A.ZIP" is opened too; null or any other name
        // returns false without reading the file.
        if (path == null || !path.toLowerCase(Locale.US).endsWith(".zip")) {
            return false;
        }
        return new ZipFile(path).isEncrypted();
    }
}
