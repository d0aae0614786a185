/*
 * Tests the archive screen LadeBildschirm on the demo track. It checks what the screen shows, that
 * Open passes the track's row to TrackDriveV2, and that Delete asks before removing the track's
 * folder and table row. It also checks that the demo is inserted only once. Each step works on the
 * stored state the previous one left, so the order matters.
 */
package com.valdatia.trackdrive.archiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.TrackDriveV2;
import com.valdatia.trackdrive.TrackDriveWelcomeScreen;
import com.valdatia.trackdrive.TrackTable;

import app.lifecycle.StorageManager;
import testutil.LinkedApp;
import testutil.Screenshot;
import testutil.Tracks;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackArchiveTest {

    /**
     * Name of the demo track, also used for its folder and as the base name of its .dat file.
     */
    static final String DEMO = "Drive 5.4.24 at 10.15  (Audi A3 - 150 PS)";

    static String text(LadeBildschirm a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The welcome screen's archive button: the demo track goes in first, then the archive opens. */
    static LadeBildschirm openArchive() {
        TrackDriveWelcomeScreen w = Robolectric.buildActivity(TrackDriveWelcomeScreen.class).setup().get();
        Tracks.tapMenu(w, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(LadeBildschirm.class, shadowOf(w).getNextStartedActivity()).setup().get();
    }

    /** The thumbnail is decoded on a thread of its own; the cover flow shows it when it is done. */
    static void thumbnailShown(LadeBildschirm archive) {
        // The decoder thread runs in real time, not on the looper's clock. Each round therefore
        // idles 20 ms of looper time and then sleeps 20 ms for real, giving up after 50 rounds,
        // about one second.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            android.widget.ImageView v = (android.widget.ImageView) archive.coverFlow.getSelectedView();
            if (v != null && v.getDrawable() != null)
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no thumbnail");
    }

    @Test
    public void theDemoTrackIsShownOpenedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        LinkedApp.freshData();
        Tracks.phone();
        LadeBildschirm archive = openArchive();
        thumbnailShown(archive);
        Screenshot.save(archive, Screenshot.file("td_archive"));

        // the demo track with its date, start point, note and distance (2052 m)
        assertEquals(1, archive.coverFlow.getCount());
        // The date is formatted month first; 2052 m is 2052 / 1609.344 = 1.27 miles, shown as 1.3.
        assertEquals("5/4/24, 10:15", text(archive, R.id.date));
        assertEquals(app.getString(R.string.misc_startpoint), text(archive, R.id.start));
        assertEquals("Audi A3 - 150 PS", text(archive, R.id.detail));
        assertEquals("1.3 miles", text(archive, R.id.strecke));

        // Open hands the track's row to the drive screen
        archive.findViewById(R.id.save_fahrt).performClick();
        Intent open = shadowOf(archive).getNextStartedActivity();
        assertEquals(TrackDriveV2.class.getName(), open.getComponent().getClassName());
        ContentValues row = open.getParcelableExtra("parcel");
        assertEquals(DEMO, row.getAsString("filename"));
        // Opening a track also finishes the archive.
        assertTrue(archive.isFinishing());

        // Delete asks first; No keeps the track, Yes removes its files and its row
        archive = Robolectric.buildActivity(LadeBildschirm.class).setup().get();
        File dir = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName() + DEMO);
        archive.findViewById(R.id.save_fahrt_delete).performClick();
        Screenshot.save(archive, Screenshot.file("td_archive_delete"));
        // No must keep the track's data file; this is checked before Yes is tried.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(new File(dir, DEMO + ".dat").exists());
        archive.findViewById(R.id.save_fahrt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertFalse(dir.exists());
        assertTrue(TrackTable.loadTracks().isEmpty());
        // With the table empty, the strecke row shows the error text and Open is disabled.
        assertEquals(app.getString(R.string.gallery_track_error), text(archive, R.id.strecke));
        assertFalse(archive.findViewById(R.id.save_fahrt).isEnabled());

        // the demo goes in only once
        assertEquals(app.getString(R.string.gallery_track_error), text(openArchive(), R.id.strecke));
    }
}
