package com.file.fileManage.net.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for the blocking server calls. The pool grows as needed, so a long polling
 * loop does not hold up other calls.
 */
public class AppExecutors {
    private static final ExecutorService networkIO = Executors.newCachedThreadPool();

    public static void runNetworkIO(Runnable runnable) {
        // Idle threads are reclaimed by the cached pool, so the pool needs no shutdown.
        networkIO.execute(runnable);
    }
}
