/*
 * Drives the whole app on Robolectric with pass-through decoders: each test presses Check, plays
 * the clip fully or partly, returns to the main screen and reads figures from the HTML report. The
 * clip's frame counts cap the totals, so a report that mixes two runs, or that keeps playing after
 * Back, shows too many frames.
 */
package com.lanvetix.decodertester.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvetix.decodertester.Host;
import com.lanvetix.decodertester.stats.StatsCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    /**
     * The clip's frames and its codec-config frame.
     */
    private static final int kAudioFrames = 132;
    private static final int kVideoFrames = 76;

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.registerDecoders();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void checkPlaysTheClipAndEachCheckReportsItsOwnRun() throws Exception {
        // Two runs on one main screen; the second report staying within the caps shows that
        // startReport dropped the first run's frames.
        for (int run = 0; run < 2; ++run) {
            ActivityController<AcsPlayerActivity> player = Host.check(main);
            Host.runUntilFinished(player, 30000);
            assertTrue("the player screen closes at the clip's end", player.get().isFinishing());

            String report = Host.back(main, player);
            for (String track : new String[]{"Audio", "Video"}) {
                assertTrue(report, Host.figure(report, track, "frames presented") > 0);
                // Host.figure rounds, so an average under 0.5 ms reads as 0 and fails.
                assertTrue(report, Host.figure(report, track, "average decode time") > 0);
            }
            assertTrue(report, report.contains("codec: AAC") && report.contains("codec: H264"));
            assertTrue(report, report.contains("output format: PCM") && report.contains("output format: TEXTURE"));
            // A second run's report is that run's alone.
            assertTrue(report, Host.total(report, "Audio") <= kAudioFrames);
            assertTrue(report, Host.total(report, "Video") <= kVideoFrames);
        }
    }

    @Test
    public void backStopsPlaybackAndReportsThePartPlayed() throws Exception {
        ActivityController<AcsPlayerActivity> player = Host.check(main);
        // Waits until the video view shows, then plays half a second more so some video is
        // presented before Back.
        Host.awaitReady(player, 10000);
        Host.idle(500);
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());

        String report = Host.back(main, player);
        assertTrue(report, Host.figure(report, "Video", "frames presented") > 0);
        // Strictly fewer than the whole clip: playback must stop on Back rather than run to the
        // end.
        assertTrue(report, Host.total(report, "Video") < kVideoFrames);
        assertTrue(report, Host.total(report, "Audio") < kAudioFrames);
    }

    @Test
    public void backBeforeTheVideoShowsStopsPlaybackToo() throws Exception {
        ActivityController<AcsPlayerActivity> player = Host.check(main);
        // The start runs at 100 ms; the ready callback is not handled yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        player.get().onBackPressed();
        Host.back(main, player);
        // Gives any playback still running 3.5 s to add frames before the report is read.
        Host.idle(3500);

        // Read straight from the collector, after the extra wait, rather than from tv_info's text.
        String report = StatsCollector.getInstance().getReport();
        assertTrue(report, Host.total(report, "Video") < kVideoFrames);
    }

    @Test
    public void pauseDropsFramesUntilResume() throws Exception {
        ActivityController<AcsPlayerActivity> player = Host.check(main);
        Host.awaitReady(player, 10000);
        Host.idle(300);
        player.pause();
        // The test expects frames due during the 600 ms pause to count as dropped before
        // presenting, with more frames presented than dropped over the whole run.
        Host.idle(600);
        player.resume();
        Host.runUntilFinished(player, 30000);

        String report = Host.back(main, player);
        for (String track : new String[]{"Audio", "Video"}) {
            long dropped = Host.figure(report, track, "frames dropped before presenting");
            assertTrue(report, dropped > 0);
            assertTrue(report, Host.figure(report, track, "frames presented") > dropped);
        }
    }
}
