/*
 * Runs submitted tasks on one process-wide cached thread pool, which starts threads as needed and
 * reuses idle ones.
 */
package com.valvatec.priavcyshield.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorManager {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void run(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
