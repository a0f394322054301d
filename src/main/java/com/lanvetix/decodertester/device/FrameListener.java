package com.lanvetix.decodertester.device;

import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A render thread. Its listener starts on it, then each pass hands over the queued messages and
 * runs one pass of the listener's loop, until release ends it.
 */
public final class FrameListener implements Runnable {

    public interface FilterListener {
        /** First, on the thread. */
        void onStart();

        /** Last, on the thread. */
        void onFlush();

        /** One pass of the loop; it waits for work itself. */
        void drainQueue();

        /** A message posted to the thread. */
        void handleMessage(Message msg);
    }

    private final Thread thread;
    private final ConcurrentLinkedQueue<Message> messages = new ConcurrentLinkedQueue<Message>();
    /**
     * volatile, so the write in release is seen by the loop on the thread.
     */
    private volatile boolean running = true;
    private FilterListener listener = null;

    public FrameListener(String name) {
        this(name, Thread.NORM_PRIORITY);
    }

    public FrameListener(String name, int priority) {
        thread = new Thread(this, name);
        thread.setPriority(priority);
    }

    /**
     * The listener is set before the thread starts, so run sees it. A second call throws
     * IllegalThreadStateException.
     */
    public void setListener(FilterListener l) {
        listener = l;
        thread.start();
    }

    public void postMessage(Message msg) {
        messages.add(msg);
    }

    /**
     * Ends the loop and waits until the listener's onFlush has run.
     */
    public void release() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        listener.onStart();
        // running is read only between passes, so drainQueue must return for release to take
        // effect. Messages posted after the last pass are not handled, but onFlush still runs.
        while (running) {
            Message msg;
            while ((msg = messages.poll()) != null) {
                listener.handleMessage(msg);
            }
            listener.drainQueue();
        }
        listener.onFlush();
    }
}
