/*
 * Checks that the codec helper builds a MediaFormat only for format numbers 1, 3 and 4, and that
 * align rounds a value up to a multiple. Runs under Robolectric so MediaFormat works off a device.
 */
package com.lanvetix.decodertester.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import com.lanvetix.decodertester.media.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {

    /**
     * Fills one MediaInfo with both audio and video fields so that one builder serves every format
     * number and only the format changes between calls.
     */
    private static MediaFormat format(int format) {
        MediaInfo info = MediaInfo.create();
        info.format = format;
        info.sampleRate = 44100;
        info.channels = 2;
        info.profile = 2;
        info.width = 320;
        info.height = 240;
        return CodecUtil.createFormat(info);
    }

    @Test
    public void createsTheFormatOfAacAvcAndHevcOnly() {
        MediaFormat aac = format(1);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, aac.getString(MediaFormat.KEY_MIME));
        assertEquals(44100, aac.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, aac.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // The built AAC format is expected to mark its input as not ADTS.
        assertEquals(0, aac.getInteger(MediaFormat.KEY_IS_ADTS));
        assertEquals(2, aac.getInteger(MediaFormat.KEY_AAC_PROFILE));

        MediaFormat avc = format(3);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, avc.getString(MediaFormat.KEY_MIME));
        assertEquals(320, avc.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, avc.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, format(4).getString(MediaFormat.KEY_MIME));

        // Format numbers 0 and 2 get no format at all.
        assertNull(format(0));
        assertNull(format(2));
    }

    @Test
    public void alignsUpToAPowerOfTwo() {
        // 1080 rounds up to 1088, the next multiple of 16 (68 × 16); a value already aligned stays
        // the same, and 0 stays 0.
        assertEquals(1088, CodecUtil.align(1080, 16));
        assertEquals(1088, CodecUtil.align(1088, 16));
        assertEquals(0, CodecUtil.align(0, 16));
    }
}
