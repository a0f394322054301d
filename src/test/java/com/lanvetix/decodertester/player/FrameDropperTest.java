/*
 * Checks shouldRender for audio (type 1) against a low and a high backlog level plus a time
 * interval, and for video (type 2) against a backlog and frame flag 2. A new dropper per test
 * means no interval is running at the start.
 */
package com.lanvetix.decodertester.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvetix.decodertester.media.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameDropperTest {
    private final FrameDropper dropper = new FrameDropper();
    private final Frame frame = Frame.create(0);

    @Test
    public void dropsAudioAboveTheHighLevelAlwaysAndAboveTheLowLevelOncePerInterval() {
        // 12 is at or below the low level. 65 is above the high level and drops every time, while
        // 64 does not.
        assertTrue(dropper.shouldRender(1, frame, 12));
        assertFalse(dropper.shouldRender(1, frame, 65));
        assertFalse(dropper.shouldRender(1, frame, 65));
        // The high-level drop restarted the interval.
        assertTrue(dropper.shouldRender(1, frame, 13));
        assertTrue(dropper.shouldRender(1, frame, 64));
    }

    @Test
    public void dropsAudioAboveTheLowLevelAgainOnceTheIntervalHasPassed() throws Exception {
        // The first backlog above the low level drops and starts the interval. Within it the same
        // backlog renders. After 650 ms it drops again.
        assertFalse(dropper.shouldRender(1, frame, 13));
        assertTrue(dropper.shouldRender(1, frame, 13));
        Thread.sleep(650);
        assertFalse(dropper.shouldRender(1, frame, 13));
    }

    @Test
    public void dropsVideoOfType2OrAboveItsBacklogLevel() {
        // A video backlog of 4 renders and 5 drops. With flags 2 the frame drops even at backlog
        // 0.
        assertTrue(dropper.shouldRender(2, frame, 4));
        assertFalse(dropper.shouldRender(2, frame, 5));
        frame.timing.flags = 2;
        assertFalse(dropper.shouldRender(2, frame, 0));
        assertTrue("other types always render", dropper.shouldRender(3, frame, 100));
    }
}
