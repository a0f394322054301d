package com.lanvetix.decodertester;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvetix.decodertester.activity.AcsPlayerActivity;
import com.lanvetix.decodertester.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's part in a run on Robolectric: its decoders, and Android's handling of the two
 * screens.
 */
public final class Host {

    private Host() {
    }

    /**
     * The decoders a device supplies for the clip: pass-through codecs.
     */
    public static void registerDecoders() {
        // Each decoder copies its input to its output unchanged, with 64 KiB input and output
        // buffers.
        ShadowMediaCodec.CodecConfig passThrough =
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        // Must run before any screen starts, so the player finds AAC and AVC decoders.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
    }

    /**
     * Presses Check and starts the player screen it asks for.
     */
    public static ActivityController<AcsPlayerActivity> check(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.btn_check).performClick();
        // peek leaves the intent on the stack. back takes it later with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        // Pause main, create the player, then stop main: the order Android uses when one screen
        // starts another.
        main.pause();
        ActivityController<AcsPlayerActivity> player = Robolectric.buildActivity(AcsPlayerActivity.class, intent).setup();
        main.stop();
        return player;
    }

    /**
     * Lets the main looper run until the player screen finishes or the time is up.
     */
    public static void runUntilFinished(ActivityController<AcsPlayerActivity> player, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!player.get().isFinishing() && System.currentTimeMillis() < end) {
            // Each step moves the looper's clock 10 ms and sleeps 10 ms of real time.
            idle(10);
        }
    }

    /**
     * Lets the main looper run until the player screen shows the video, or the time is up.
     */
    public static void awaitReady(ActivityController<AcsPlayerActivity> player, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (player.get().findViewById(R.id.surface_view).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            idle(10);
        }
    }

    public static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // A real sleep as well, because the decoder and render threads run on real time, not on
        // the looper's clock.
        Thread.sleep(ms);
    }

    /**
     * Closes the player screen, hands its result to the main screen and returns tv_info's text.
     */
    public static String back(ActivityController<MainActivity> main, ActivityController<AcsPlayerActivity> player) {
        // Player pauses, main restarts and takes its result, then player stops: the order of a
        // return to the previous screen.
        player.pause();
        main.restart();
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        main.resume();
        player.stop().destroy();
        return ((TextView) main.get().findViewById(R.id.tv_info)).getText().toString();
    }

    /**
     * A figure of the report's Audio or Video part, such as "frames presented".
     */
    public static long figure(String report, String track, String name) {
        // name is used as a regex. The search starts at the track's heading, so the first match is
        // that track's figure. A missing heading gives -1, and find throws.
        Matcher matcher = Pattern.compile(name + ": ([0-9.]+)").matcher(report);
        assertTrue(report, matcher.find(report.indexOf(track)));
        // Rounded, e.g. "12.5 ms" gives 13.
        return Math.round(Double.parseDouble(matcher.group(1)));
    }

    /**
     * The frames of a track in all four states.
     */
    public static long total(String report, String track) {
        return figure(report, track, "frames presented") + figure(report, track, "frames dropped before decoding")
                + figure(report, track, "frames not decoded") + figure(report, track, "frames dropped before presenting");
    }
}
