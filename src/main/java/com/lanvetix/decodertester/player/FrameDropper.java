package com.lanvetix.decodertester.player;

import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaConfig;
import com.lanvetix.decodertester.media.MediaInfo;

/**
 * media frame dropper
 **/
public final class FrameDropper {

    private MediaConfig.Limits config = null;
    private MediaInfo info = null;

    private long lastFrameTime = 0;
    private Timing timing;

    /**
     * construct
     */
    public FrameDropper() {
        config = MediaConfig.getInstance().getLimits();
        info = MediaConfig.getInstance().getInfo(2);
        timing = new Timing();
        // Integer milliseconds per frame, e.g. 30 fps gives 33. A frameRate of 0 throws
        // ArithmeticException, and above 1000 the result is 0.
        timing.frameInterval = 1000/info.frameRate;
    }

    /**
     * determine whether to drop or render this frame
     * @param type  frame type
     * @param f     frame
     * @param cacheInFrame  frame cache amount in frame unit
     */
    public boolean shouldRender(int type, Frame f, int cacheInFrame) {
        boolean shouldRender = true;

        // Audio is dropped by cache level and time, video by frame kind and cache level; any other
        // type is always rendered.
        if (type == 1)
            shouldRender = checkFrameTiming(f, cacheInFrame);
        else if (type == 2)
            shouldRender = checkFrameType(f, cacheInFrame);

        return shouldRender;
    }

    /**
     * check for frame timing
     */
    private boolean checkFrameTiming(Frame f, int cacheInFrame) {
        boolean drop = false;

        // above the high level every frame is dropped
        if (cacheInFrame > config.highCacheLevel)
        {
            // The time stamp is refreshed while above the high level, so after dropping back below
            // it the next interval-based drop waits a full dropInterval.
            lastFrameTime = System.currentTimeMillis();
            drop = true;
        }
        // above the low level one frame is dropped per interval
        else if (cacheInFrame > config.lowCacheLevel)
        {
            long nowTime = System.currentTimeMillis();
            // Above the low level at most one frame per dropInterval milliseconds is dropped, e.g.
            // with 500 ms, one drop every half second.
            if (nowTime-lastFrameTime > config.dropInterval)
            {
                lastFrameTime = nowTime;
                drop = true;
            }
        }

        return !drop;
    }

    /**
     * check for frame type
     */
    private boolean checkFrameType(Frame f, int cacheInFrame) {
        boolean drop = false;

        // Video frames with timing.flags 2 are always dropped, whatever the cache level.
        if (f.timing.flags == 2 || cacheInFrame > config.videoCacheLevel)
            drop = true;

        return !drop;
    }

    /**
     * media timing
     **/
    private static class Timing {
        private long lastTime = 0;
        private long lastCheck = 0;
        private int dropCount = 0;
        private long frameInterval = 33;
    }
}
