/*
 * A process-wide singleton that queues tasks on the main looper; each post builds a new Handler on
 * that looper, so any thread may call it.
 */
package com.lanvetix.decodertester.device;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public final class MainDispatcher {
    private static final MainDispatcher instance = new MainDispatcher();

    private MainDispatcher() {
    }

    public static MainDispatcher getInstance() {
        return instance;
    }

    public void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
