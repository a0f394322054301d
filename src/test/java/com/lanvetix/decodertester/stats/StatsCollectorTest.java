/*
 * Feeds the shared StatsCollector one set of figures and checks the report text. It then starts a
 * new report and checks that counts and averages are back at zero.
 */
package com.lanvetix.decodertester.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.decodertester.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {
    private final StatsCollector stats = StatsCollector.getInstance();

    @Test
    public void reportsTheFiguresAndAveragesOfEachTrack() {
        stats.startReport(RuntimeEnvironment.getApplication());
        // The second argument is a result code: for audio, 0 counts as presented and 3 as dropped
        // before presenting; for video, 1 counts as dropped before decoding and 2 as not decoded.
        stats.recordFrame(1, 0);
        stats.recordFrame(1, 0);
        stats.recordFrame(1, 3);
        stats.recordFrame(2, 1);
        stats.recordFrame(2, 2);
        // Averages are the mean of the samples: (10 + 15) / 2 = 12.5 ms for audio, 40.0 ms for
        // video, and (3 + 4) / 2 = 3.5 ms for present time.
        stats.recordDecodeTime(1, 10);
        stats.recordDecodeTime(1, 15);
        stats.recordDecodeTime(2, 40);
        stats.recordPresentTime(3);
        stats.recordPresentTime(4);
        // The report keeps the highest pending count, 5, not the latest, 1.
        stats.reportPending(2, 5);
        stats.reportPending(2, 1);
        stats.setCodecName(2, "H264");
        stats.reportCodecName(2, "decoder.avc");
        stats.reportFormat(2, "TEXTURE");
        stats.setEglVersion("1.4");

        String report = stats.getReport();
        assertEquals(2, Host.figure(report, "Audio", "frames presented"));
        assertEquals(1, Host.figure(report, "Audio", "frames dropped before presenting"));
        assertEquals(1, Host.figure(report, "Video", "frames dropped before decoding"));
        assertEquals(1, Host.figure(report, "Video", "frames not decoded"));
        assertTrue(report, report.contains("average decode time: 12.5 ms"));
        assertTrue(report, report.contains("average decode time: 40.0 ms"));
        assertTrue(report, report.contains("average present time: 3.5 ms"));
        assertEquals(5, Host.figure(report, "Video", "most frames pending"));
        // Codec, decoder and output format appear together, joined by <br>.
        assertTrue(report, report.contains("codec: H264<br>decoder: decoder.avc<br>output format: TEXTURE"));
        assertTrue(report, report.contains("version: 1.4"));
        assertTrue(report, report.contains("model: "));

        // A new startReport clears everything: 0 frames presented and an average of 0.0 ms with no
        // samples.
        stats.startReport(RuntimeEnvironment.getApplication());
        report = stats.getReport();
        assertEquals(0, Host.figure(report, "Audio", "frames presented"));
        assertTrue(report, report.contains("average decode time: 0.0 ms"));
    }
}
