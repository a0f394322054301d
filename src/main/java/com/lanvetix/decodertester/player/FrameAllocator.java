/*
 * Process-wide pool of reusable Frame objects kept as two separate sets, audio (type 1) and video
 * (type 2). acquire hands out a queued frame if one is waiting. Otherwise it creates a new frame
 * while that type's creation count is below maxCapacity, or else waits up to waitMS for a release;
 * release puts the frame back on its queue. reset must run first: maxCapacity starts at 0, and
 * until it is set no frame is ever created. The counters feed logSamples, logCapacity, getStats
 * and getInUse.
 */
package com.lanvetix.decodertester.player;

import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaConfig;
import com.lanvetix.decodertester.device.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class FrameAllocator {
    /**
     * Single shared instance, made lazily by getInstance.
     */
    static private volatile FrameAllocator instance = null;

    /**
     * Frames released and ready to hand out again; the queues are unbounded, so put never waits
     * for room.
     */
    private BlockingQueue<Frame> audioPool = new LinkedBlockingQueue<>();
    private BlockingQueue<Frame> videoPool = new LinkedBlockingQueue<>();

    /**
     * Number of frames created so far for each type; the current value also becomes the id of the
     * next created frame, so ids run 0, 1, 2 and onward.
     */
    private AtomicInteger audioCapacity = new AtomicInteger(0);
    private AtomicInteger videoCapacity = new AtomicInteger(0);
    /**
     * Upper bound on frames created per type, set only by reset from the configured pool size and
     * capped at 64.
     */
    private int maxCapacity = 0;

    /**
     * Plain counters read by logSamples and getStats; reset sets them back to zero.
     */
    private long audioReleaseCount = 0;
    private long audioAcquireCount = 0;
    private long videoReleaseCount = 0;
    private long videoAcquireCount = 0;
    /**
     * Frames handed out and not yet returned, read by getInUse.
     */
    private AtomicInteger audioInUse = new AtomicInteger(0);
    private AtomicInteger videoInUse = new AtomicInteger(0);

    /**
     * construct function
     */
    private FrameAllocator() {
    }

    /**
     * get singleton
     */
    static public FrameAllocator getInstance() {
        // Double-checked locking on a volatile field; the inner check stops two threads that
        // both saw null from making two instances.
        if (instance == null) {
            synchronized (FrameAllocator.class) {
                if (instance == null) {
                    instance = new FrameAllocator();
                }
            }
        }

        return instance;
    }

    /**
     * reset all samples
     */
    public void reset() {
        // Example: a poolSize of 100 gives 64, while 20 stays 20. Frames already created and the
        // in-use counts are left as they are.
        maxCapacity = MediaConfig.getInstance().getLimits().poolSize;
        maxCapacity = maxCapacity > 64 ? 64 : maxCapacity;

        audioAcquireCount = 0;
        audioReleaseCount = 0;
        videoAcquireCount = 0;
        videoReleaseCount = 0;
    }

    /**
     * log samples
     */
    public void logSamples() {
        // sampleCount
        Log.info("AcsAllocator", "[a] sampleCount:%d, %d, %d",
                new Object[]{audioReleaseCount, audioAcquireCount, audioReleaseCount-audioAcquireCount});
        // In both lines the third number is releases minus acquires, negative while frames are
        // out: for example 10 releases and 12 acquires print -2.
        Log.info("AcsAllocator", "[v] sampleCount:%d, %d, %d",
                new Object[]{videoReleaseCount, videoAcquireCount, videoReleaseCount-videoAcquireCount});
    }

    /**
     * acquire a audio frame
     * @throws InterruptedException
     */
    private Frame acquireAudio(int waitMS) throws InterruptedException {
        // get object in pool
        Frame frame = audioPool.poll();

        // new object
        if (frame == null) {
            // Example with maxCapacity 4: the first four misses create frames 0 to 3; a fifth miss
            // with the queue empty waits up to waitMS and gives null on timeout.
            if (audioCapacity.get() < maxCapacity) {
                frame = Frame.create(audioCapacity.getAndIncrement());
            }
            // pool full, wait for release
            else {
                frame = audioPool.poll(waitMS, TimeUnit.MILLISECONDS);
            }
        }

        // update
        if (frame != null) {
            ++audioAcquireCount;
            audioInUse.incrementAndGet();
            // Every frame handed out, new or reused, is reset before the caller sees it.
            frame.reset();
        }

        return frame;
    }

    /**
     * acquire a video frame
     * @throws InterruptedException
     */
    private Frame acquireVideo(int waitMS) throws InterruptedException {
        // get object in pool
        Frame frame = videoPool.poll();

        // new object
        if (frame == null) {
            if (videoCapacity.get() < maxCapacity) {
                frame = Frame.create(videoCapacity.getAndIncrement());
            }
            // pool full, wait for release
            else {
                frame = videoPool.poll(waitMS, TimeUnit.MILLISECONDS);
            }
        }

        // update
        if (frame != null) {
            ++videoAcquireCount;
            videoInUse.incrementAndGet();
            frame.reset();
        }

        return frame;
    }

    /**
     * acquire a frame
     * @param type  frame type
     */
    public Frame acquire(int type, int waitMS) {
        // An unknown type or an interrupted wait both leave null here, so callers must check the
        // result.
        Frame f = null;

        try {
            if (type == 1)
                f = acquireAudio(waitMS);
            else if (type == 2)
                f = acquireVideo(waitMS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * release a sample
     */
    private void releaseAudio(Frame f) throws InterruptedException {
        audioPool.put(f);
        ++audioReleaseCount;
        audioInUse.decrementAndGet();
    }

    private void releaseVideo(Frame f) throws InterruptedException {
        videoPool.put(f);
        ++videoReleaseCount;
        videoInUse.decrementAndGet();
    }

    /**
     * release a frame
     */
    public void release(int type, Frame f) {
        try {
            // A type other than 1 or 2 leaves the frame unqueued and the counters unchanged.
            if (type == 1)
                releaseAudio(f);
            else if (type == 2)
                releaseVideo(f);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * log capacity
     */
    public void logCapacity() {
        // a
        int sizeInQueue = audioPool.size();
        int capacity = audioCapacity.get();
        // lostSize is frames created but not sitting in the queue: for example capacity 8 with 5
        // queued gives 3 still held elsewhere.
        Log.info("AcsAllocator", "[a] capacity:%d, sizeInQueue:%d, lostSize:%d",
                new Object[]{capacity, sizeInQueue, capacity-sizeInQueue});

        // v
        sizeInQueue = videoPool.size();
        capacity = videoCapacity.get();
        Log.info("AcsAllocator", "[v] capacity:%d, sizeInQueue:%d, lostSize:%d",
                new Object[]{capacity, sizeInQueue, capacity-sizeInQueue});
    }

    /**
     * get stats stirng
     */
    public String getStats(int type) {
        String statsString = "";

        // Same three numbers as logSamples: releases, acquires and their difference. An unknown
        // type gives an empty string.
        if (type == 1)
            statsString = String.format("alloc:%d, %d, %d",
                    audioReleaseCount, audioAcquireCount, audioReleaseCount-audioAcquireCount);
        else if (type == 2)
            statsString = String.format("alloc:%d, %d, %d",
                    videoReleaseCount, videoAcquireCount, videoReleaseCount-videoAcquireCount);

        return statsString;
    }

    public void recycleQueues() {
        // The size is read once, so each frame present at the start is polled and appended exactly
        // once. That full rotation leaves the queue holding the same frames.
        int size = audioPool.size();
        for (int i = 0; i < size; ++i) {
            Frame f = audioPool.poll();
            audioPool.add(f);
        }

        size = videoPool.size();
        for (int i = 0; i < size; ++i) {
            Frame f = videoPool.poll();
            videoPool.add(f);
        }
    }

    /**
     * Acquired minus released frames for the type, kept atomically; any other type gives 0.
     */
    public int getInUse(int type) {
        if (type == 1)
            return audioInUse.get();
        else if (type == 2)
            return videoInUse.get();

        return 0;
    }
}
