package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background threads of the middleware: one thread for engine work (calls run in order), a pool for
 * everything else, and a scheduler for periodic checks.
 */
public final class ThreadPoolExecutorUtils {
    private static final ExecutorService CORE = Executors.newSingleThreadExecutor();
    private static final ExecutorService OTHER = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(1);

    private ThreadPoolExecutorUtils() {
    }

    public static void executeOnCore(Runnable runnable) {
        CORE.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        OTHER.execute(runnable);
    }

    public static ScheduledFuture scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return SCHEDULED.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
