/*
 * Drives the audio sink through a one-track pipeline whose second stage records each frame's first
 * timestamp and hands the frame back to the allocator. setUp registers the shadow codec, stores
 * the track's info, resets the pool and notes its count, then links and starts the pipeline and
 * sends mediaInit. tearDown undoes this with markStopped and mediaDeinit. The tests check the sync
 * flag, the dropping of input that cannot be queued, the wait for a free Frame, and when a spare
 * decoder is kept.
 */
package com.lanvetix.decodertester.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.FrameBuffer;
import com.lanvetix.decodertester.media.MediaConfig;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.player.FrameAllocator;
import com.lanvetix.decodertester.player.MediaNames;
import com.lanvetix.decodertester.player.Pipeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio decoder stage on a device decoder that copies its input, fails on a frame that starts
 * with 0xFF, and can be made to refuse some configures.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecFilterTest {
    /**
     * Copy-on-write because some tests call decodeFrame on their own threads while the test thread
     * reads the list.
     */
    private final List<Long> presented = new CopyOnWriteArrayList<Long>();
    private final Pipeline pipeline = new Pipeline();
    private final AudioSink sink = new AudioSink();
    /**
     * Counts every configure the shadow codec sees, numbered from 1.
     */
    private int configures = 0;
    /**
     * Configure numbers that throw; empty unless a test sets it.
     */
    private Set<Integer> refusedConfigures = Set.of();
    /**
     * Pool count right after the reset, so later checks can show that every frame taken was given
     * back.
     */
    private int inUse;

    private final Component presenter = new Component() {
        @Override
        public void start() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void decodeFrame(Object frame) {
            presented.add(((Frame) frame).timing.timestamps[0]);
            // Releasing here returns the count of pool 1 to the baseline once the frame is
            // presented.
            FrameAllocator.getInstance().release(1, (Frame) frame);
        }
    };

    @Before
    public void setUp() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Peeks at the first byte without moving the position, so out.put still
                        // copies the whole payload.
                        if (in.get(in.position()) == (byte) 0xFF) {
                            throw new IllegalStateException("decoder error");
                        }
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Pre-increment makes the first configure number 1.
                        if (refusedConfigures.contains(++configures)) {
                            throw new IllegalStateException("no decoder left");
                        }
                    }
                }));
        MediaConfig.getInstance().updateInfo(1, aac());
        FrameAllocator.getInstance().reset();
        // Read after reset so it reflects what the pool held when the test began.
        inUse = FrameAllocator.getInstance().getInUse(1);

        pipeline.addComponent(1, sink).addComponent(1, presenter);
        pipeline.linkComponents();
        pipeline.start();
        sink.handleEvent("mediaInit", aac(), true);
    }

    @After
    public void tearDown() {
        pipeline.markStopped();
        sink.handleEvent("mediaDeinit", null, true);
    }

    @Test
    public void queuesAKeyFrameAsASyncFrame() {
        // Only the first timestamp is expected after two frames: the second frame's output has not
        // yet reached the presenter.
        sink.decodeFrame(frame(0, true, 40, 16));
        sink.decodeFrame(frame(0, false, 80, 16));
        assertEquals(List.of(40L), presented);
        assertEquals(MediaCodec.BUFFER_FLAG_SYNC_FRAME, sink.bufferInfo.flags);
    }

    @Test
    public void dropsInputTheCodecCannotTakeAndReturnsItsFrame() throws Exception {
        // decodes returns true only if decodeFrame came back within 5 s, so an empty payload must
        // be dropped rather than waiting forever. The unchanged pool count shows its Frame was
        // returned.
        assertTrue("an empty payload is dropped", decodes(frame(0, false, 40, 0)));
        assertEquals(inUse, FrameAllocator.getInstance().getInUse(1));
        sink.decodeFrame(frame(0, false, 80, 16));
        sink.decodeFrame(frame(0, false, 120, 16));
        // Only 80 is presented because 120 is still in the codec, which shows the dropped frame
        // did not stall later input.
        assertEquals(List.of(80L), presented);

        FrameBuffer corrupt = frame(0, false, 160, 16);
        // A first byte of 0xFF makes the shadow codec throw. The sink is expected to put the
        // pipeline into Error, return, and give its Frame back.
        corrupt.data.put(0, (byte) 0xFF);
        assertTrue("a codec error ends the retries", decodes(corrupt));
        assertEquals("Error", MediaNames.stateNames[pipeline.getState()]);
        assertEquals(inUse, FrameAllocator.getInstance().getInUse(1));
    }

    @Test
    public void queuesInputOnlyWithAFrameToTrackIt() throws Exception {
        List<Frame> held = new ArrayList<Frame>();
        Frame frame;
        // Acquiring with a wait of 0 drains the pool until it hands out null.
        while ((frame = FrameAllocator.getInstance().acquire(1, 0)) != null) {
            held.add(frame);
        }
        Thread decoding = new Thread(() -> sink.decodeFrame(frame(0, false, 40, 16)));
        decoding.start();
        decoding.join(300);
        // Still alive after 300 ms means decodeFrame is blocked waiting for a Frame.
        assertTrue("input waits for a free Frame", decoding.isAlive());

        for (Frame h : held) {
            FrameAllocator.getInstance().release(1, h);
        }
        decoding.join(5000);
        assertFalse(decoding.isAlive());
        // A further frame pushes the 40 frame out to the presenter.
        sink.decodeFrame(frame(0, false, 80, 16));
        assertEquals(List.of(40L), presented);
    }

    @Test
    public void keepsNoSpareCodecThatFailsOrOutlivesTheFilter() {
        // Refusing configures 2 and 5 fails a spare's first configure and a later reconfigure, as
        // the assertion messages below name them. Each flags-3 frame is followed by idling the
        // main looper before the spare is checked.
        refusedConfigures = Set.of(2, 5);
        sink.decodeFrame(frame(3, false, 0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a spare that failed to configure", sink.backupDecoder);

        sink.decodeFrame(frame(3, false, 0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(sink.backupDecoder);
        sink.decodeFrame(frame(3, false, 0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a spare that failed to reconfigure", sink.backupDecoder);

        sink.decodeFrame(frame(3, false, 0, 2));
        // Deinit comes before idling, so any spare work left on the looper runs only after the
        // release.
        sink.handleEvent("mediaDeinit", null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a spare made after release", sink.backupDecoder);
    }

    /**
     * Runs decodeFrame on its own thread so that a hang shows up as false after 5 s instead of
     * blocking the test.
     */
    private boolean decodes(FrameBuffer buffer) throws InterruptedException {
        Thread decoding = new Thread(() -> sink.decodeFrame(buffer));
        decoding.start();
        decoding.join(5000);
        return !decoding.isAlive();
    }

    /**
     * Mono AAC; the same info is stored in setUp and sent with mediaInit.
     */
    private static MediaInfo aac() {
        MediaInfo info = MediaInfo.create();
        info.format = 1;
        info.sampleRate = 44100;
        info.channels = 1;
        info.profile = 2;
        return info;
    }

    /**
     * The direct payload is zero-filled, so its first byte is never 0xFF unless a test writes it.
     * The pts goes into timestamps[0], which the presenter records.
     */
    private static FrameBuffer frame(int flags, boolean keyFrame, int pts, int size) {
        FrameBuffer buffer = FrameBuffer.obtain();
        buffer.trackType = 1;
        buffer.flags = flags;
        buffer.keyFrame = keyFrame;
        buffer.data = ByteBuffer.allocateDirect(size);
        buffer.timing.timestamps[0] = pts;
        return buffer;
    }
}
