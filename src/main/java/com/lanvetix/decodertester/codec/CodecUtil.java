/*
 * Static helpers for MediaCodec setup. One rounds a value up to a power-of-two multiple. Another
 * turns a MediaInfo into an AAC audio or AVC/HEVC video MediaFormat. The class also holds the
 * four-byte start code and a descending table of sample rates.
 */
package com.lanvetix.decodertester.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.lanvetix.decodertester.media.MediaInfo;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CodecUtil {
    /**
     * NAL start code 0x 00 00 00 01
     */
    public static final byte[] NAL_START_CODE = new byte[]{0x00, 0x00, 0x00, 0x01};

    private static final int[] SAMPLE_RATES = new int[]{
            96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * Rounds num up to the next multiple of to, which must be a power of two for the mask to work.
     * For example, align(1000, 16) gives 1015 & ~15 = 1008.
     */
    public static long align(long num, long to) {
        return (num + (to - 1)) & (~(to - 1));
    }

    /**
     * Only three format codes produce a format, and any other code returns null.
     */
    public static MediaFormat createFormat(MediaInfo info) {
        MediaFormat format = null;

        if (info.format == MediaInfo.LITE_FORMAT_AAC) {
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, info.sampleRate, info.channels);

            // With the ADTS flag at 0 the decoder expects raw AAC frames without ADTS headers.
            format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, info.profile);

        } else if (info.format == 3) {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, info.width, info.height);
            // Flexible YUV 4:2:0 leaves the exact output layout to the codec.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        } else if (info.format == MediaInfo.LITE_FORMAT_H265) {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, info.width, info.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }

        return format;
    }

}
