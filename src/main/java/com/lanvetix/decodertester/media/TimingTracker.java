/*
 * Stamps wall-clock times into a per-frame TimingRecord at five fixed stages and turns them into
 * StatsCollector entries. Each stage constant indexes timestamps. reportStats always counts the
 * frame with its state, and only state 0 adds decode time and, for video, present time.
 */
package com.lanvetix.decodertester.media;

import com.lanvetix.decodertester.stats.StatsCollector;

/***
 * 跟踪decode 时间戳
 */
public final class TimingTracker {
    private static final String[] STAGE_NAMES = new String[]{
        "ACSTAB_FRAME_PTS",
        "ACSTAB_BEFORE_DECODE",
        "ACSTAB_AFTER_DECODE",
        "ACSTAB_BEFORE_PRESENT",
        "ACSTAB_AFTER_PRESENT",
    };

    public static void markStage(TimingRecord timing, int stage) {
        timing.timestamps[stage] = System.currentTimeMillis();
    }

    public static void reportStats(int mediaType, TimingRecord timing) {
        StatsCollector.getInstance().recordFrame(mediaType, timing.state);

        if (0 == timing.state) {
            // Both stages must have been marked, since clear leaves unmarked stamps at 0.
            long decodeMs = timing.timestamps[ACSTAB_AFTER_DECODE] - timing.timestamps[ACSTAB_BEFORE_DECODE];
            long presentMs = timing.timestamps[ACSTAB_AFTER_PRESENT] - timing.timestamps[ACSTAB_BEFORE_PRESENT];

            StatsCollector.getInstance().recordDecodeTime(mediaType, decodeMs);

            if (MediaDecoder.kTrackTypeVideo == mediaType) {
                StatsCollector.getInstance().recordPresentTime(presentMs);
            }
        }
    }

    /**
     * Stamps every stage from stage to the last with one time, e.g. stage 1 sets stamps 1 to 4 and
     * leaves the PTS slot alone, so any duration between them is 0.
     */
    public static void resetStats(TimingRecord timing, int stage) {
        long now = System.currentTimeMillis();
        timing.state = stage;
        for (int idx = stage; idx < MAX_STAGE; ++idx) {
            timing.timestamps[idx] = now;
        }
    }

    /**
     * flags are copied from the frame, and state selects whether durations are reported.
     */
    public final static class TimingRecord {
        public int flags = 0;
        public int state = 0;
        public int count = 0;
        /**
         * One slot per stage constant, MAX_STAGE entries in all.
         */
        public long[] timestamps = new long[MAX_STAGE];

        public void clear() {
            this.flags = 0;
            this.state = 0;
            this.count = 0;
            for(int idx = 0; idx < this.timestamps.length; ++idx) {
                this.timestamps[idx] = 0;
            }
        }
    };

    public final static int ACSTAB_FRAME_PTS = 0;
    public final static int ACSTAB_BEFORE_DECODE = 1;
    public final static int ACSTAB_AFTER_DECODE = 2;
    public final static int ACSTAB_BEFORE_PRESENT = 3;
    public final static int ACSTAB_AFTER_PRESENT = 4;
    public final static int MAX_STAGE = 5;
}
