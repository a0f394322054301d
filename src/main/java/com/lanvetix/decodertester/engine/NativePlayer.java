/*
 * Keeps one Player at a time behind a singleton and passes its events on to every registered
 * PlayerCallback. prepare registers the caller, builds a new Player and attaches it to the view.
 * start resets the stats report and plays the bundled clip. release stops and drops both the
 * Player and all listeners, so the next screen must prepare again.
 */
package com.lanvetix.decodertester.engine;

import android.content.Context;
import android.view.SurfaceView;

import com.lanvetix.decodertester.player.Player;
import com.lanvetix.decodertester.stats.StatsCollector;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shared playback engine the player screen drives. Each prepare makes a new Player, so every
 * run starts afresh.
 */
public final class NativePlayer {

    public interface PlayerCallback {
        void onPlayerReady();

        void onPlayerState(int state);

        void onPlayerError(int cmd, String error);

        void onPlayerWarning(int warn, String warning);

        void onPlayerMessage(String message);

        void onPlayerStatus(String desc);
    }

    /**
     * Player events: the clip's end, and the start of playing.
     */
    private static final int kEventStop = 6;
    private static final int kEventStart = 12;

    private static final NativePlayer instance = new NativePlayer();

    private final CopyOnWriteArrayList<PlayerCallback> listeners = new CopyOnWriteArrayList<PlayerCallback>();
    private Player player = null;

    /**
     * Runs on whatever thread Player reports from; the list is copy-on-write, so a release that
     * clears it during the loop leaves this pass on its old snapshot.
     */
    private final Player.Callback playerCallback = new Player.Callback() {
        @Override
        public void onEvent(int what, int arg1, String msg) {
            // Every event's text goes to every listener first; only the start and end events add a
            // second call, and the end arrives as onPlayerError with the event number as cmd.
            for (PlayerCallback callback : listeners) {
                callback.onPlayerMessage(msg);
                if (what == kEventStart) {
                    callback.onPlayerReady();
                } else if (what == kEventStop) {
                    callback.onPlayerError(what, msg);
                }
            }
        }
    };

    private NativePlayer() {
    }

    public static NativePlayer getInstance() {
        return instance;
    }

    public void addListener(PlayerCallback callback) {
        // addIfAbsent stops a callback passed to prepare again from being notified twice.
        listeners.addIfAbsent(callback);
    }

    public void prepare(Context context, SurfaceView surfaceView, PlayerCallback callback) {
        addListener(callback);
        player = new Player();
        player.setListener(playerCallback);
        player.attach(context, surfaceView);
    }

    /**
     * Starts a new report and plays the built-in clip.
     */
    public void start(Context context) {
        // Precondition: prepare has run, or player is still null here.
        StatsCollector.getInstance().startReport(context);
        player.play("assets", 0, 0, "audio.aac", "video.h264", 0);
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Stops and detaches the Player; the listeners of this run are dropped.
     */
    public void release() {
        if (player != null) {
            player.stop();
            player.detach();
            player = null;
        }
        listeners.clear();
    }
}
