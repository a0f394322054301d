/*
 * Lookup tables turning numeric codes into names for logs, where the array index is the code:
 * player states 0 to 7 (Ready through Fatal), pixel or sample formats, and codecs. Player uses
 * stateNames in its warnings.
 */
package com.lanvetix.decodertester.player;

/**
 * media names
 **/
public final class MediaNames {

    public static final String[] stateNames = new String[]{
            "Ready",
            "Playing",
            "Ended",
            "Paused",
            "Stopped",
            "Error",
            "Invalid",
            "Fatal"
    };

    public static final String[] formatNames = new String[]{
            "NONE",
            "PCM",
            "RGB",
            "RGBA",
            "I420",
            "NV12",
            "TEXTURE"
    };

    public static final String[] codecNames = new String[]{
            "NONE",
            "AAC",
            "MPEG4",
            "H264",
            "HEVC"
    };

}
