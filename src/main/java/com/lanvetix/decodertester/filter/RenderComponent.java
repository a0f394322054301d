/*
 * Buffers decoded video frames and hands them to a SurfaceRender on a dedicated "video_render"
 * FrameListener thread. Upstream calls decodeFrame, which copies byte frames into pooled direct
 * buffers and queues them. drainQueue later polls that queue, asks the controller's FrameDropper
 * about each frame, and either renders or recycles it. renderCount counts frames received and
 * presentCount counts frames rendered or released, and their difference is the backlog given to
 * the dropper. handleEvent and stop dereference the thread that start creates, so start has to run
 * first.
 */
package com.lanvetix.decodertester.filter;

import android.os.Message;

import com.lanvetix.decodertester.device.FrameListener;
import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.media.TimingTracker;
import com.lanvetix.decodertester.player.FrameAllocator;
import com.lanvetix.decodertester.player.FrameDropper;
import com.lanvetix.decodertester.render.SurfaceRender;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class RenderComponent extends Component implements FrameListener.FilterListener {

    private FrameListener renderThread = null;
    private SurfaceRender renderer = null;

    /**
     * Both counters only grow, so renderCount - presentCount is the number of frames accepted but
     * not yet rendered or released.
     */
    private long renderCount = 0;
    private long presentCount = 0;
    private int allocCount = 0;

    /**
     * Pool of direct buffers returned by rendered or dropped frames; decodeFrame reuses one when
     * it is big enough.
     */
    private ConcurrentLinkedQueue<ByteBuffer> freeBuffers = new ConcurrentLinkedQueue<ByteBuffer>();

    public RenderComponent(SurfaceRender render) {
        if (render == null) {
            throw new RuntimeException("render MUST not be null.");
        }

        this.renderer = render;
    }

    @Override
    public String toString() {
        // Reports received, presented and pending counts; for example, 10 received and 7 presented
        // gives "opengl:10, 7, 3".
        return String.format("opengl:%d, %d, %d", renderCount, presentCount, (renderCount - presentCount));
    }

    @Override
    public void start() {
        renderThread = new FrameListener("video_render");
        renderThread.setListener(this);
    }

    @Override
    public void stop() {
        renderThread.release();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void handleEvent(String event, Object data, boolean broadcast) {
        // Initial media info and later profile changes from the decoder both go to the render
        // thread. They are posted as a fresh MediaInfo filled by copyFrom rather than as the
        // caller's object.
        if (event.compareTo("mediaInit") == 0 || event.compareTo("setProfile") == 0) {
            if (data instanceof MediaInfo) {
                MediaInfo info = MediaInfo.create().copyFrom((MediaInfo) data);

                renderThread.postMessage(Message.obtain(null, SurfaceRender.kMsgMediaInfo, info));
            }
        }

        super.handleEvent(event, data, broadcast);
    }

    @Override
    public void onStart() {
        // Wires the renderer to the thread created in start, so onStart also depends on start
        // having run.
        renderer.setListener(this.renderThread);
        renderer.start();
    }

    @Override
    public void onFlush() {
        // clean up renderer
        renderer.stop();

        // Empties the queue. For each frame it resets and reports timing stats, returns any byte
        // buffer to the pool, and gives the frame back to the allocator.
        if (!this.pendingQueue.isEmpty()) {
            int count = 0;
            Frame frame = null;

            do {
                frame = pendingQueue.poll();
                if (frame == null) {
                    break;
                }

                count++;
                TimingTracker.resetStats(frame.timing, 3);
                TimingTracker.reportStats(frame.trackType, frame.timing);

                if (frame.data != null) {
                    freeBuffers.add(frame.data);
                    frame.data = null;
                }

                FrameAllocator.getInstance().release(mediaType, frame);
            } while (true);

            Log.debug("OpenGLFilter", "there are still %d entries in queue that not presented.", count);
        }

        Log.warn("OpenGLFilter", "mFreeQueue.size() = " + freeBuffers.size());
    }

    @Override
    public void drainQueue() {
        Frame frame = null;
        FrameDropper dropper = controller.getFrameDropper();

        // Discards frames the dropper rejects until one is accepted (break leaves frame set) or
        // the queue runs dry (frame ends null). The backlog is recomputed each pass, for example
        // 12 received and 9 presented gives 3, and each release raises presentCount, so the
        // backlog shrinks as frames are dropped.
        while (isActive() && !this.pendingQueue.isEmpty()) {
            frame = pendingQueue.poll();
            if (frame == null) {
                continue;
            }

            int elapsedFrameCount = (int) (renderCount - presentCount);
            if (dropper.shouldRender(mediaType, frame, elapsedFrameCount)) {
                break;
            }

            // release
            releaseFrame(frame);

            frame = null;
        }

        // With nothing accepted, waits up to 100 ms for a new frame, and an interrupt returns
        // without rendering.
        if (frame == null) {
            try {
                frame = pendingQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();

                return;
            }
        }

        // The frame is checked again against the current backlog and active state, so a frame
        // accepted in the loop above is tested twice.
        if (frame != null) {
            int elapsedFrameCount = (int) (renderCount - presentCount);
            if (isActive() && dropper.shouldRender(mediaType, frame, elapsedFrameCount)) {
                renderFrame(frame);
            } else {
                releaseFrame(frame); // release
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        renderer.handleMessage(msg);
    }

    /**
     * Runs once per decoder output and counts every frame. Format 6 is the code VideoRenderer
     * assigns when it decodes to a surface, and such frames are queued unchanged. Frames of any
     * other format must have non-null data, which is copied because VideoRenderer hands its codec
     * buffer back right after this call.
     */
    @Override
    public void decodeFrame(Object frame) {

        ++renderCount;

        Frame obj = (Frame) frame;

        if (obj.format != 6) {
            ByteBuffer copy = freeBuffers.poll();
            int length = obj.data.remaining();

            // A pooled buffer that is too small is dropped and a new one of exactly length bytes
            // is allocated. For example, a pooled capacity of 460800 and a frame of 518400 bytes
            // leads to a fresh allocation.
            if (copy == null || copy.capacity() < length) {
                copy = ByteBuffer.allocateDirect(length);

                Log.debug("OpenGLFilter", "allocate a new one. index:%d, capacity:%d", allocCount++, length);
            }

            copy.clear();
            // mark and reset leave the source position where it was after put drains it, and flip
            // exposes bytes 0 to length of the copy for reading.
            obj.data.mark();
            copy.put(obj.data).flip();
            obj.data.reset();

            obj.data = copy;
        }

        this.pendingQueue.add(obj);
    }

    /**
     * Frees a frame without drawing it. It clears the texture reference or pools the byte buffer,
     * and still raises presentCount so the backlog falls.
     */
    private void releaseFrame(Frame frame) {
        if (frame.surfaceTexture != null) {
            frame.surfaceTexture = null;
        } else if (frame.data != null) {
            freeBuffers.add(frame.data);
            frame.data = null;
        }

        TimingTracker.resetStats(frame.timing, 3);
        TimingTracker.reportStats(frame.trackType, frame.timing);

        ++presentCount;

        FrameAllocator.getInstance().release(this.mediaType, frame);
    }

    // render the frame
    private void renderFrame(Frame frame) {
        // For texture frames, updateTexImage latches the newest decoded image before the renderer
        // draws. Byte frames are drawn from data and then pooled, and both paths count as
        // presented and return the frame to the allocator.
        TimingTracker.markStage(frame.timing, TimingTracker.ACSTAB_BEFORE_PRESENT);

        if (frame.surfaceTexture != null) {
            frame.surfaceTexture.updateTexImage();

            renderer.renderFrame(frame);

            frame.surfaceTexture = null;
        } else if (frame.data != null) {
            renderer.renderFrame(frame);

            freeBuffers.add(frame.data);
            frame.data = null;
        }

        TimingTracker.markStage(frame.timing, TimingTracker.ACSTAB_AFTER_PRESENT);
        TimingTracker.reportStats(frame.trackType, frame.timing);

        ++presentCount;

        FrameAllocator.getInstance().release(this.mediaType, frame);
    }

}
