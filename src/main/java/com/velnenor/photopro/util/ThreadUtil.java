/*
 * Creates single-thread executors, plain or scheduled, whose one worker thread takes the given
 * name. The factory wraps each task so that the thread sets its Android process priority before
 * running it.
 */
package com.velnenor.photopro.util;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Builds single-thread executors whose thread carries the given name and priority.
 */
public class ThreadUtil {

    public static ExecutorService buildExecutor(String name) {
        return buildExecutor(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    public static ExecutorService buildExecutor(String name, int processPriority) {
        return Executors.newSingleThreadExecutor(createThreadFactory(name, processPriority));
    }

    public static ScheduledExecutorService buildScheduledExecutor(String name) {
        return buildScheduledExecutor(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    public static ScheduledExecutorService buildScheduledExecutor(String name, int processPriority) {
        return Executors.newSingleThreadScheduledExecutor(createThreadFactory(name, processPriority));
    }

    /**
     * The priority is set from inside the new thread because the one-argument
     * Process.setThreadPriority acts on the calling thread; setting it in newThread would change
     * the creating thread instead.
     */
    private static ThreadFactory createThreadFactory(final String name, final int processPriority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The executor's worker loop runs inside r, so everything the executor
                        // runs on this thread keeps this priority.
                        Process.setThreadPriority(processPriority);
                        r.run();
                    }
                }, name);
            }
        };
    }
}
