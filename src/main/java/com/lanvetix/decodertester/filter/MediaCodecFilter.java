/*
 * Wraps a MediaCodec for CodecFilter: queueInput copies each FrameBuffer into a codec input
 * buffer, and config buffers (flags 3) switch codecs. On a config buffer the current decoder is
 * swapped with a spare prepared earlier, or restartDecoder resets it when no spare exists, and
 * backupCreateTask is then posted to the main dispatcher to prepare the next spare. decoder and
 * backupDecoder are used by the decoding thread and by that task, so they are swapped and replaced
 * only under lock. release stops and frees both codecs and drops the cached buffer arrays.
 */
package com.lanvetix.decodertester.filter;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.lanvetix.decodertester.codec.CodecUtil;
import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.device.MainDispatcher;
import com.lanvetix.decodertester.media.FrameBuffer;
import com.lanvetix.decodertester.media.MediaConfig;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.media.TimingTracker;
import com.lanvetix.decodertester.player.FrameAllocator;
import com.lanvetix.decodertester.stats.StatsCollector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaCodecFilter extends CodecFilter {
    /**
     * Current codec; null before configure, after a failed create and after release, and
     * queueInput then returns -3.
     */
    protected MediaCodec decoder = null;
    /**
     * Passed to configure for both the decoder and the spare; AudioSink leaves it null.
     */
    protected Surface surface = null;
    protected MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Arrays from the pre-Lollipop buffer API; dequeue indices point into them, so cacheBuffers
     * refreshes them whenever decoder changes.
     */
    protected ByteBuffer[] inputBuffers = null;
    protected ByteBuffer[] outputBuffers = null;

    /**
     * A started spare codec, or after a swap the previous decoder waiting for backupCreateTask to
     * reconfigure it.
     */
    protected MediaCodec backupDecoder = null;
    /**
     * Guards decoder and backupDecoder between the decoding thread and backupCreateTask.
     */
    private final Object lock = new Object();
    /**
     * Prepares a started spare codec from the current MediaConfig info so the next config buffer
     * can switch without creating one inline. If a spare already exists (the previous decoder
     * after a swap), it is reconfigured instead. A spare that fails is released, not kept.
     */
    protected final Runnable backupCreateTask = new Runnable() {
        @Override
        public void run() {
            // Read outside the lock, so the spare gets whatever info MediaConfig holds when the
            // task runs.
            final MediaInfo mediaInfo = MediaConfig.getInstance().getInfo(mediaType);

            synchronized (lock) {
                // A filter released before this ran gets no spare.
                if (decoder == null) {
                    return;
                }
                if (backupDecoder == null) {
                    try {
                        final MediaFormat mediaFormat = CodecUtil.createFormat(mediaInfo);
                        final String codecName = mediaFormat.getString(MediaFormat.KEY_MIME);
                        backupDecoder = MediaCodec.createDecoderByType(codecName);
                        backupDecoder.configure(mediaFormat, surface, null, 0);
                        backupDecoder.start();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            Log.info("MediaCodecFilter", "create backup codec(%s) = %s", codecName, backupDecoder.getName());
                        } else {
                            Log.info("MediaCodecFilter", "create backup codec(%s) = %s", codecName, backupDecoder.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A spare that failed to configure or start is not kept.
                        if (backupDecoder != null) {
                            backupDecoder.release();
                            backupDecoder = null;
                        }
                    }
                } else if (!reconfigure(backupDecoder, mediaInfo, surface)) {
                    // A spare left stopped by a failed reconfigure is not kept.
                    backupDecoder.release();
                    backupDecoder = null;
                }
            }
        }
    };
    @Override
    public String toString() {
        return String.format("codec:(%d, %d), (%d, %d, %d)", inputBuffers.length, outputBuffers.length, inputCount, outputCount, (inputCount - outputCount));
    }

    @Override
    protected void release() {
        // stop can throw, so the finally block releases any codec still set and clears both
        // fields.
        synchronized (lock) {
            try {
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                    decoder = null;
                }

                if (backupDecoder != null) {
                    backupDecoder.stop();
                    backupDecoder.release();
                    backupDecoder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // -2002 goes to handleError when stopping or releasing fails.
                handleError(-2002);
            } finally {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }

                if (backupDecoder != null) {
                    backupDecoder.release();
                    backupDecoder = null;
                }
            }
        }

        // The arrays belonged to the released codecs; super.release then returns pending Frames to
        // the pool.
        bufferInfo = null;
        inputBuffers = null;
        outputBuffers = null;
        super.release();
    }

    /**
     * Must follow start and every decoder change, since indices from dequeueInputBuffer and
     * dequeueOutputBuffer refer to these arrays.
     */
    protected final void cacheBuffers(MediaCodec codec) {
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.info(this, "codec:%s, bufferSize:%d, %d", codec.getName(), inputBuffers.length, outputBuffers.length);
        } else {
            Log.info(this, "codec:%s, bufferSize:%d, %d", codec.toString(), inputBuffers.length, outputBuffers.length);
        }
    }

    protected final MediaCodec createDecoder(MediaInfo mediaInfo, Surface surface) {
        MediaCodec codec = null;
        try {
            long timestamp = SystemClock.uptimeMillis();
            final MediaFormat mediaFormat = CodecUtil.createFormat(mediaInfo);
            final String codecName = mediaFormat.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(codecName);
            codec.configure(mediaFormat, surface, null, 0);
            codec.start();
            // bufferInfo and the arrays are set on the filter here, for this codec, even before
            // the caller stores it.
            cacheBuffers(codec);
            bufferInfo = new MediaCodec.BufferInfo();

            // A local that shadows the field: AAC reports under type 1, anything else under type
            // 2.
            int mediaType = (mediaInfo.format == MediaInfo.LITE_FORMAT_AAC) ? 1 : 2;
            String codecTitle = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                codecTitle = codec.getName();
                Log.info("MediaCodecFilter", "createDecoderByType(%s) = %s, timecost:%dms", codecName, codec.getName(), (SystemClock.uptimeMillis() - timestamp));
            } else {
                codecTitle = codec.toString();
                Log.info("MediaCodecFilter", "createDecoderByType(%s) = %s, timecost:%dms", codecName, codec.toString(), (SystemClock.uptimeMillis() - timestamp));
            }
            StatsCollector.getInstance().reportCodecName(mediaType, codecTitle);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the partly built codec is released and null is returned, so AudioSink's
            // configure leaves decoder null.
            handleError(-2000);
            if (codec != null) {
                codec.release();
            }
            codec = null;
        }

        return codec;
    }

    /**
     * Stops, configures and restarts a codec with a format built from mediaInfo, logging each
     * step's time; any exception returns false, possibly leaving the codec stopped.
     */
    protected static final boolean reconfigure(MediaCodec codec, MediaInfo mediaInfo, Surface surface) {
        try {
            long t0 = SystemClock.uptimeMillis();
            codec.stop();
            long t1 = SystemClock.uptimeMillis();
            final MediaFormat mediaFormat = CodecUtil.createFormat(mediaInfo);
            final String codecName = mediaFormat.getString(MediaFormat.KEY_MIME);
            codec.configure(mediaFormat, surface, null, 0);
            long t2 = SystemClock.uptimeMillis();
            codec.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.info("MediaCodecFilter", "configure(%s) = %s", codecName, codec.getName());
            } else {
                Log.info("MediaCodecFilter", "configure(%s) = %s", codecName, codec.toString());
            }
            long t3 = SystemClock.uptimeMillis();

            Log.warn("MediaCodecFilter", "stop():%dms, configure():%dms, start():%dms", (t1 - t0), (t2 - t1), (t3 - t2));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected int queueInput(FrameBuffer frameBuffer, int timeoutUs) {
        int ret = 0;
        int flags;

        // flags 3 marks config data, flags 1 a sync frame, and other values queue with no flags.
        if (frameBuffer.flags == 3) {
            // codec config data: switch to the prepared backup decoder if there is one
            synchronized (lock) {
                if (backupDecoder != null) {
                    // The previous decoder becomes the spare, and backupCreateTask reconfigures it
                    // for the next switch.
                    final MediaCodec temp = decoder;
                    decoder = backupDecoder;
                    backupDecoder = temp;
                } else {
                    // No spare exists yet, as on the first config buffer before backupCreateTask
                    // has run.
                    restartDecoder(MediaConfig.getInstance().getInfo(mediaType));
                }
                // The arrays must now match the codec that takes this config buffer.
                cacheBuffers(decoder);
                // Posted under the lock but run later; the task takes the same lock before
                // touching either codec.
                MainDispatcher.getInstance().post(backupCreateTask);
                flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME | MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
        } else if (frameBuffer.flags == 1) {
            flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
        } else {
            flags = 0;
        }

        // keyFrame adds the sync flag to any buffer type, config included.
        if (frameBuffer.keyFrame) {
            flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
        }

        if (decoder == null) {
            ret = -3;
        } else if (!frameBuffer.data.hasRemaining()) {
            // An empty payload takes no input buffer and is reported as -2, like a short copy.
            ret = -2;
        } else {
            int buffLen = frameBuffer.data.remaining();
            // The 100 that processInput passes becomes 102400 microseconds of wait for a free
            // slot.
            int inIndex = decoder.dequeueInputBuffer(timeoutUs * 1024);

            if (inIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inIndex];
                ((Buffer) buffer).clear();
                ((Buffer) frameBuffer.data).mark();
                // mark and reset leave the source position unchanged after the copy, so later
                // readers of frameBuffer.data still see all its bytes.
                buffer.put(frameBuffer.data);
                ((Buffer) frameBuffer.data).reset();

                if (buffer.position() != buffLen) {
                    ret = -2;
                } else {
                    TimingTracker.markStage(frameBuffer.timing, TimingTracker.ACSTAB_BEFORE_DECODE);
                    // The PTS value is multiplied by 1000 for the microsecond presentation time;
                    // for example, 40 becomes 40000.
                    decoder.queueInputBuffer(inIndex, 0, buffLen, frameBuffer.timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS] * 1000L, flags);
                }
            } else {
                Log.error(this, "[%s] dequeueInputBuffer() failed. %s, %s, %s", (mediaType == 1) ? "a" : "v",
                        toString(), downstream.toString(), FrameAllocator.getInstance().getStats(mediaType));
                // -1 makes CodecFilter drain output and try again with the same input.
                ret = -1;
            }
        }

        return ret;
    }

    /**
     * Called under lock when a config buffer arrives and no spare exists; decoder must be non-null
     * afterwards, because cacheBuffers reads it next.
     */
    protected abstract void restartDecoder(MediaInfo mediaInfo);
}
