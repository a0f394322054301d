/*
 * Collects one run's playback figures into per-track records and renders them as an HTML report.
 * Every method is synchronized on the singleton, so getReport sees the figures the reporting
 * threads have written so far as one set. startReport replaces all figures and rebuilds the device
 * description; the report lists Audio, then Video, then EGL and the device.
 */
package com.lanvetix.decodertester.stats;

import android.content.Context;
import android.text.TextUtils;

import com.lanvetix.decodertester.device.DeviceUtils;

import java.util.Locale;

/**
 * Figures of one playback run, fed by the decoder, the pipeline and the renderer from their own
 * threads, and the report of them. Track types index the figures: 1 audio, 2 video.
 */
public final class StatsCollector {
    /**
     * Indexed by the frame states TimingTracker reports.
     */
    private static final String[] STATE_NAMES = new String[]{
            "presented",
            "dropped before decoding",
            "not decoded",
            "dropped before presenting"
    };

    /**
     * One track's figures: frames counts frames per state, and decodeTotal over decodeCount gives
     * the average decode time.
     */
    private static final class Track {
        String codec = "";
        String decoder = "";
        String format = "";
        final long[] frames = new long[STATE_NAMES.length];
        long decodeTotal = 0;
        long decodeCount = 0;
        long maxPending = 0;
    }

    private static final StatsCollector instance = new StatsCollector();

    /**
     * Slot 0 is null so types 1 and 2 index directly; type 0 throws NullPointerException, and
     * types past 2 throw ArrayIndexOutOfBoundsException.
     */
    private Track[] tracks = new Track[]{null, new Track(), new Track()};
    private long presentTotal = 0;
    private long presentCount = 0;
    private String eglVersion = "";
    private String device = "";

    private StatsCollector() {
    }

    public static StatsCollector getInstance() {
        return instance;
    }

    /**
     * Starts a new run: the last run's figures are dropped and the device is read again.
     */
    public synchronized void startReport(Context context) {
        // New Track objects instead of clearing the old ones, so nothing from the previous run
        // carries over.
        tracks = new Track[]{null, new Track(), new Track()};
        presentTotal = 0;
        presentCount = 0;
        eglVersion = "";
        // The device part is built once per run here, already as HTML lines.
        device = line("model", DeviceUtils.getModel())
                + line("Android", DeviceUtils.getAndroidVersion() + " (SDK " + DeviceUtils.getSdkVersion() + ")")
                + line("hardware", DeviceUtils.getHardware())
                + line("CPU", DeviceUtils.getCpuInfo())
                + line("memory", DeviceUtils.getMemTotal())
                + line("kernel", DeviceUtils.getKernelVersion())
                + line("resolution", DeviceUtils.getResolution(context))
                + line("density", DeviceUtils.getDensityDpi(context) + " dpi")
                + line("OpenGL ES", DeviceUtils.getOpenGlVersion(context))
                + line("device id", DeviceUtils.getDeviceId(context));
    }

    /**
     * The codec the stream's profile names.
     */
    public synchronized void setCodecName(int type, String name) {
        tracks[type].codec = name;
    }

    /**
     * The decoder MediaCodec chose.
     */
    public synchronized void reportCodecName(int type, String name) {
        tracks[type].decoder = name;
    }

    /**
     * The decoder's output format.
     */
    public synchronized void reportFormat(int type, String name) {
        tracks[type].format = name;
    }

    public synchronized void reportPending(int type, long count) {
        // Keeps the highest count reported, not the latest.
        tracks[type].maxPending = Math.max(tracks[type].maxPending, count);
    }

    public synchronized void recordFrame(int type, int state) {
        // state must be 0 to 3, the indexes of STATE_NAMES; anything else throws
        // ArrayIndexOutOfBoundsException.
        tracks[type].frames[state]++;
    }

    public synchronized void recordDecodeTime(int type, long ms) {
        tracks[type].decodeTotal += ms;
        tracks[type].decodeCount++;
    }

    /**
     * Present time has no track; it is printed only in the Video part.
     */
    public synchronized void recordPresentTime(long ms) {
        presentTotal += ms;
        presentCount++;
    }

    public synchronized void setEglVersion(String version) {
        eglVersion = version;
    }

    /**
     * The report as HTML.
     */
    public synchronized String getReport() {
        StringBuilder html = new StringBuilder();
        // Starts at 1 to skip the empty slot; type 1 prints as Audio and 2 as Video.
        for (int type = 1; type < tracks.length; ++type) {
            Track track = tracks[type];
            html.append("<b>").append(type == 1 ? "Audio" : "Video").append("</b><br>")
                    .append(line("codec", track.codec))
                    .append(line("decoder", track.decoder))
                    .append(line("output format", track.format));
            for (int state = 0; state < STATE_NAMES.length; ++state) {
                html.append(line("frames " + STATE_NAMES[state], track.frames[state]));
            }
            html.append(line("average decode time", average(track.decodeTotal, track.decodeCount)));
            if (type == 2) {
                html.append(line("average present time", average(presentTotal, presentCount)));
            }
            html.append(line("most frames pending", track.maxPending)).append("<br>");
        }
        html.append("<b>EGL</b><br>").append(line("version", eglVersion)).append("<br>");
        html.append("<b>Device</b><br>").append(device);
        return html.toString();
    }

    private static String average(long total, long count) {
        // Locale.US keeps a dot as the decimal point on any device locale; no samples gives 0.0
        // ms, and 25 ms over 10 frames gives 2.5 ms.
        return String.format(Locale.US, "%.1f ms", (count == 0) ? 0.0 : ((double) total / count));
    }

    private static String line(String name, Object value) {
        // Only the value is HTML-escaped; names go in as written, and a null value prints as the
        // text null.
        return name + ": " + TextUtils.htmlEncode(String.valueOf(value)) + "<br>";
    }
}
