/*
 * Tests the archive's export on the demo track. It checks the three files written beside the track
 * folder against the track as TrackSession loads it. It then checks that Send offers those files
 * to other apps through the share chooser. The CSVs are compared row by row, and the KML by
 * counting pieces of its markup.
 */
package com.valdatia.trackdrive.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.TrackDriveWelcomeScreen;
import com.valdatia.trackdrive.TrackTable;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.archiv.LadeBildschirm;

import app.lifecycle.StorageManager;
import testutil.LinkedApp;
import testutil.Screenshot;
import testutil.Tracks;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTaskTest {

    /**
     * Counts occurrences, including overlapping ones, because the search resumes one character
     * after each hit: "aa" occurs twice in "aaa".
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    @Test
    public void theDemoTrackIsExportedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LinkedApp.freshData();
        Tracks.phone();
        TrackDriveWelcomeScreen w = Robolectric.buildActivity(TrackDriveWelcomeScreen.class).setup().get();
        Tracks.tapMenu(w, 2);
        shadowOf(Looper.getMainLooper()).idle();
        LadeBildschirm archive = Robolectric.buildActivity(LadeBildschirm.class, shadowOf(w).getNextStartedActivity()).setup().get();

        // Export writes the three files next to the track folder, then offers to send them
        archive.findViewById(R.id.save_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screenshot.save(archive, Screenshot.file("td_export"));
        ContentValues row = TrackTable.loadTracks().get(0);
        String name = row.getAsString("filename");
        // base has no trailing separator, so the files sit beside the track folder and are named
        // after it.
        String base = Environment.getExternalStorageDirectory() + StorageManager.getFolderName() + name;
        List<String> csv = Files.readAllLines(new File(base + ".csv").toPath(), StandardCharsets.UTF_8);
        List<String> race = Files.readAllLines(new File(base + "_RaceRender.csv").toPath(), StandardCharsets.UTF_8);
        String kml = new String(Files.readAllBytes(new File(base + ".kml").toPath()), StandardCharsets.UTF_8);

        // every sample a row, under the columns that name its values (the stored track as the
        // app loads it: throttle, detected gear, lateral acceleration)
        TrackSession track = new TrackSession(app, row);
        int n = row.getAsInteger("filelength");
        // Both CSVs hold one header row plus one row per sample, n + 1 lines in all.
        assertEquals(n + 1, csv.size());
        assertEquals(n + 1, race.size());
        // The first CSV splits on semicolons; the second splits on commas and has quoted column
        // names.
        List<String> head = List.of(csv.get(0).split(";"));
        int gear = head.indexOf("Gear()"), throttle = head.indexOf("Throttle(%)");
        int raceX = List.of(race.get(0).split(",")).indexOf("\"X\"");
        for (int i = 0; i < n; i++) {
            String[] cols = csv.get(i + 1).split(";");
            assertEquals("row " + i, Integer.toString(track.gears[i]), cols[gear]);
            assertEquals("row " + i, Integer.toString(track.throttles[i]), cols[throttle]);
            // The second CSV holds lateral acceleration in g: 4.903 m/s² / 9.80665 = 0.5.
            assertEquals(track.accelX[i] / 9.80665f, Float.parseFloat(race.get(i + 1).split(",")[raceX]), 1e-4);
        }

        // KML: the path, a start and a stop point and one point of their own kind a marker
        int markers = MarkerDatabase.loadMarkers(row.getAsLong("timestamp")).size();
        // There is one LineString per pair of neighbouring samples, so n - 1 of them.
        assertEquals(n - 1, count(kml, "<LineString><extrude>"));
        assertEquals(1, count(kml, "<styleUrl>#start</styleUrl>"));
        assertEquals(1, count(kml, "<styleUrl>#stop</styleUrl>"));
        assertEquals(markers, count(kml, "<styleUrl>#track_n</styleUrl>"));

        // Send: the share chooser with the three files as content the receiving app may read
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Intent chooser = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        // The third Uri goes through the app's own FileProvider authority, and reading it through
        // the content resolver must return the KML text read above.
        assertEquals(app.getPackageName() + ".fileprovider", files.get(2).getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(files.get(2))) {
            assertEquals(kml, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
