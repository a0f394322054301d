/*
 * Uses the shared FrameAllocator, reset at the start of each test, to check the size of the type-2
 * pool, the timed wait, reuse of a released Frame, and that types other than 1 and 2 are ignored.
 */
package com.lanvetix.decodertester.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvetix.decodertester.media.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameAllocatorTest {
    private final FrameAllocator allocator = FrameAllocator.getInstance();

    @Test
    public void reusesFramesUpToThePoolSizeThenGivesNullAfterItsWait() {
        allocator.reset();
        List<Frame> frames = new ArrayList<Frame>();
        // Starts at the count already in use and fills to 64, so pool 2 is expected to hold 64
        // frames.
        for (int i = allocator.getInUse(2); i < 64; ++i) {
            frames.add(allocator.acquire(2, 10));
            assertNotNull(frames.get(frames.size() - 1));
        }
        long start = System.currentTimeMillis();
        assertNull(allocator.acquire(2, 50));
        // A full pool waits about the 50 ms given, then returns null; 45 ms leaves room for timer
        // slack.
        assertTrue(System.currentTimeMillis() - start >= 45);

        Frame last = frames.remove(frames.size() - 1);
        allocator.release(2, last);
        // The Frame just released is the next one handed out.
        assertSame(last, allocator.acquire(2, 10));
        frames.add(last);
        for (Frame frame : frames) {
            allocator.release(2, frame);
        }
        assertEquals(0, allocator.getInUse(2));
    }

    @Test
    public void ignoresOtherTypes() {
        allocator.reset();
        int audio = allocator.getInUse(1);
        int video = allocator.getInUse(2);
        // Type 3 gets no Frame, and releasing one leaves the counts of types 1 and 2 unchanged.
        assertNull(allocator.acquire(3, 10));
        allocator.release(3, Frame.create(0));
        assertEquals(audio, allocator.getInUse(1));
        assertEquals(video, allocator.getInUse(2));
    }
}
