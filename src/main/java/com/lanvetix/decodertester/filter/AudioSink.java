/*
 * Decodes audio with a MediaCodec built in configure and hands each decoded buffer downstream.
 * CodecFilter drives dequeueOutput, and each ready output is paired with the oldest Frame in
 * pendingQueue, which CodecFilter.decodeFrame fills in input order. A format change updates the
 * shared mediaInfo and sends "setProfile" downstream, where SyncComponent rebuilds its AudioTrack.
 */
package com.lanvetix.decodertester.filter;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.media.TimingTracker;
import com.lanvetix.decodertester.player.MediaNames;
import com.lanvetix.decodertester.stats.StatsCollector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class AudioSink extends MediaCodecFilter {
    @Override
    protected void configure(MediaInfo mediaInfo) {
        // No surface is given, so decoded audio stays in codec output buffers that dequeueOutput
        // reads.
        decoder = createDecoder(mediaInfo, null);

        super.configure(mediaInfo);
    }

    @Override
    protected void restartDecoder(MediaInfo mediaInfo) {
        // inputCount is incremented before input is queued, so the first config buffer keeps the
        // codec from configure and only later ones reconfigure it.
        if (inputCount > 1) {
            flushQueue();
            reconfigure(decoder, mediaInfo, null);
        }
    }

    @Override
    protected int dequeueOutput(int timeout_us) {
        int result = 0;

        // The timeout is scaled by 1024 into the microseconds MediaCodec takes; queryOutput passes
        // 0, so this poll does not wait.
        int nOutIndex = decoder.dequeueOutputBuffer(bufferInfo, timeout_us * 1024);
        if (nOutIndex >= 0) {
            Frame frame = pendingQueue.poll();
            if (frame != null) {
                ByteBuffer byteBuffer = outputBuffers[nOutIndex];
                // Narrows the buffer to the valid bytes; for example, offset 0 and size 4096 give
                // position 0 and limit 4096.
                if (byteBuffer.remaining() != bufferInfo.size) {
                    ((Buffer) byteBuffer).position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
                }
                frame.applyInfo(mediaInfo);
                frame.data = byteBuffer;
                outputCount++;
                TimingTracker.markStage(frame.timing, TimingTracker.ACSTAB_AFTER_DECODE);

                // The codec gets this buffer back on the next line, so downstream must be done
                // with its bytes when this returns; SyncComponent copies them.
                downstream.decodeFrame(frame);

                decoder.releaseOutputBuffer(nOutIndex, false);
            } else {
                // No Frame waits for this output, so it goes straight back to the codec.
                decoder.releaseOutputBuffer(nOutIndex, false);
                // -2, like -1, ends the drain loop in CodecFilter.decodeFrame, while 0 keeps it
                // polling.
                result = -2;
            }
        } else if (nOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Output indices refer to the current array, so it must be refreshed before the next
            // output is read.
            outputBuffers = decoder.getOutputBuffers();
            Log.info("AudioHwDecodeFilter", "INFO_OUTPUT_BUFFERS_CHANGED. outputBufferSize:%d", outputBuffers.length);
        } else if (nOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat mf = decoder.getOutputFormat();
            Log.info("AudioHwDecodeFilter", "INFO_OUTPUT_FORMAT_CHANGED: " + mf);
            mediaInfo.format = 1;
            mediaInfo.sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mediaInfo.channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mediaInfo.profile = mf.containsKey(MediaFormat.KEY_AAC_PROFILE) ? mf.getInteger(MediaFormat.KEY_AAC_PROFILE) : 0;
            mediaInfo.bitrate = mf.containsKey(MediaFormat.KEY_BIT_RATE) ? mf.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
            if (downstream != null) {
                // passdown is false, so only the immediate downstream handles the event.
                downstream.handleEvent("setProfile", mediaInfo, false);
            }
            StatsCollector.getInstance().reportFormat(1, MediaNames.formatNames[mediaInfo.format]);
        } else {
            // Any other negative index, such as try-again-later, returns -1 and stops the caller's
            // drain loop.
            result = -1;
        }

        return result;
    }

}
