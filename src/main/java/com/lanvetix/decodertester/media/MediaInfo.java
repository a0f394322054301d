/*
 * Mutable description of one audio or video stream, built only through create so its fields start
 * at their defaults (frame rate 30, GOP 10). isVideo decides the kind from codec or format and
 * throws for a pair it does not know. copyFrom, differsFrom and toString all branch on it, so each
 * can throw too, and each copies, compares or prints only the fields of that kind.
 */
package com.lanvetix.decodertester.media;

/***
 * 视频相关解码信息
 */
public final class MediaInfo {
    public int format = 0;
    public int codec = 0;
    public int bitrate = 0;
    public int profile = 0;
    public int channels = 0;
    public int bitsPerSample = 0;
    public int samples = 0;
    public int sampleRate = 0;
    public int frameRate = 30;
    public int gopSize = 10;
    public int width = 0;
    public int height = 0;
    public int maxWidth = 0;
    public int maxHeight = 0;
    public int area = 0;

    public MediaInfo reset() {
        this.format = 0;
        this.codec = 0;
        this.bitrate = 0;
        this.profile = 0;
        this.channels = 0;
        this.bitsPerSample = 0;
        this.samples = 0;
        this.sampleRate = 0;
        this.frameRate = 30;
        this.gopSize = 10;
        this.width = 0;
        this.height = 0;
        this.maxWidth = 0;
        this.maxHeight = 0;
        this.area = 0;
        return this;
    }

    // static methods
    public static MediaInfo create() {
        MediaInfo result = new MediaInfo();
        result.reset();
        return result;
    }

    public static boolean isValidFormat(MediaInfo info) {
        boolean valid = false;
        // Accepts formats 1 to 6 inclusive, so 0 and anything above the raw I420 value are
        // invalid.
        if ((info.format > LITE_FORMAT_AUDIO_INVALID)
                && (info.format <= LITE_FORMAT_RAW_I420)
        ) {
            valid = true;
        }
        return valid;
    }

    public static boolean isVideo(MediaInfo info) {
        boolean isVideo = true;
        // Audio is tested first: codec 61 or the AAC format means audio whatever else is set.
        // Otherwise codec 31 or 53, or an H265, NV21 or I420 format, means video, and anything
        // else throws.
        if ((info.codec == 61)
                || (info.format == LITE_FORMAT_AAC)) {
            isVideo = false;
        } else if ((31 != info.codec)
                && (53 != info.codec)
                && (LITE_FORMAT_H265 != info.format)
                && (LITE_FORMAT_RAW_NV21 != info.format)
                && (LITE_FORMAT_RAW_I420 != info.format)
                ) {
            throw new RuntimeException("unknown media type.");
        }
        return isVideo;
    }

    public boolean isValid() {
        return isValidFormat(this);
    }

    public MediaInfo copyFrom(MediaInfo other) {
        // Only the fields of the detected kind are copied; all others keep their old values.
        if (MediaInfo.isVideo(other)) {
            this.format = other.format;
            this.codec = other.codec;
            this.profile = other.profile;
            this.bitrate = other.bitrate;
            this.width = other.width;
            this.height = other.height;
            // Max size is at least the actual size, and area falls back to the max values just
            // written, e.g. width 1280 and height 720 with no max or area give 1280 x 720 and area
            // 921600.
            this.maxWidth = (other.maxWidth > other.width) ?
                    other.maxWidth : other.width;
            this.maxHeight = (other.maxHeight > other.height) ?
                    other.maxHeight : other.height;
            this.area  = (other.area > 0) ? other.area : (maxWidth * maxHeight);
        } else {
            this.format = other.format;
            this.codec = other.codec;
            this.profile = other.profile;
            this.bitrate = other.bitrate;
            this.sampleRate = other.sampleRate;
            this.channels = other.channels;
            this.samples = other.samples;
            this.bitsPerSample = other.bitsPerSample;
        }
        return this;
    }
    public boolean differsFrom(MediaInfo info) {
        boolean differs = false;
        // A format change always counts. For video, size and max size count only when the argument
        // gives positive values, so 0 x 0 matches anything; for audio, sample rate or channels
        // count. The kind is taken from the argument.
        if(this.format != info.format ||
                (
                        MediaInfo.isVideo(info) ?

                                ((info.width > 0 && info.height > 0) && (this.width != info.width || this.height != info.height)) ||
                                        ((info.maxWidth > 0 && info.maxHeight > 0) && (this.maxWidth != info.maxWidth || this.maxHeight != info.maxHeight))

                                :

                                (this.sampleRate != info.sampleRate || info.channels != this.channels)
                )
                ) {
            differs = true;
        }
        return differs;
    }



    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Throws like isVideo for an unknown codec and format, so printing a freshly reset
        // instance throws.
        if (MediaInfo.isVideo(this)) {
            builder.append("MediaInfo: Video").append(",");
            builder.append("codec = ").append(this.codec).append(",");
            builder.append("profile = ").append(this.profile).append(",");
            builder.append("bitrate = ").append(this.bitrate).append(",");
            builder.append("width = ").append(this.width).append(",");
            builder.append("height = ").append(this.height).append(".");
        } else {
            builder.append("MediaInfo: Audio").append(",");
            builder.append("codec = ").append(this.codec).append(",");
            builder.append("profile = ").append(this.profile).append(",");
            builder.append("bitrate = ").append(this.bitrate).append(",");
            builder.append("sampleRate = ").append(this.sampleRate).append(",");
            builder.append("channels = ").append(this.channels).append(",");
            builder.append("samples = ").append(this.samples).append(",");
            builder.append("bitsPerSample = ").append(this.bitsPerSample).append(".");
        }
        return builder.toString();
    }

    private MediaInfo() {
    }

    /**
     * Format codes stored in format and checked by isValidFormat and isVideo.
     */
    public static final int LITE_FORMAT_AUDIO_INVALID = 0;
    public static final int LITE_FORMAT_AAC = 1;
    public static final int LITE_FORMAT_H265 = 4;
    public static final int LITE_FORMAT_RAW_NV21 = 5;
    public static final int LITE_FORMAT_RAW_I420 = 6;
}
