/*
 * Checks two rules on the loaded demo track after overwriting a few of its samples. First,
 * TripStats averages over a section divide by every sample in that section. Second, a cursor moved
 * by snapTo lands on the sample nearest the finger.
 */
package com.valdatia.trackdrive;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.analysis.TripStats;

/** The rules the analysis of a stored track rests on, on the demo track with a few samples set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackRulesTest {

    @Test
    public void sectionAveragesCountEverySampleOfTheSection() {
        TrackSession s = ReplayTest.openDemoTrack().get().controller.getScreen();
        float[] along = {2, -1, 3, 0, -4};
        float[] sideways = {1, -2, 3, -4, 5};
        byte[] throttle = {100, 50, 96, 95, 120};
        float[] lph = {5, 12, 8, 12, 3};
        float[] l100 = {7, 9, 30, 11, 2};
        for (int i = 0; i < 5; i++) {
            s.accelY[300 + i] = along[i];
            s.accelX[300 + i] = sideways[i];
            s.throttles[300 + i] = throttle[i];
            s.fuelFlows[300 + i] = lph[i];
            s.consumptions[300 + i] = l100[i];
            s.flags[300 + i] |= 0x4000;
        }
        TripStats stats = new TripStats(s);
        // The range is given end first, 304 then 300. The along means divide by all 5 samples: (2
        // + 3 + 0) / 5 = 1 and -5 / 5 = -1. The sideways values give (1 + 2 + 3 + 4 + 5) / 5 = 3,
        // and three of the five throttles count as high, which is 60 percent.
        stats.updateRange(s, 304, 300);
        assertEquals((2 + 3 + 0) / 5f, stats.avgAccelPos2, 1e-6);
        assertEquals(-5 / 5f, stats.avgAccelNeg2, 1e-6);
        assertEquals(15 / 5f, stats.avgAbsY, 1e-6);
        assertEquals(3 * 100 / 5f, stats.highFraction2, 1e-4);
        // the peak consumption: l/h at its highest, l/100 km of that sample (the last of equals)
        assertEquals(12, stats.maxSpeedMs2, 0);
        assertEquals(11, stats.avgSpeedRatio2, 0);
        // a section of one sample
        stats.updateRange(s, 300, 300);
        assertEquals(100, stats.highFraction2, 1e-4);
        assertEquals(2, stats.avgAccelPos2, 1e-6);
    }

    @Test
    public void aDraggedCursorSnapsToTheNearestSampleAhead() {
        TrackDriveV2 td = ReplayTest.openDemoTrack().get();
        TrackSession s = td.controller.getScreen();
        // samples 90..120 half a metre apart along a straight way, seen close up
        LatLng o = s.positions[90];
        // Converts half a metre to degrees of latitude at 111195 m per degree, so samples 90 to
        // 120 run due north, 0.5 m apart.
        double step = 0.5 / 111195.0;
        for (int i = 90; i <= 120; i++) s.positions[i] = new LatLng(o.latitude + (i - 90) * step, o.longitude);
        td.mapView.moveTo(s.positions[105]);
        td.mapView.zoomTo(20);
        TrackCursor cursor = td.controller.getEndRange();
        cursor.setIndex(100);
        Point finger = td.mapView.toPoint(s.positions[104]);
        // Starting from 100, the cursor must reach 104 ahead of it and also 97 behind it.
        cursor.snapTo(finger.x, finger.y);
        assertEquals(104, cursor.getIndex());
        finger = td.mapView.toPoint(s.positions[97]);
        cursor.snapTo(finger.x, finger.y);
        assertEquals(97, cursor.getIndex());
    }
}
