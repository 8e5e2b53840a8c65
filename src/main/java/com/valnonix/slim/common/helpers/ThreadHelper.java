package com.valnonix.slim.common.helpers;

import android.os.HandlerThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for the app's own threads.
 */
public final class ThreadHelper {

    private ThreadHelper() {
        throw new IllegalStateException("no instance allowed");
    }

    /**
     * Quits the thread's looper; messages still queued are dropped. It does not wait for the
     * thread to end, so it is safe to call from the thread itself.
     */
    public static void closeThread(HandlerThread thread) {
        if (thread != null) {
            thread.quit();
        }
    }

    /**
     * Names threads "prefix-suffix-n", n counting from 1 per factory, so they can be told apart
     * in thread dumps and logs.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public NamedThreadFactory(String prefix, String suffix) {
            this.namePrefix = prefix + "-" + suffix + "-";
        }

        /**
         * Daemon threads, so an idle executor does not keep the process from exiting.
         */
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
