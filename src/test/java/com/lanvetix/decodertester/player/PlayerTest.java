/*
 * Plays the asset clip end to end with the decoders Host registers and a fresh stats report. One
 * test plays until event 6 on a SurfaceView and on a TextureView, then checks the report and that
 * both frame pools are empty. Another sends requests from states that do not allow them and reads
 * the refusals from the AcsPlayer log. The listener records only each event's number.
 */
package com.lanvetix.decodertester.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;


import com.lanvetix.decodertester.Host;
import com.lanvetix.decodertester.stats.StatsCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> events = new CopyOnWriteArrayList<Integer>();
    private final Player player = new Player();

    @Before
    public void setUp() {
        // Decoders are registered and the report started before any playback, so the report counts
        // this test's frames.
        Host.registerDecoders();
        StatsCollector.getInstance().startReport(context);
        player.setListener((what, arg1, msg) -> events.add(what));
    }

    @Test
    public void playsTheClipOnASurfaceView() throws Exception {
        assertPlaysTheClip(new SurfaceView(context));
    }

    @Test
    public void playsTheClipOnATextureView() throws Exception {
        assertPlaysTheClip(new TextureView(context));
    }

    private void assertPlaysTheClip(View view) throws Exception {
        // attach is expected to return the view it was given.
        assertEquals(view, player.attach(context, view));
        player.play("assets", 0, 0, "audio.aac", "video.h264", 0);
        awaitEvent(6);
        // stop and detach come before the checks, so the pool counts are read after teardown.
        player.stop();
        player.detach();

        String report = StatsCollector.getInstance().getReport();
        // Host.figure reads the number after a label inside a track's section of the report.
        assertTrue(report, Host.figure(report, "Audio", "frames presented") > 0);
        assertTrue(report, Host.figure(report, "Video", "frames presented") > 0);
        assertEquals("every frame is back in the pool", 0, FrameAllocator.getInstance().getInUse(1));
        assertEquals("every frame is back in the pool", 0, FrameAllocator.getInstance().getInUse(2));
    }

    @Test
    public void acceptsEachRequestOnlyFromTheStatesThatAllowIt() throws Exception {
        player.attach(context, new SurfaceView(context));
        // Cleared after attach so that only the messages from the requests below are collected.
        ShadowLog.clear();
        // Before play, stop, pause and resume are each refused in Ready.
        player.stop();
        player.pause();
        player.resume();
        player.play("assets", 0, 0, "audio.aac", "video.h264", 0);
        // Waits for event 12 so that the next play arrives in Playing and is refused. Resume is
        // refused there too. The first pause is taken and the second refused in Paused. Resume and
        // stop are then taken, and the second stop is refused in Stopped.
        awaitEvent(12);
        player.play("assets", 0, 0, "audio.aac", "video.h264", 0);
        player.resume();
        player.pause();
        player.pause();
        player.resume();
        player.stop();
        player.stop();
        player.detach();

        List<String> refused = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AcsPlayer")) {
            if (item.msg.contains("already")) {
                // Keeps the text from "already" on, so any prefix on the message does not matter.
                refused.add(item.msg.substring(item.msg.indexOf("already")));
            }
        }
        assertEquals(List.of(
                "already stopped? mCurrentState = Ready",
                "already paused? mCurrentState = Ready",
                "already resumed? mCurrentState = Ready",
                "already playing? mCurrentState = Playing",
                "already resumed? mCurrentState = Playing",
                "already paused? mCurrentState = Paused",
                "already stopped? mCurrentState = Stopped"), refused);
        // A single 12 shows that the refused play started nothing.
        assertEquals("one start of playing", 1, events.stream().filter(e -> e == 12).count());
    }

    /**
     * Polls for up to 30 s, calling Host.idle(10) each round, then fails if the event never came.
     */
    private void awaitEvent(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!events.contains(what) && System.currentTimeMillis() < end) {
            Host.idle(10);
        }
        assertTrue("event " + what, events.contains(what));
    }
}
