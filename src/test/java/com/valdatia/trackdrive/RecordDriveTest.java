package com.valdatia.trackdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.archiv.LadeBildschirm;

import app.lifecycle.StorageManager;
import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import standin.gps.StandinGps;
import testutil.Screenshot;
import testutil.Tracks;

/**
 * The app's wall clock (System.currentTimeMillis) follows Robolectric's clock in the packages
 * that stamp the samples, so a drive of a minute takes no minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "w640dp-h360dp-land-hdpi",
        instrumentedPackages = {"com.valdatia.trackdrive", "app.dongle"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordDriveTest {

    /** The car idles, pulls away, drives 50 km/h, brakes to a stop. */
    static final String PROFILE = "coolant=90; 0 0 850 on; 30 0 850 on; 36 50 2200 on; 56 50 2200 on; 62 0 850 on; 900 0 850 on";

    @After
    public void parked() {
        StandinGps.stop();
    }

    static boolean near(int pixel, int colour) {
        // Each colour channel must lie within 39 of the reference, so anti-aliased line pixels
        // still count.
        return Math.abs(android.graphics.Color.red(pixel) - android.graphics.Color.red(colour)) < 40
                && Math.abs(android.graphics.Color.green(pixel) - android.graphics.Color.green(colour)) < 40
                && Math.abs(android.graphics.Color.blue(pixel) - android.graphics.Color.blue(colour)) < 40;
    }

    @Test
    public void aDriveWithVideoIsRecordedSavedAndReplayed() throws IOException {
        ActivityController<TrackDriveV2> c = Tracks.driveWithVideo(PROFILE);
        StandinDongle dongle = StandinDongle.at(StandinDongle.DEFAULT_MAC);
        TrackDriveV2 td = c.get();
        TrackSession session = td.controller.getScreen();
        assertTrue(session.hasVideo);

        // GPS warms up: first fix, the start screen waits for the car to move
        StandinDongle.advance(6000);
        assertTrue(MainController.isCurrentMode(1));
        assertEquals(0, session.getSampleCount());
        Screenshot.save(td, Screenshot.file("td_record_start"));

        // the car pulls away: recording, samples every 200 ms
        while (dongle.carTime() < 50) StandinDongle.advance(1000);
        assertTrue(MainController.isCurrentMode(2));
        int n = session.getSampleCount();
        assertTrue(n > 50);
        assertEquals(50, session.speeds[n - 1], 1);
        // The last two samples are exactly 200 ms apart.
        assertEquals(200, session.times[n - 1] - session.times[n - 2]);
        // with the map on, the chart draws the samples recorded so far, up to its centre line
        td.findViewById(R.id.fourth_tab).performClick();
        Screenshot.save(td, Screenshot.file("td_record_live"));
        android.graphics.Bitmap live = android.graphics.Bitmap.createBitmap(td.drawLayer.getWidth(), td.drawLayer.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        td.drawLayer.draw(new android.graphics.Canvas(live));
        int line = 0;
        // The scan covers the lower left chart area, from 7 % of the width plus 12 px to the
        // centre minus 4 px and from 63 % of the height plus 6 px to 97 %, and counts pixels near
        // either series colour.
        for (int x = (int) (live.getWidth() * 0.07f) + 12; x < live.getWidth() / 2 - 4; x++)
            for (int y = (int) (live.getHeight() * 0.63f) + 6; y < live.getHeight() * 0.97f; y++)
                if (near(live.getPixel(x, y), td.getColor(R.color.series1)) || near(live.getPixel(x, y), td.getColor(R.color.series2)))
                    line++;
        assertTrue("chart line pixels " + line, line > 50);
        MediaRecorder camera = ReflectionHelpers.getField(session.videoController, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(camera).getState());
        // Bytes are written to the recorder's output path, and the saved drive is later expected
        // to have its .mp4 file.
        try (FileOutputStream clip = new FileOutputStream(shadowOf(camera).getOutputPath())) {
            clip.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }

        // leaving: Back steps back to the start screen, a second Back asks whether to keep the drive
        while (dongle.carTime() < 64) StandinDongle.advance(1000);
        td.onBackPressed();
        assertTrue(MainController.isCurrentMode(1));
        td.onBackPressed();
        Screenshot.save(td, Screenshot.file("td_record_leave"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        StandinDongle.advance(1000);
        assertTrue(td.isFinishing());
        // The sample count is read before the activity is destroyed and then compared with the
        // stored file length.
        n = session.getSampleCount();
        c.pause().stop().destroy();

        ArrayList<ContentValues> rows = TrackTable.loadTracks();
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        String name = row.getAsString("filename");
        assertTrue(name, name.endsWith("(Kombi)"));
        assertEquals(n, (int) row.getAsInteger("filelength"));
        assertEquals(dongle.car.vin, row.getAsString("trackfin"));
        assertEquals(50, row.getAsFloat("speedMax"), 1);
        // 20 s at 50 km/h and two ramps of 6 s at 25 km/h
        assertEquals(20 * 50 / 3.6 + 2 * 6 * 25 / 3.6, row.getAsInteger("strecke"), 40);
        File dir = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName() + name);
        // 14 blocks: 8 bytes position, 4 flags, 2 × 1, 3 × 2, 8 × 4 (floats), 8 time
        assertEquals(60L * n, new File(dir, name + ".dat").length());
        assertTrue(new File(dir, name + ".png").length() > 0);
        assertTrue(new File(dir, row.getAsString("videoName") + ".mp4").exists());
        assertFalse(MarkerDatabase.loadMarkers(row.getAsLong("timestamp")).isEmpty());
        // the fuel cost is the litres at the fuel price (CO2 is a column of its own)
        assertEquals(row.getAsDouble("benzinAbs") * Prefs.GeneralPrefs.fuelCost.getValue(), row.getAsDouble("benzinKosten"), 1e-6);
        assertEquals(row.getAsDouble("benzinAbs") * 2.35, row.getAsDouble("co2Abs"), 1e-6);

        // the drive in the archive, opened: its Video tab plays the video, the cursor follows it
        LadeBildschirm archive = Robolectric.buildActivity(LadeBildschirm.class).setup().get();
        // The save_fahrt button opens the selected drive, the one just recorded, for replay.
        archive.findViewById(R.id.save_fahrt).performClick();
        td = Robolectric.buildActivity(TrackDriveV2.class, shadowOf(archive).getNextStartedActivity()).setup().get();
        StandinDongle.advance(500);
        assertTrue(MainController.isCurrentMode(3));
        VideoView preview = td.findViewById(R.id.video_view);
        td.controller.setEndIndex(20);
        td.findViewById(R.id.third_tab).performClick();
        assertTrue(MainController.isCurrentMode(8));
        assertTrue(preview.isPlaying());
        // Sample 20 at 200 ms per sample puts the video at 4000 ms.
        assertEquals(20 * 200, preview.getCurrentPosition());
        // two seconds of the video play (Robolectric's VideoView stands still: the test moves it on)
        preview.seekTo(preview.getCurrentPosition() + 2000);
        StandinDongle.advance(100);
        // 2000 ms more is 10 samples of 200 ms, so the cursor index goes from 20 to 30, within
        // one.
        assertEquals(20 + 10, td.controller.getIndex(), 1);
        Screenshot.save(td, Screenshot.file("td_replay_video"));
    }
}
