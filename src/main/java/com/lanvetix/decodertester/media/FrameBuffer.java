package com.lanvetix.decodertester.media;

import java.nio.ByteBuffer;

/***
 * 模拟实际frameBuffer
 */
public class FrameBuffer {
    /**
     * Set by the decoder: 1 audio, 2 video.
     */
    public int trackType = 0;
    public int flags = 0;
    public boolean keyFrame = false;
    public ByteBuffer data = null;
    public TimingTracker.TimingRecord timing = new TimingTracker.TimingRecord();

    private FrameBuffer() {
    }

    public static FrameBuffer obtain() {
        FrameBuffer result = new FrameBuffer();
        result.reset();
        return result;
    }

    /**
     * trackType is kept. data is dropped and timing cleared.
     */
    public void reset() {
        this.flags = 0;
        this.keyFrame = false;
        this.data = null;
        this.timing.clear();
    }
}
