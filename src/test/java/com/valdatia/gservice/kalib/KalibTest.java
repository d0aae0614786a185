/*
 * Tests the two-step accelerometer calibration in Kalib, opened through the Extras menu, with
 * readings sent to the listeners of the shadow SensorManager. Each step needs the right position
 * at the tap and then a run of steady readings: 215 are enough, while 150 followed by a jump are
 * not. The stored offset is the ideal value minus the held reading, and SensorRegistry listeners
 * afterwards receive readings with those offsets added.
 */
package com.valdatia.gservice.kalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.valdatia.drivedeck.home.R;
import com.valdatia.gservice.SensorListener;
import com.valdatia.gservice.SensorRegistry;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Toasts;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KalibTest {

    /**
     * Added to the SensorManager shadow before each test, so Kalib and SensorRegistry find an
     * accelerometer.
     */
    private Sensor accelerometer;
    private SensorManager sensors;

    @Before
    public void phone() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        LinkedApp.freshData();
        Prefs.GeneralPrefs.rdy.setValue(true);
    }

    /** The phone's accelerometer reads (x, y) this many times, 10 ms apart. */
    private void hold(float x, float y, int samples) {
        // Each reading is followed by 10 ms of looper time, so 215 samples cover about 2.15 s of
        // screen time. z stays at 0.5 throughout.
        for (int i = 0; i < samples; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, y, 0.5f}).build());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /**
     * Kept so the After method can pause, stop and destroy the activity each test opened.
     */
    private ActivityController<Kalib> screen;

    private Kalib openFromTheMenu() {
        Context app = RuntimeEnvironment.getApplication();
        // Menus.follow goes through Extras and then Calibration from a fresh main menu and returns
        // the intent that opens Kalib.
        screen = Robolectric.buildActivity(Kalib.class, Menus.follow(Phone.openMainMenu(),
                app.getString(R.string.menuExtras), app.getString(R.string.menuCalibration))).setup();
        return screen.get();
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    @Test
    public void twoStepsStoreTheOffsetsThatTheSensorHubApplies() {
        // A leftover offset of 3, which opening Kalib puts back to zero.
        Prefs.GservicePrefs.calibLong.setValue(3f);
        Kalib kalib = openFromTheMenu();
        KalibView view = kalib.findViewById(R.id.kalibView);
        assertEquals(0f, Prefs.GservicePrefs.calibLong.getValue(), 0f);

        // step 1: upright in the holder (x reads 9.70 instead of g), tap, keep still
        hold(9.70f, 0.3f, 5);
        Screenshot.save(kalib, Screenshot.file("kalib_step1"));
        Phone.tap(view, 100, 100);
        hold(9.70f, 0.3f, 215);
        assertEquals(kalib.getString(R.string.firstDone), Toasts.latest());
        // Long offset: 9.80665 - 9.70 = 0.10665.
        assertEquals(9.80665f - 9.70f, Prefs.GservicePrefs.calibLong.getValue(), 1e-4f);

        // step 2: flat (y reads -0.4 instead of 0), tap, keep still; the screen closes
        hold(0.2f, -0.4f, 5);
        Phone.tap(view, 100, 100);
        hold(0.2f, -0.4f, 215);
        assertEquals(kalib.getString(R.string.secondDone), Toasts.latest());
        // Cross offset: 0 - (-0.4) = 0.4. Finishing the second step closes the screen.
        assertEquals(0.4f, Prefs.GservicePrefs.calibCross.getValue(), 1e-4f);
        assertTrue(kalib.isFinishing());

        // the hub now hands every listener corrected readings
        final double[] got = new double[2];
        // Keeps the last values handed to it. The final array lets the anonymous class write them.
        SensorListener listener = new SensorListener() {
            @Override
            public void onSensorValue(double x, double y) {
                got[0] = x;
                got[1] = y;
            }
        };
        SensorRegistry.register(listener);
        // One reading of (9.70, -0.4) becomes 9.70 + 0.10665 = 9.80665 and -0.4 + 0.4 = 0, so both
        // offsets apply.
        hold(9.70f, -0.4f, 1);
        SensorRegistry.unregister(listener);
        assertEquals(9.80665, got[0], 1e-4);
        assertEquals(0.0, got[1], 1e-4);
    }

    @Test
    public void aStepNeedsThePositionAndTwoHundredSteadyReadings() {
        Kalib kalib = openFromTheMenu();
        KalibView view = kalib.findViewById(R.id.kalibView);

        // lying flat in step 1: the tap is refused
        hold(0.2f, 0.1f, 5);
        Phone.tap(view, 100, 100);
        // Flat, with x at 0.2, is too far from upright for step 1. The tap is refused and nothing
        // counts, so even 250 readings store nothing.
        assertEquals(kalib.getString(R.string.tooFarText), Toasts.latest());
        hold(0.2f, 0.1f, 250);
        assertEquals(0f, Prefs.GservicePrefs.calibLong.getValue(), 0f);

        // upright, but it wobbles by more than 0.05 m/s² after 150 readings: it starts counting again
        hold(9.7f, 0.3f, 5);
        Phone.tap(view, 100, 100);
        hold(9.7f, 0.3f, 150);
        // A jump of 0.1 on x after 150 readings breaks the steady run before it is complete. The
        // step stops with releaseText and needs a new tap. The offset then comes from the new
        // position: 9.80665 - 9.8 = 0.00665.
        hold(9.8f, 0.3f, 150);
        assertEquals(0f, Prefs.GservicePrefs.calibLong.getValue(), 0f);
        assertEquals(kalib.getString(R.string.releaseText), Toasts.latest());
        Phone.tap(view, 100, 100);
        hold(9.8f, 0.3f, 215);
        assertEquals(9.80665f - 9.8f, Prefs.GservicePrefs.calibLong.getValue(), 1e-4f);
    }
}
