/*
 * Process-wide holder for the latest audio and video MediaInfo, per-type enable flags and fixed
 * buffering limits, created lazily with double-checked locking on a volatile field. The decoder's
 * profile parser writes through updateInfo and its notifyInfo reads back through getInfo, so both
 * use the same two objects.
 */
package com.lanvetix.decodertester.media;

import java.util.concurrent.atomic.AtomicInteger;

/***
 * 保存播放界面用到的数据
 */
public final class MediaConfig {
    private static volatile MediaConfig instance = null;

    /**
     * Allocated once and overwritten in place, so a caller holding what getInfo returned sees
     * later updates.
     */
    private MediaInfo audioInfo = null;
    private MediaInfo videoInfo = null;
    private AtomicInteger videoEnabled = new AtomicInteger(1);
    private AtomicInteger audioEnabled = new AtomicInteger(1);
    private AtomicInteger frameCount = new AtomicInteger(0);
    private Limits config;

    private MediaConfig() {
        audioInfo = MediaInfo.create();
        videoInfo = MediaInfo.create();
        config = new Limits();
    }

    public static MediaConfig getInstance() {
        if (null == instance) {
            synchronized (MediaConfig.class) {
                if (null == instance) {
                    instance = new MediaConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Type 0 selects the audio flag. Every other value selects video.
     */
    public int getEnabled(int type) {
        return type == 0?audioEnabled.get():videoEnabled.get();
    }

    public int getFrameCount() {
        return frameCount.get();
    }

    public void onStatus(int type, int arg1) {

    }

    public void updateInfo(int type, MediaInfo info) {

        // Only the audio track type reaches audioInfo; any other value, 0 included, updates
        // videoInfo. copyFrom can throw for a codec and format that MediaInfo.isVideo rejects.
        if(type == MediaDecoder.kTrackTypeAudio)
        {
            this.audioInfo.copyFrom(info);
        }
        else {
            this.videoInfo.copyFrom(info);
        }
    }

    public MediaInfo getInfo(int type) {
        return (type == MediaDecoder.kTrackTypeAudio) ? this.audioInfo : this.videoInfo;
    }

    public Limits getLimits(){
        return this.config;
    }

    public static class Limits {
        public int poolSize;
        public int highCacheLevel;
        public int lowCacheLevel;
        public int dropInterval;
        public int videoCacheLevel;
        public int bitsPerSample;

        public Limits() {
            // Defaults only; getLimits returns this one shared instance, so any change is seen by
            // every caller.
            this.poolSize = 128;
            this.highCacheLevel = 64;
            this.lowCacheLevel = 12;
            this.dropInterval = 600;
            this.videoCacheLevel = 4;
            this.bitsPerSample = 12;
        }
    }
}
