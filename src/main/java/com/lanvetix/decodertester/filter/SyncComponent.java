/*
 * Plays decoded PCM audio through an AudioTrack, using the callbacks of an "audio_render"
 * FrameListener set up in start. decodeFrame runs on the caller's thread: it copies each Frame's
 * bytes into a pooled direct buffer and queues the Frame. drainQueue takes queued Frames, asks the
 * controller's FrameDropper whether to play or drop each one, and writes or recycles them. Format
 * events are posted as message 2104 so the AudioTrack is built or rebuilt in handleMessage, and
 * onFlush tears it down and empties the queue. submitCount minus presentCount is the backlog given
 * to the dropper.
 */
package com.lanvetix.decodertester.filter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Message;

import com.lanvetix.decodertester.device.FrameListener;
import com.lanvetix.decodertester.device.FrameListener.FilterListener;
import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.media.TimingTracker;
import com.lanvetix.decodertester.player.FrameAllocator;
import com.lanvetix.decodertester.player.FrameDropper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class SyncComponent extends Component implements FilterListener {
    /**
     * Created in start and released in stop; format updates reach the track only through messages
     * posted to it.
     */
    private FrameListener renderThread = null;
    private AudioTrack audioTrack = null;
    private long submitCount = 0;
    private long presentCount = 0;
    /**
     * Staging array for the pre-21 write path, sized with each track in createAudioTrack and
     * cleared in onFlush.
     */
    private byte[] pcmBuffer = null;
    /**
     * Counts allocations only for the log.
     */
    private int allocCount = 0;
    /**
     * Pool of copy buffers reused by decodeFrame, refilled by written, dropped and flushed Frames.
     */
    private ConcurrentLinkedQueue<ByteBuffer> freeBuffers = new ConcurrentLinkedQueue<ByteBuffer>();

    @Override
    public String toString() {
        // For example, 50 submitted and 45 presented print "audioTrack:50, 45, 5".
        return String.format("audioTrack:%d, %d, %d", submitCount, presentCount, (submitCount - presentCount));
    }

    private AudioTrack createAudioTrack(int sampleRate, int channels) {
        int channelMask = 0;
        // 2048 samples per channel at 2 bytes each; stereo gives 2048 * 2 * 2 = 8192 bytes.
        int bufferSize = 2048 * channels * 2;

        switch (channels) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 4:
                channelMask = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 6:
                channelMask = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 8:
                channelMask = AudioFormat.CHANNEL_OUT_7POINT1;
                break;
            default:
                // Channel counts other than 1, 2, 4, 6 and 8 fall back to the default mask.
                channelMask = AudioFormat.CHANNEL_OUT_DEFAULT;
                break;
        }
        // Recreated with every track, so its size follows the new channel count.
        pcmBuffer = new byte[bufferSize];

        return new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
    }

    private void updateAudioTrack(MediaInfo mediaInfo) {
        int oldSampleRate = (audioTrack != null) ? audioTrack.getSampleRate() : 0;
        int oldChannels = (audioTrack != null) ? audioTrack.getChannelCount() : 0;

        // The track is rebuilt only when sample rate or channel count changes; other fields such
        // as profile leave it in place.
        if ((audioTrack == null) || (mediaInfo.sampleRate != oldSampleRate) || (mediaInfo.channels != oldChannels)) {
            if (audioTrack != null) {
                audioTrack.flush();
                // Stops playing the audio data.
                audioTrack.stop();
                // Releases the native AudioTrack resources.
                audioTrack.release();
                Log.info("AudioTrackFilter", "remove AudioTrack.");
            }

            Log.info("AudioTrackFilter", "create AudioTrack. sampleRate:%d, channels:%d", mediaInfo.sampleRate, mediaInfo.channels);
            audioTrack = createAudioTrack(mediaInfo.sampleRate, mediaInfo.channels);
            // The new track starts playing at once, before any data is written.
            audioTrack.play();
        }
    }

    @Override
    public void start() {
        renderThread = new FrameListener("audio_render", 8);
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
    public void handleEvent(final String event, final Object obj, final boolean passdown) {
        if (((event.compareTo("mediaInit") == 0) || (event.compareTo("setProfile") == 0))
                && (obj instanceof MediaInfo)) {
            // The message carries a fresh MediaInfo filled by copyFrom rather than the caller's
            // object, which AudioSink updates on later format changes.
            MediaInfo mediaInfo = MediaInfo.create().copyFrom((MediaInfo) obj);
            mediaInfo.format = 1;
            // The track is built on the render thread, not on the thread that sent the event.
            renderThread.postMessage(Message.obtain(null, 2104, mediaInfo));
        }

        super.handleEvent(event, obj, passdown);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFlush() {
        // With the track gone, drainQueue does nothing until a later format message builds
        // another.
        if (audioTrack != null) {
            audioTrack.flush();
            // Stops playing the audio data.
            audioTrack.stop();
            // Releases the native AudioTrack resources.
            audioTrack.release();
            audioTrack = null;
        }

        if (!pendingQueue.isEmpty()) {
            int count = 0;
            Frame frame;
            while ((frame = pendingQueue.poll()) != null) {
                count++;
                // Code 3 closes the timing of Frames that were never presented, as dropFrame does.
                TimingTracker.resetStats(frame.timing, 3);
                TimingTracker.reportStats(frame.trackType, frame.timing);
                if (frame.data != null) {
                    freeBuffers.add(frame.data);
                    frame.data = null;
                }
                FrameAllocator.getInstance().release(mediaType, frame);
            }

            Log.info("AudioTrackFilter", "there are still %d entries in queue that not presented.", count);
        }

        // createAudioTrack makes a new one with the next track.
        pcmBuffer = null;
        Log.debug("AudioTrackFilter", "mFreeQueue.size() = " + freeBuffers.size());
    }

    @Override
    protected boolean isActive() {
        // Active only in state 1 while controller.isRunning() returns false.
        return ((controller.getState() == 1) && (!controller.isRunning()));
    }

    @Override
    public void drainQueue() {
        // Without a track, queued Frames stay queued and none are dropped.
        if (audioTrack != null) {
            FrameDropper frameDropper = controller.getFrameDropper();
            Frame frame = null;

            // Drops Frames until the dropper accepts one, which is kept in frame for writing
            // below.
            while (isActive() && !pendingQueue.isEmpty()) {
                if ((frame = pendingQueue.poll()) != null) {
                    // Frames submitted but not yet written or dropped; for example, 12 submitted
                    // and 9 presented give 3.
                    int elapsedCount = (int) (submitCount - presentCount);
                    if (frameDropper.shouldRender(mediaType, frame, elapsedCount)) {
                        break;
                    }

                    dropFrame(frame);
                    frame = null;
                }
            }

            if (frame == null) {
                try {
                    // Nothing was kept, so this waits up to 100 ms for a new Frame.
                    frame = pendingQueue.poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            if (frame != null) {
                int elapsedCount = (int) (submitCount - presentCount);

                // State and dropper are checked again, so a kept Frame can still be dropped here.
                if (isActive() && frameDropper.shouldRender(mediaType, frame, elapsedCount)) {
                    writeFrame(frame);
                } else {
                    dropFrame(frame);
                }
            }
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // 2104 is the only message handled; it carries the MediaInfo posted by handleEvent.
        if (msg.what == 2104) {
            updateAudioTrack((MediaInfo) msg.obj);
        }
    }

    @Override
    public void decodeFrame(Object frame) {
        submitCount++;

        Frame data = (Frame) frame;
        // A pooled buffer smaller than the frame is discarded and one of exactly the frame's size
        // is allocated, e.g. capacity 4096 for an 8192-byte frame.
        ByteBuffer byteBuffer = freeBuffers.poll();
        int capacity = data.data.remaining();
        if ((byteBuffer == null) || (byteBuffer.capacity() < capacity)) {
            byteBuffer = ByteBuffer.allocateDirect(capacity);
            Log.info("AudioTrackFilter", "allocate a new one. index:%d, capacity:%d", allocCount++, capacity);
        }
        ((Buffer) byteBuffer).clear();
        ((Buffer) data.data).mark();
        ((Buffer) byteBuffer.put(data.data)).flip();
        ((Buffer) data.data).reset();
        // mark and reset keep the source position, and flip makes the copy readable from 0 to its
        // length; the Frame now holds only the copy, so the codec buffer it pointed to can go back
        // to the codec.
        data.data = byteBuffer;
        pendingQueue.add(data);
    }

    private void dropFrame(Frame frame) {
        // A dropped Frame counts as presented, so the backlog shrinks as if it had played.
        freeBuffers.add(frame.data);
        frame.data = null;
        TimingTracker.resetStats(frame.timing, 3);
        TimingTracker.reportStats(frame.trackType, frame.timing);
        presentCount++;
        FrameAllocator.getInstance().release(mediaType, frame);
    }

    private void writeFrame(Frame frame) {
        int frameLen = frame.data.remaining();
        ((Buffer) frame.data).mark();
        TimingTracker.markStage(frame.timing, TimingTracker.ACSTAB_BEFORE_PRESENT);

        if (Build.VERSION.SDK_INT >= 21) {
            // Blocking write of the whole frame straight from the direct buffer.
            audioTrack.write(frame.data, frameLen, AudioTrack.WRITE_BLOCKING);
        } else {
            // At most pcmBuffer.length bytes are written, for example 8192 for stereo.
            int readable = frameLen;
            if (readable > pcmBuffer.length) {
                readable = pcmBuffer.length;
            }

            frame.data.get(pcmBuffer, 0, readable);
            audioTrack.write(pcmBuffer, 0, readable);
        }
        ((Buffer) frame.data).reset();

        // The position restored by reset no longer matters once the buffer is back in the pool,
        // where decodeFrame clears it before reuse.
        freeBuffers.add(frame.data);
        frame.data = null;
        TimingTracker.markStage(frame.timing, TimingTracker.ACSTAB_AFTER_PRESENT);
        TimingTracker.reportStats(frame.trackType, frame.timing);
        presentCount++;
        FrameAllocator.getInstance().release(mediaType, frame);
    }
}
