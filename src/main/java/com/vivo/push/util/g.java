/*
 * Holds one single-thread executor, created when the class loads, so its tasks run one at a time
 * in submission order.
 */
package com.vivo.push.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push SDK's shared background executor.
 */
public final class g {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private g() {
    }

    public static ExecutorService a() {
        return EXECUTOR;
    }
}
