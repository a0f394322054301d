/*
 * Runs the media decoder on the application context with a listener that records event actions,
 * state changes, each track's info codec, and each frame's flags and pts. The tests then wait for
 * the end. One test checks a full run; the other stops the decoder early. The lists are
 * copy-on-write because the listener is called off the test thread.
 */
package com.lanvetix.decodertester.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaDecoderTest {
    private final List<Integer> actions = new CopyOnWriteArrayList<Integer>();
    /**
     * One entry per onStateChanged call, holding its status.
     */
    private final List<Integer> ended = new CopyOnWriteArrayList<Integer>();
    /**
     * Per track: "info", then "flags@pts" for each frame.
     */
    private final List<List<String>> tracks = List.of(new CopyOnWriteArrayList<String>(),
            new CopyOnWriteArrayList<String>(), new CopyOnWriteArrayList<String>());
    /**
     * Indexed by track id 0 to 2, like tracks.
     */
    private final List<List<Long>> pts = List.of(new CopyOnWriteArrayList<Long>(),
            new CopyOnWriteArrayList<Long>(), new CopyOnWriteArrayList<Long>());

    private final MediaDecoder.DecoderListener listener = new MediaDecoder.DecoderListener() {
        @Override
        public void onStateChanged(int status) {
            ended.add(status);
        }

        @Override
        public void onEvent(int trackId, int action, int arg1, Object message) {
            actions.add(action);
        }

        @Override
        public void onInfo(int trackId, MediaInfo info) {
            tracks.get(trackId).add("info " + info.codec);
        }

        @Override
        public void onFrame(int trackId, Object frame) {
            FrameBuffer buffer = (FrameBuffer) frame;
            tracks.get(trackId).add("flags " + buffer.flags);
            pts.get(trackId).add(buffer.timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS]);
        }
    };

    /**
     * The listener is set before start so that no early callback is missed.
     */
    private MediaDecoder start() {
        MediaDecoder decoder = MediaDecoder.create();
        decoder.init(RuntimeEnvironment.getApplication());
        decoder.setListener(listener);
        decoder.start();
        return decoder;
    }

    /**
     * Polls for up to 20 s until action 6 has arrived and two state changes are seen. It then
     * sleeps another 100 ms so that late callbacks land before the sizes are asserted.
     */
    private void awaitEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while ((!actions.contains(6) || ended.size() < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    @Test
    public void readsEachTrackInPtsOrderAndStopsOnceAtTheEnd() throws Exception {
        start();
        awaitEnd();

        // Exactly one 12 followed by one 6.
        assertEquals(List.of(12, 6), actions);
        assertEquals(2, ended.size());
        assertEquals(List.of("info 61", "flags 3"), tracks.get(1).subList(0, 2));
        assertEquals(List.of("info 31", "flags 3", "flags 1"), tracks.get(2).subList(0, 3));
        // The counts include the leading info line, so track 1 gives 132 frames and track 2 gives
        // 76.
        assertEquals(133, tracks.get(1).size());
        assertEquals(77, tracks.get(2).size());
        // The pts of each track must never go backwards.
        for (List<Long> times : pts) {
            for (int i = 1; i < times.size(); ++i) {
                assertTrue(times.toString(), times.get(i - 1) <= times.get(i));
            }
        }
        assertEquals(2960, (long) pts.get(2).get(pts.get(2).size() - 1));
    }

    @Test
    public void stopEndsBothTracksEarly() throws Exception {
        MediaDecoder decoder = start();
        // 300 ms into decoding, stop should still produce the same two actions and a status for
        // each of tracks 1 and 2.
        Thread.sleep(300);
        decoder.stop();
        awaitEnd();

        assertEquals(List.of(12, 6), actions);
        assertTrue(ended.containsAll(List.of(1, 2)));
        // The bounds are far below the 133 and 77 entries of a full run, so both tracks ended
        // early.
        assertTrue(tracks.get(1).toString(), tracks.get(1).size() < 50);
        assertTrue(tracks.get(2).toString(), tracks.get(2).size() < 30);
    }
}
