package com.lanvetix.decodertester.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A control thread: every callback runs on it, in the order it was requested.
 */
public final class MessageLoop {

    public interface LoopCallback {
        void onStart();

        void onStop();

        void onPause();

        void onResume();

        void onMessage(Message msg);
    }

    private final HandlerThread thread;
    private LoopCallback callback = null;
    private Handler handler = null;

    public MessageLoop(String name) {
        thread = new HandlerThread(name) {
            @Override
            protected void onLooperPrepared() {
                // This runs on the new thread before any message, so onStart comes before every
                // other callback. setCallback must come before start.
                callback.onStart();
            }

            @Override
            public void run() {
                // super.run returns once the looper quits, so onStop is the last callback on the
                // thread.
                super.run();
                callback.onStop();
            }
        };
    }

    public void setCallback(LoopCallback cb) {
        callback = cb;
    }

    /**
     * The owner sets its mode before it plays; the loop runs every mode alike.
     */
    public void setMode(int mode) {
    }

    public void start() {
        thread.start();
        // getLooper blocks until the thread has prepared its looper, so handler exists when start
        // returns. Posting before start throws NullPointerException.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                callback.onMessage(msg);
            }
        };
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPause();
            }
        });
    }

    public void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResume();
            }
        });
    }

    /**
     * Requests already queued run first, then onStop; returns once the thread has ended.
     */
    public void quit() {
        // quitSafely lets messages already due run, and drops those timed for later.
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
