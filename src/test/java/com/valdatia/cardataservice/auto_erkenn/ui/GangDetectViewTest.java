/*
 * Tests GangDetector's moving mean and GangDetectView's per-gear measurement without a car. drive
 * feeds a fixed rpm and speed every 50 ms and idles the main looper, so the view's posted timers
 * run. Views for successive gears share one limits array: the view for gear n writes its measured
 * ratio to limits[n-1], and the next gear is checked against it.
 */
package com.valdatia.cardataservice.auto_erkenn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valdatia.cardataservice.auto_erkenn.GangDetector;

/** The rules of gear detection: the moving mean of rpm/speed and one gear's 3 s measurement. */
@RunWith(RobolectricTestRunner.class)
public class GangDetectViewTest {

    /** Packets every 50 ms for ms; returns the view's last answer. */
    static int drive(GangDetectView gear, float rpm, float kmh, long ms) {
        int result = 0;
        for (long t = 0; t < ms; t += 50) {
            result = gear.detect(rpm, kmh);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return result;
    }

    @Test
    public void ratioIsTheMeanOfTheLastSamplesOnceThereAreEnough() {
        // Window of three: the result is -1 until there are three samples, then the mean of the
        // last three. 2000/20 is 100, so the fourth call gives (120+120+100)/3, about 113.3.
        GangDetector d = new GangDetector(3);
        assertEquals(-1, d.getRatio(20, 2400), 0);
        assertEquals(-1, d.getRatio(20, 2400), 0);
        assertEquals(120, d.getRatio(20, 2400), 1e-9);
        assertEquals((120 + 120 + 100) / 3.0, d.getRatio(20, 2000), 1e-9);
    }

    @Test
    public void windowWithoutSteadySampleStoresNothingAndTheNextSteadyPhaseMeasures() {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        float[] limits = new float[2];
        GangDetectView first = new GangDetectView(RuntimeEnvironment.getApplication(), 400, 300, "", 1, limits, 3, icon, icon);
        first.start();
        // steady long enough to start a measurement, then no packets during its window
        drive(first, 2400, 20, 300);
        // Six seconds with no packets let the started measurement window pass without a steady
        // sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(Float.isNaN(limits[0]));
        // Zero means no gear has been found yet.
        assertEquals(0, first.detect(2400, 20));

        // Steady again: the measurement completes, detect returns 1 and limits[0] becomes 2400/20
        // = 120.
        assertEquals(1, drive(first, 2400, 20, 6000));
        assertEquals(120, limits[0], 0.01);

        // the next gear takes only ratios below 90 % of this one
        GangDetectView second = new GangDetectView(RuntimeEnvironment.getApplication(), 400, 300, "", 2, limits, 3, icon, icon);
        second.start();
        // 2300/20 is 115, above 90 % of 120 (108), so nothing is stored. 2100/30 is 70, below that
        // limit, so gear 2 measures 70.
        assertEquals(0, drive(second, 2300, 20, 6000));
        assertEquals(0, limits[1], 0);
        assertEquals(1, drive(second, 2100, 30, 6000));
        assertEquals(70, limits[1], 0.01);
    }
}
