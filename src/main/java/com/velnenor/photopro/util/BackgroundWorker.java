package com.velnenor.photopro.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with a Handler to post work to.
 */
public class BackgroundWorker {
    private final HandlerThread mThread;
    private final Handler mHandler;

    public BackgroundWorker(String name) {
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Work already posted still runs; returns when the thread has ended after it.
     */
    public void quit() throws InterruptedException {
        mThread.quitSafely();
        mThread.join();
    }
}
