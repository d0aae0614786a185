package com.valdatia.trackdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.commons.CoverFlow;
import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.archiv.LadeBildschirm;
import com.valdatia.trackdrive.videorender.gl.RenderActivity;

import app.lifecycle.StorageManager;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import standin.gps.StandinGps;
import standin.video.Mp4Clip;
import standin.video.ShadowStandinCamera;
import standin.video.ShadowStandinCodec;
import standin.video.ShadowStandinExtractor;
import standin.video.StandinGpu;
import testutil.Screenshot;
import testutil.Tracks;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class, ShadowStandinCamera.class,
        ShadowStandinExtractor.class, ShadowStandinCodec.class, ShadowStandinCodec.ShadowTexture.class, StandinGpu.ShadowEgl.class,
        StandinGpu.ShadowEglExt.class, StandinGpu.ShadowGles.class, StandinGpu.ShadowGlUtils.class},
        qualifiers = "w640dp-h360dp-land-hdpi", instrumentedPackages = {"com.valdatia.trackdrive", "app.dongle"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderVideoTest {

    /** The car idles, pulls away, drives 50 km/h, brakes to a stop. */
    static final String PROFILE = "coolant=90; 0 0 850 on; 8 0 850 on; 14 50 2200 on; 24 50 2200 on; 30 0 850 on; 900 0 850 on";

    @After
    public void parked() {
        StandinGps.stop();
    }

    @Test
    public void aRecordedDriveIsRenderedWithItsGaugesFromTheArchive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a drive with video, saved
        ActivityController<TrackDriveV2> drive = Tracks.driveWithVideo(PROFILE);
        StandinDongle dongle = StandinDongle.at(StandinDongle.DEFAULT_MAC);
        while (dongle.carTime() < 32) StandinDongle.advance(1000);
        drive.get().findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        StandinDongle.advance(1000);
        drive.pause().stop().destroy();

        // the archive: the recorded drive (beside the demo drive), render from the video dialog
        LadeBildschirm archive = Robolectric.buildActivity(LadeBildschirm.class).setup().get();
        List<ContentValues> tracks = ReflectionHelpers.getField(archive, "tracks");
        int recorded = 0;
        while (!tracks.get(recorded).getAsString("filename").endsWith("(Kombi)")) recorded++;
        ContentValues track = tracks.get(recorded);
        ((CoverFlow) archive.findViewById(R.id.coverflow_custom)).setSelection(recorded);
        archive.findViewById(R.id.save_video).performClick();
        // The video dialog's negative button leads to rendering.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        Intent render = shadowOf(archive).getNextStartedActivity();
        assertEquals(RenderActivity.class.getName(), render.getComponent().getClassName());

        RenderActivity screen = Robolectric.buildActivity(RenderActivity.class, render).setup().get();
        TextView status = screen.findViewById(R.id.render_status);
        ProgressBar progress = screen.findViewById(R.id.render_progress);
        int halfway = -1;
        String name = track.getAsString("filename");
        String done = app.getString(R.string.render_done, name + "_export.mp4");
        // Waits at most 120 s of wall time; until done, every status seen must be a rendering
        // message.
        for (long end = System.currentTimeMillis() + 120000; !status.getText().toString().equals(done); ) {
            assertTrue(status.getText().toString(), System.currentTimeMillis() < end
                    && status.getText().toString().startsWith("Rendering the video"));
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first time progress reaches 50 % are the status text checked and the screen
            // saved.
            if (halfway < 0 && progress.getProgress() >= 50) {
                halfway = progress.getProgress();
                assertEquals(app.getString(R.string.render_running, halfway), status.getText().toString());
                Screenshot.save(screen, Screenshot.file("td_render_running"));
            }
            // Gives the render threads time between main looper passes.
            Thread.sleep(1);
        }
        Screenshot.save(screen, Screenshot.file("td_render_done"));
        assertEquals(100, progress.getProgress());
        assertEquals(app.getString(R.string.render_close), ((TextView) screen.findViewById(R.id.render_button)).getText().toString());

        // the file: every frame of the clip, drawn with its gauges, and the clip's sound
        File folder = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName());
        File out = new File(folder, name + "_export.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
        List<Mp4Clip.Track> clip = Mp4Clip.read(new File(new File(folder, name), track.getAsString("videoName") + ".mp4"));
        List<String> frames = new ArrayList<>(), sound = new ArrayList<>();
        for (String line : new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).split("\n"))
            (line.startsWith("frame ") ? frames : sound).add(line);
        assertEquals(clip.get(0).samples.size(), frames.size());
        // At least 90 % of the source's sound samples have to reach the export.
        assertTrue(sound.size() > clip.get(1).samples.size() * 9 / 10);
        // Every frame has to be drawn with 7 quads.
        for (String f : frames) assertTrue(f, f.endsWith(" 7 draws"));
        // the speed needle (the third quad) stands at 0 before the car moves and at 50 km/h at most
        float min = 360, max = -360;
        for (StandinGpu.Frame f : StandinGpu.frames()) {
            float[] c = f.draws.get(2).corners;
            // The angle of the third quad's first edge: its y difference, scaled by 9/16 and with
            // the sign flipped, over its x difference.
            float angle = (float) Math.toDegrees(Math.atan2((c[3] - c[1]) / 16f * 9f * -1f, c[2] - c[0]));
            min = Math.min(min, angle);
            max = Math.max(max, angle);
        }
        assertEquals(-110, min, 1);
        // the phone speaks English: the dial is in mph, 120 mph at 165°
        assertEquals(-110 + 50 / 1.609344f / 120 * 165, max, 1);
    }
}
