/*
 * Runs the shared input and output loop for codec-backed filters: decodeFrame drains ready output,
 * then submits one FrameBuffer through the subclass's queueInput, retrying while the codec has no
 * free input slot. Each queued non-config input gets a pooled Frame in pendingQueue, so a
 * subclass's dequeueOutput can pair outputs with inputs in order. inputCount and outputCount count
 * inputs and outputs; their difference is the backlog shown in toString and stats. The "mediaInit"
 * and "mediaDeinit" events configure and release the codec before being passed along.
 */
package com.lanvetix.decodertester.filter;

import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.FrameBuffer;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.media.TimingTracker;
import com.lanvetix.decodertester.player.FrameAllocator;
import com.lanvetix.decodertester.stats.StatsCollector;

public abstract class CodecFilter extends Component {
    protected long inputCount = 0;
    protected long outputCount = 0;
    protected MediaInfo mediaInfo = MediaInfo.create();

    @Override
    public String toString() {
        // For example, 10 inputs and 7 outputs print "codec:10, 7, 3".
        return String.format("codec:%d, %d, %d", inputCount, outputCount, (inputCount - outputCount));
    }

    @Override
    public void start() {
        mediaInfo.reset();
        inputCount = 0;
        outputCount = 0;
    }

    @Override
    public void stop() {
        Log.info(this, "inputCount:%d, outputCount:%d", inputCount, outputCount);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void handleEvent(final String event, Object obj, final boolean passdown) {
        // Only a MediaInfo payload triggers configure; the event is forwarded either way.
        if ((event.compareTo("mediaInit") == 0) && (obj instanceof MediaInfo)) {
            configure((MediaInfo) obj);
        } else if ((event.compareTo("mediaDeinit") == 0)) {
            release();
        }
        super.handleEvent(event, obj, passdown);
    }

    @Override
    protected boolean isActive() {
        int state = controller.getState();
        // Unlike Component, state 3 also counts as active, so both loops in decodeFrame keep
        // running in it.
        return ((state == 1) || (state == 3));
    }

    protected void configure(MediaInfo mediaInfo) {

    }

    protected void release() {
        flushQueue();
    }

    /**
     * Drained Frames never reached output, so their timing is closed with code 2 before they go
     * back to FrameAllocator.
     */
    protected final void flushQueue() {
        if (!pendingQueue.isEmpty()) {
            int count = 0;
            Frame frame = null;
            while ((frame = pendingQueue.poll()) != null) {
                count++;
                TimingTracker.resetStats(frame.timing, 2);
                TimingTracker.reportStats(frame.trackType, frame.timing);
                FrameAllocator.getInstance().release(mediaType, frame);
            }
            Log.info(this, "there are still %d entries in queue that not decoded.", count);
        }
    }

    @Override
    public final void decodeFrame(Object frame) {
        // Reported before the increment, so the backlog excludes this input.
        StatsCollector.getInstance().reportPending(mediaType, inputCount - outputCount);
        inputCount++;
        FrameBuffer frameBuffer = (FrameBuffer) frame;
        // flags 3 marks codec config data, which gets no tracking Frame below.
        if (frameBuffer.flags == 3) {
            Log.warn(this, "[%s] config(%d). %s, %s, %s", (mediaType == 1) ? "a" : "v", frameBuffer.data.remaining(),
                    toString(), downstream.toString(), FrameAllocator.getInstance().getStats(mediaType));
        }

        // Drains every ready output first; the loop ends on the first nonzero result, such as -1
        // when nothing is ready.
        while (isActive() && (queryOutput(0) == 0)) {
            /* do nothing */
        }

        Frame newFrame = null;
        int ret = -1;
        while (isActive()) {
            if ((frameBuffer.flags != 3) && (newFrame == null)) {
                // Waits up to 10 for a pooled Frame. Without one the input is not queued, and the
                // next pass tries again.
                newFrame = FrameAllocator.getInstance().acquire(mediaType, 10);
                if (newFrame == null) {
                    Log.warn(this, "[%s] dequeue() failed. %s, %s, %s", (mediaType == 1) ? "a" : "v",
                            toString(), downstream.toString(), FrameAllocator.getInstance().getStats(mediaType));
                }
            }

            // Input is resubmitted only after -1, and only with a Frame to track it. Other nonzero
            // results drop the input.
            if ((ret == -1) && ((frameBuffer.flags == 3) || (newFrame != null))) {
                ret = processInput(frameBuffer, 100);
            }

            // The Frame is added only after a successful queue, so pendingQueue order matches the
            // order of inputs the codec accepted.
            if (ret == 0) {
                if ((frameBuffer.flags != 3) && (newFrame != null)) {
                    newFrame.reset();
                    newFrame.fillFrom(frameBuffer);
                    pendingQueue.add(newFrame);
                }
                break;
            } else if (ret != -1) {
                break;
            } else {
                // -1 means no input slot was free; pulling output can free one before the retry.
                queryOutput(0);
            }
        }

        // A Frame that tracks no queued input goes back to the pool.
        if ((ret != 0) && (newFrame != null)) {
            FrameAllocator.getInstance().release(mediaType, newFrame);
        }
    }

    private int processInput(FrameBuffer frameBuffer, int timeoutUs) {
        try {
            int ret = queueInput(frameBuffer, timeoutUs);
            if (ret == 0) {
                // A config buffer has no Frame to carry its timing through output, so it is
                // reported here with code 2.
                if (frameBuffer.flags == 3) {
                    TimingTracker.resetStats(frameBuffer.timing, 2);
                    TimingTracker.reportStats(frameBuffer.trackType, frameBuffer.timing);
                }
            } else if (ret == -2) {
                TimingTracker.resetStats(frameBuffer.timing, 1);
                TimingTracker.reportStats(frameBuffer.trackType, frameBuffer.timing);
            } else if (ret == -4) {
                TimingTracker.resetStats(frameBuffer.timing, 1);
                TimingTracker.reportStats(frameBuffer.trackType, frameBuffer.timing);
                controller.onError(ret);
            }
            return ret;
        } catch (IllegalStateException t) {
            Log.warn(this, "[%s] %s at processInput(). %s, %s, %s", (mediaType == 1) ? "a" : "v", t.toString(),
                    toString(), downstream.toString(), FrameAllocator.getInstance().getStats(mediaType));
            // The codec failed: the error stops the loop instead of a retry.
            controller.onError(-1);
        }
        return -1;
    }

    /**
     * @param timeoutUs timeout passed to dequeueOutput.
     * @return the value of dequeueOutput, or -1 if it threw an IllegalStateException.
     */
    private int queryOutput(int timeoutUs) {
        int value;

        try {
            value = dequeueOutput(timeoutUs);
            // -4 from the subclass is also passed to the controller.
            if (value == -4) {
                controller.onError(value);
            }
        } catch (IllegalStateException e) {
            Log.warn(this, "[%s] %s at queryOutput(). %s, %s, %s", (mediaType == 1) ? "a" : "v", e.toString(),
                    toString(), downstream.toString(), FrameAllocator.getInstance().getStats(mediaType));
            // -1 makes both loops in decodeFrame stop polling output.
            value = -1;
        }
        return value;
    }

    /**
     * Returns 0 when queued, -1 to have decodeFrame drain output and retry the same input, and any
     * other value to drop it.
     */
    protected abstract int queueInput(FrameBuffer frameBuffer, int timeoutUs);

    /**
     * Returns 0 while more output may be waiting; a nonzero value ends the drain loop in
     * decodeFrame.
     */
    protected abstract int dequeueOutput(int timeoutUs);
}
