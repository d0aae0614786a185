/*
 * Robolectric tests that use the stored-track screen TrackDriveV2 as a user would. The demo track
 * is opened through the welcome screen and the archive, then map taps, tab clicks and looper idles
 * drive the screen through its modes. The asserts check the current mode, what was drawn and the
 * values computed for a range. The helpers share one path: mapView projects a sample's LatLng to a
 * pixel, that pixel is tapped on drawLayer, and the main looper is idled so the posted handlers
 * run. Each step starts from the mode the previous one left.
 */
package com.valdatia.trackdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.archiv.LadeBildschirm;
import com.valdatia.trackdrive.gauge.bar.DigitScrollGauge;

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Tracks;

/**
 * A 640 by 360 dp landscape screen at hdpi (1.5 pixels per dp) is 960 by 540 pixels, the size that
 * the pixel bounds below and the gauge test assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayTest {

    /**
     * Moves the main looper's clock on by ms and runs every message due by then, so posted and
     * delayed work happens before the next assert.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** From the welcome screen through the archive (the demo track goes in) to the open track. */
    static ActivityController<TrackDriveV2> openDemoTrack() {
        LinkedApp.freshData();
        Tracks.phone();
        TrackDriveWelcomeScreen w = Robolectric.buildActivity(TrackDriveWelcomeScreen.class).setup().get();
        // Button 2 is the archive button; the idle lets its posted start run before the started
        // intent is read.
        Tracks.tapMenu(w, 2);
        idle(10);
        LadeBildschirm archive = Robolectric.buildActivity(LadeBildschirm.class, shadowOf(w).getNextStartedActivity()).setup().get();
        archive.findViewById(R.id.save_fahrt).performClick();
        Intent open = shadowOf(archive).getNextStartedActivity();
        ActivityController<TrackDriveV2> c = Robolectric.buildActivity(TrackDriveV2.class, open).setup();
        // The track loads after the activity is created (aTrackLeftWhileItLoadsClosesCleanly shows
        // no mode right after create), so the idle lets loading finish and the first mode be
        // built.
        idle(500);
        return c;
    }

    /** The first sample after from that lies in the open middle of the screen, away from the controls. */
    static int sampleInView(TrackDriveV2 td, TrackSession s, int from) {
        // A point is accepted only if x is over 200 and under 760, more than 80 pixels from the
        // centre line at 480, and y is over 150 and under 400. For example, x 500 is refused
        // because it is 20 from the centre. With no such sample, the AssertionError fails the test
        // rather than tapping off the route.
        for (int i = from; i < s.getSampleCount(); i++) {
            Point p = td.mapView.toPoint(s.positions[i]);
            if (p.x > 200 && p.x < 760 && Math.abs(p.x - 480) > 80 && p.y > 150 && p.y < 400)
                return i;
        }
        throw new AssertionError("no sample in view after " + from);
    }

    /** A finger taps the route at sample i. */
    static void tapSample(TrackDriveV2 td, TrackSession s, int i) {
        Point p = td.mapView.toPoint(s.positions[i]);
        Phone.tap(td.drawLayer, p.x, p.y);
        idle(100);
    }

    static String infoRow(TrackDriveV2 td, int block, int id) {
        return ((TextView) td.findViewById(block).findViewById(id)).getText().toString();
    }

    @Test
    public void theDemoTrackIsAnalysed() {
        TrackDriveV2 td = openDemoTrack().get();
        TrackSession s = td.controller.getScreen();
        assertTrue(MainController.isCurrentMode(3));
        assertEquals(661, s.getSampleCount());
        Screenshot.save(td, Screenshot.file("td_replay"));

        // the route is drawn into the map's tiles: the tile of the start holds coloured pixels
        List<Object> overlays = ReflectionHelpers.getField(td.mapView.map, "tileOverlays");
        assertEquals(1, overlays.size());
        TileProvider tiles = ReflectionHelpers.getField(overlays.get(0), "tileProvider");
        LatLng start = s.route.getFirstPoint();
        // Tile numbers at zoom 15 follow the Web Mercator tile scheme: n = 2^15 = 32768 tiles per
        // axis, tx is linear in longitude, and ty comes from the Mercator projection of latitude.
        // At longitude 0 and latitude 0, both come to 32768 / 2 = 16384.
        double n = Math.pow(2, 15);
        int tx = (int) ((start.longitude + 180) / 360 * n);
        double lat = Math.toRadians(start.latitude);
        int ty = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        Tile tile = tiles.getTile(tx, ty, 15);
        byte[] png = ReflectionHelpers.getField(tile, "data");
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        int painted = 0;
        // Counts pixels whose alpha, the top 8 bits of the ARGB int, is not 0; more than 100 means
        // the route was drawn into the start's tile.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if ((b.getPixel(x, y) >>> 24) != 0) painted++;
        assertTrue(painted > 100);

        // a tap on the route sets the first cursor, a second tap the other end of the range
        int a = sampleInView(td, s, 0);
        int e = sampleInView(td, s, a + 60);
        tapSample(td, s, e);
        assertTrue(MainController.isCurrentMode(4));
        tapSample(td, s, a);
        assertTrue(MainController.isCurrentMode(5));
        Screenshot.save(td, Screenshot.file("td_replay_range"));
        // Because the end was tapped first, min and max find the range in either order; the
        // tolerance of 2 lets a tap snap to a neighbouring sample.
        int from = Math.min(td.controller.getIndex(), td.controller.getCount());
        int to = Math.max(td.controller.getIndex(), td.controller.getCount());
        assertEquals(a, from, 2);
        assertEquals(e, to, 2);

        // the range is drawn over the route, and its values are those of the range
        List<Polyline> lines = ReflectionHelpers.getField(td.mapView.map, "polylines");
        // The last polyline is the range's, with one point per sample of the inclusive range: 100
        // to 160 gives 61 points.
        assertEquals(to - from + 1, lines.get(lines.size() - 1).getPoints().size());
        float metres = 0, top = 0;
        // Covers the same inclusive range as the tracker. Its sum must equal these metres rounded
        // to a whole number, and its duration the first-to-last time span divided by 1000.
        for (int i = from; i <= to; i++) {
            metres += s.distances[i];
            top = Math.max(top, s.speeds[i]);
        }
        assertEquals(Math.round(metres), s.tracker.sum, 0);
        assertEquals((s.times[to] - s.times[from]) / 1000, s.tracker.duration);
        assertEquals(top, s.tracker.maxSpeed, 0);

        // Zoom: the chart takes touches; the right half of its first series button opens that
        // series' picker, and the series picked is the one the chart then draws
        td.findViewById(R.id.first_tab).performClick();
        assertTrue(MainController.isCurrentMode(6));
        // the first series by default is the speed, scaled to the track's top speed
        float topSpeed = 0;
        for (int i = 0; i < s.getSampleCount(); i++)
            topSpeed = Math.max(topSpeed, s.speeds[i]);
        float scale = ReflectionHelpers.getField(ReflectionHelpers.getField(td.controller.getRoute().getTrackOverlay(), "s1"), "scale");
        assertTrue(scale + " for " + topSpeed, scale >= topSpeed && scale < topSpeed + 20);
        Phone.tap(td.drawLayer, td.drawLayer.getWidth() * 0.25f, 10);
        Intent picker = shadowOf(td).getNextStartedActivity();
        assertEquals(R.xml.series1, picker.getIntExtra("prefXml", 0));
        Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, picker).setup().get(), td.getString(R.string.td_value_rpm));
        Screenshot.save(td, Screenshot.file("td_replay_chart"));
        assertTrue(ReflectionHelpers.getField(td.controller.getRoute().getTrackOverlay(), "s1") instanceof com.valdatia.trackdrive.chart.LinearChart);
        td.onBackPressed();
        assertTrue(MainController.isCurrentMode(5));

        // Stats: the trip info panel shows the range, computed by the stats task
        td.findViewById(R.id.second_tab).performClick();
        idle(500);
        assertTrue(MainController.isCurrentMode(7));
        Screenshot.save(td, Screenshot.file("td_replay_stats"));
        assertEquals(td.getString(R.string.infoHeaderAlt), infoRow(td, R.id.infoUpper, R.id.infoHeader));
        // Both values are formatted in the user's units from the range sums above, so the panel
        // must show the range and not the whole track.
        assertEquals(AppBase.getPrefs().distanceUnit.format(Math.round(metres)), infoRow(td, R.id.infoUpper, R.id.infoBottom1));
        assertEquals(AppBase.getPrefs().speedUnit.format(top), infoRow(td, R.id.infoLower, R.id.infoBottom2));
    }

    @Test
    public void theGearDigitsStopAtTheGearReachedWhileTheyScroll() {
        // the cursor moves on quickly: second gear, then third before the digits have scrolled to 2
        DigitScrollGauge gear = new DigitScrollGauge(960, 540);
        // The second value arrives 100 ms into the scroll towards the first; a second later, the
        // scroll must have settled at offset 30.
        gear.setValue(2, 0);
        idle(100);
        gear.setValue(3, 0);
        idle(1000);
        assertEquals(30, (int) ReflectionHelpers.getField(gear, "scrollOffset"));
    }

    @Test
    public void aDamagedTrackSaysSoAndCloses() throws Exception {
        LinkedApp.freshData();
        Tracks.phone();
        new com.valdatia.trackdrive.m.DemoDatabaseInstaller(org.robolectric.RuntimeEnvironment.getApplication()).installIfNeeded();
        android.content.ContentValues row = TrackTable.loadTracks().get(0);
        String name = row.getAsString("filename");
        java.io.File dat = new java.io.File(android.os.Environment.getExternalStorageDirectory()
                + app.lifecycle.StorageManager.getFolderName() + name + "/" + name + ".dat");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(dat, "rw")) {
            // Cutting the data file to half its length leaves a track that cannot be read in full.
            f.setLength(f.length() / 2);
        }
        LadeBildschirm archive = Robolectric.buildActivity(LadeBildschirm.class).setup().get();
        archive.findViewById(R.id.save_fahrt).performClick();
        TrackDriveV2 td = Robolectric.buildActivity(TrackDriveV2.class, shadowOf(archive).getNextStartedActivity()).setup().get();
        idle(500);
        assertEquals(td.getString(R.string.loadFailed), testutil.Toasts.latest());
        // The failed load must end the screen before any mode is built.
        assertTrue(td.isFinishing());
        assertTrue(!td.controller.started);
    }

    @Test
    public void aTrackLeftWhileItLoadsClosesCleanly() {
        LinkedApp.freshData();
        Tracks.phone();
        new com.valdatia.trackdrive.m.DemoDatabaseInstaller(org.robolectric.RuntimeEnvironment.getApplication()).installIfNeeded();
        LadeBildschirm archive = Robolectric.buildActivity(LadeBildschirm.class).setup().get();
        archive.findViewById(R.id.save_fahrt).performClick();
        // Only create runs, so loading never starts; destroy must then cope with a controller that
        // has no mode.
        ActivityController<TrackDriveV2> c = Robolectric.buildActivity(TrackDriveV2.class, shadowOf(archive).getNextStartedActivity()).create();
        // the screen goes before the track has loaded, so no mode has been built yet
        assertTrue(!c.get().controller.started);
        c.destroy();
    }

    @Test
    public void theGpsOffsetMovesTheTrack() {
        ActivityController<TrackDriveV2> c = openDemoTrack();
        TrackDriveV2 td = c.get();
        TrackSession s = td.controller.getScreen();
        LatLng before = s.route.getFirstPoint();

        // the track's menu: GPS offset
        td.findViewById(R.id.fourth_tab).performClick();
        Intent menu = shadowOf(td).getNextStartedActivity();
        assertEquals(CustomMenuActivity.class.getName(), menu.getComponent().getClassName());
        Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, menu).setup().get(),
                td.getString(R.string.td_menu_gps_offset));
        // The menu's choice takes effect when the screen resumes, hence the pause and resume
        // before mode 9 is checked.
        c.pause().resume();
        assertTrue(MainController.isCurrentMode(9));
        Screenshot.save(td, Screenshot.file("td_gps_offset"));

        // the arrows: the top one moves the track north, the left one west, by 10 millionths of a degree
        int w = td.drawLayer.getWidth(), h = td.drawLayer.getHeight();
        // One tap on the top arrow and two on the left arrow: latitude rises by 10e-6, and
        // longitude falls by 2 x 10e-6.
        Phone.tap(td.drawLayer, w * 0.5f, h * 0.1f);
        Phone.tap(td.drawLayer, w * 0.25f, h * 0.5f);
        Phone.tap(td.drawLayer, w * 0.25f, h * 0.5f);
        LatLng after = s.route.getFirstPoint();
        assertEquals(before.latitude + 10e-6, after.latitude, 1e-9);
        assertEquals(before.longitude - 20e-6, after.longitude, 1e-9);
        // The stored sample positions move too, not only the drawn route.
        assertNotEquals(before, s.positions[s.route.getFirstIndex()]);
        // kept: tracks opened later are moved as well
        assertEquals(10, Prefs.TdPrefs.latOffset.getValue());
        assertEquals(-20, Prefs.TdPrefs.lonOffset.getValue());
    }
}
