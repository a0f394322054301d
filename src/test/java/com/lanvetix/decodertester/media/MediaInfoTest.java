/*
 * Checks copyFrom and differsFrom for video (codec 31, format 3) and audio (codec 61, format 1)
 * MediaInfo, and that isVideo throws when an info has no type.
 */
package com.lanvetix.decodertester.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {

    private static MediaInfo video(int width, int height) {
        MediaInfo info = MediaInfo.create();
        info.codec = 31;
        info.format = 3;
        info.width = width;
        info.height = height;
        return info;
    }

    private static MediaInfo audio(int sampleRate, int channels) {
        MediaInfo info = MediaInfo.create();
        info.codec = 61;
        info.format = 1;
        info.sampleRate = sampleRate;
        info.channels = channels;
        return info;
    }

    @Test
    public void copiesVideoWithItsMaximumSizeAndAreaDerived() {
        // With max size and area unset in the source, the copy takes the max from width and
        // height, and the area 1280 × 720 = 921600.
        MediaInfo copy = MediaInfo.create().copyFrom(video(1280, 720));
        assertEquals(1280, copy.maxWidth);
        assertEquals(720, copy.maxHeight);
        assertEquals(921600, copy.area);

        // When the source sets maxWidth and area, they are copied as given: area 5 is not
        // recomputed from the size.
        MediaInfo padded = video(1280, 720);
        padded.maxWidth = 1536;
        padded.area = 5;
        copy.copyFrom(padded);
        assertEquals(1536, copy.maxWidth);
        assertEquals(5, copy.area);
    }

    @Test
    public void copiesOnlyTheAudioFieldsOfAudio() {
        // Copying audio over video changes format, rate and channels but leaves width at 320.
        MediaInfo copy = MediaInfo.create().copyFrom(video(320, 240)).copyFrom(audio(44100, 2));
        assertEquals(1, copy.format);
        assertEquals(44100, copy.sampleRate);
        assertEquals(2, copy.channels);
        assertEquals(320, copy.width);
    }

    @Test
    public void differsByFormatAndByTheFieldsOfItsType() {
        MediaInfo current = MediaInfo.create().copyFrom(video(320, 240));
        assertFalse(current.differsFrom(video(320, 240)));
        // A size of 0×0 does not count as a difference; 640×480 does, and an audio info differs by
        // its format.
        assertFalse("sizes count only when positive", current.differsFrom(video(0, 0)));
        assertTrue(current.differsFrom(video(640, 480)));
        assertTrue(current.differsFrom(audio(44100, 1)));

        MediaInfo sound = MediaInfo.create().copyFrom(audio(44100, 1));
        assertFalse(sound.differsFrom(audio(44100, 1)));
        // Audio infos are compared by sample rate and by channel count.
        assertTrue(sound.differsFrom(audio(48000, 1)));
        assertTrue(sound.differsFrom(audio(44100, 2)));
    }

    @Test
    public void refusesAnUnknownType() {
        // A freshly created info has no type, so isVideo throws.
        assertThrows(RuntimeException.class, () -> MediaInfo.isVideo(MediaInfo.create()));
    }
}
