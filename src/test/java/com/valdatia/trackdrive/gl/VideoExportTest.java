/*
 * Checks the video export end to end over the demo drive. Each render writes a synthetic MP4 into
 * the drive's folder, runs VideoExportThread on it and collects the message codes its handler
 * receives. The shadows listed on the class record the rendered frames and count open codecs,
 * extractors, surfaces and contexts, so a test can check frame times, the order of samples in the
 * written file and that every resource was let go. The last test drives DataInterpolator directly
 * with a hand-built TrackSession to pin down how gauges interpolate between samples and clamp at
 * both ends. demoDrive runs before each test and supplies the track row and its folder.
 */
package com.valdatia.trackdrive.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valdatia.trackdrive.TrackTable;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.m.DemoDatabaseInstaller;

import app.lifecycle.StorageManager;
import standin.video.Mp4Clip;
import standin.video.ShadowStandinCodec;
import standin.video.ShadowStandinExtractor;
import standin.video.StandinGpu;
import testutil.LinkedApp;
import testutil.Tracks;

/** The rules the render rests on, over the archive's demo drive with a clip filmed for it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinExtractor.class, ShadowStandinCodec.class, ShadowStandinCodec.ShadowTexture.class,
        StandinGpu.ShadowEgl.class, StandinGpu.ShadowEglExt.class, StandinGpu.ShadowGles.class, StandinGpu.ShadowGlUtils.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // The first track row after the demo install, reloaded before every test; render adds
    // videoName to it, so no test sees another's change.
    private ContentValues demo;
    // External storage root plus the app folder name plus the track filename; the clip and the
    // drive's .dat file live here, and the export is written beside it in the parent folder.
    private File folder;

    @Before
    public void demoDrive() {
        LinkedApp.freshData();
        Tracks.phone();
        new DemoDatabaseInstaller(app).installIfNeeded();
        // Every test works on index 0 only, the drive the demo install provides.
        demo = TrackTable.loadTracks().get(0);
        folder = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName() + demo.getAsString("filename"));
    }

    /** Films a clip for the demo drive and renders it; returns what the handler got. */
    private List<Integer> render(int width, int height, long durationUs) throws Exception {
        // The export finds the clip by this name; it matches the clip.mp4 written on the next
        // line.
        demo.put("videoName", "clip");
        // At 25 frames a second frame k starts at 40 ms × k, which the first test's timestamps
        // rely on.
        Mp4Clip.write(new File(folder, "clip.mp4"), width, height, 25, 44100, 1, durationUs);
        List<Integer> got = new ArrayList<>();
        // Bound to the main looper, so messages reach got only when the test idles that looper on
        // its own thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        };
        VideoExportThread export = new VideoExportThread(app, demo, handler);
        export.start();
        // While the export thread runs, keep draining the main looper so progress messages are
        // delivered; the sleep in the update clause keeps the loop from spinning, and wall time is
        // capped at 60 s.
        for (long end = System.currentTimeMillis() + 60000; export.isAlive() && System.currentTimeMillis() < end; Thread.sleep(1))
            shadowOf(Looper.getMainLooper()).idle();
        // A last idle after the join delivers anything posted just before the thread ended.
        export.join(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the 60 s cap ran out with the export still running.
        assertFalse(export.isAlive());
        return got;
    }

    @Test
    public void everyFrameKeepsItsTimeAndTheProgressCountsUpOncePerPercent() throws Exception {
        // 4 s at 25 frames a second: the frame at 40 ms × k is k % of the clip
        List<Integer> got = render(1280, 720, 4000000);
        // Progress must be exactly 1 to 100 in order, with no repeat or gap: 100 frames, one
        // message per percent.
        List<Integer> percent = new ArrayList<>();
        for (int p = 1; p <= 100; p++) percent.add(p);
        assertEquals(percent, got);

        List<StandinGpu.Frame> frames = StandinGpu.frames();
        assertEquals(100, frames.size());
        // Times are in nanoseconds: frame k at k × 40,000,000 ns, so frame 25 is at exactly 1 s.
        for (int k = 0; k < 100; k++) assertEquals(k * 40000000L, frames.get(k).timeNs);
        // in the file: the frames in their order, the sound up to the frame before it (one AAC frame of 23 ms late at most)
        File out = new File(folder.getParentFile(), demo.getAsString("filename") + "_export.mp4");
        long video = -1;
        int frameCount = 0;
        // The output is read as ASCII lines, one sample each, with its time in microseconds as the
        // second space-separated token; lines starting "frame " are video, all others sound.
        for (String line : new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).split("\n")) {
            long t = Long.parseLong(line.split(" ")[1]);
            if (line.startsWith("frame ")) {
                // Video times must be consecutive multiples of 40,000 µs, so a dropped or
                // reordered frame fails here.
                assertEquals(frameCount++ * 40000L, t);
                video = t;
            } else {
                // Sound may lead the last frame by at most 23,220 µs, about 1024 samples at 44.1
                // kHz; before the first frame video is -1, so early sound must stay below 23,220
                // µs.
                assertTrue(line + " after the frame at " + video, t <= video + 23220);
            }
        }
        assertEquals(100, frameCount);
        // Zero only if every codec, extractor, EGL surface and context opened for the export has
        // been released.
        assertEquals(0, ShadowStandinCodec.openCount() + ShadowStandinExtractor.openCount() + StandinGpu.liveSurfaces()
                + StandinGpu.liveContexts());
    }

    @Test
    public void aClipBelow720LinesIsRefusedAndLetGo() throws Exception {
        // A 480-line clip brings the single code -2 and no progress, and no extractor is left
        // open.
        assertEquals(List.of(-2), render(640, 480, 1000000));
        assertEquals(0, ShadowStandinExtractor.openCount());
    }

    @Test
    public void aDriveWhoseDataCannotBeReadEndsAsNotLoaded() throws Exception {
        // the drive's file broke off after its first kilobyte
        java.io.RandomAccessFile dat = new java.io.RandomAccessFile(new File(folder, demo.getAsString("filename") + ".dat"), "rw");
        // Cutting the .dat to 1000 bytes makes the drive unreadable; the handler then gets only
        // -10 and no extractor stays open.
        dat.setLength(1000);
        dat.close();
        assertEquals(List.of(-10), render(1280, 720, 1000000));
        assertEquals(0, ShadowStandinExtractor.openCount());
    }

    @Test
    public void gaugesBlendTheSamplesAroundThePositionAndHoldAtTheEnd() {
        // a drive speeding up by 10 km/h every 200 ms sample
        TrackSession track = new TrackSession(app, demo);
        // Sample i reads 10·i km/h at 5000 + 200·i ms, so sample 29 is 290 km/h at 10,800 ms.
        track.setSampleCount(30);
        track.speeds = new float[30];
        track.times = new long[30];
        for (int i = 0; i < 30; i++) {
            track.speeds[i] = 10 * i;
            track.times[i] = 5000 + 200 * i;
        }
        // the video began 120 ms after the first sample: its 30 ms are 150 ms into the drive
        track.elapsedTime = 5120;
        DataInterpolator d = new DataInterpolator(track);
        d.setPosition(30);
        // Position 30 is drive time 5150 ms, three quarters of the way from sample 0 (0 km/h) to
        // sample 1 (10 km/h): 7.5.
        assertEquals(7.5, d.speedKmh, 0.01);
        d.setPosition(1880);
        // 1880 + 5120 = 7000 ms falls exactly on sample 10.
        assertEquals(100, d.speedKmh, 0.01);
        // 100 km/h on the mph dial (120 mph at 165°, 200 mph at 220°), and 250 km/h past 120 mph
        assertEquals(100 / 1.609344 / 120 * 165, d.needleAngle, 0.01);
        d.setPosition(4880);
        // 4880 ms lands on sample 25: 250 km/h is 155.3 mph, so 165 + 35.3 / 80 × 55 ≈ 189.3°.
        assertEquals(165 + (250 / 1.609344 - 120) / 80 * 55, d.needleAngle, 0.01);
        // past the end it holds the start of the last segment
        d.setPosition(100000);
        // 280 km/h is sample 28, the start of the last segment (28 to 29), not the final 290.
        assertEquals(280, d.speedKmh, 0.01);
        // a video begun 9 s after the drive counts from 5 s, one begun before it from 0
        track.elapsedTime = 14000;
        // The 9000 ms offset is held to 5000, so position 0 is drive time 10,000 ms, sample 25:
        // 250 km/h.
        d = new DataInterpolator(track);
        d.setPosition(0);
        assertEquals(250, d.speedKmh, 0.01);
        // A start before the first sample counts from offset 0, which is sample 0: 0 km/h.
        track.elapsedTime = 4000;
        d = new DataInterpolator(track);
        d.setPosition(0);
        assertEquals(0, d.speedKmh, 0.01);

        // a drive of a single sample shows that sample
        track.setSampleCount(1);
        // Only the count shrinks; the 30-long arrays stay, but a single sample must still give
        // segment 0 and its own speed.
        d.setPosition(400);
        assertEquals(0, d.segmentIndex);
        assertEquals(0, d.speedKmh, 0.01);
    }
}
