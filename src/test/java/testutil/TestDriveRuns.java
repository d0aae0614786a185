/*
 * Imitates the phone, link and user around a measurement run. newProcess clears statics, and
 * openAndStart builds the test menu and the DD_MessungNEW screen and requests a start. feed then
 * hands speed packets straight to the listener held by AppBase's callbacks. surfaceReady runs the
 * gauge renderer's surface callbacks with a GL10 that does nothing, and the tap and drag helpers
 * turn fractions of a view's size into touch events.
 */
package testutil;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.commons.database.DatabaseUtils;
import com.valdatia.commons.tts.TtSService;
import com.valdatia.testdrive.DD_MessungNEW;
import com.valdatia.testdrive.DynamicDrive;
import com.valdatia.testdrive.DynamicDriveDb;
import com.valdatia.testdrive.GaugeRenderer;
import com.valdatia.testdrive.ResultFactory;
import com.valdatia.testdrive.TestDriveState;
import com.valdatia.testdrive.control.PanelController;

import app.lifecycle.AppBase;
import app.ui2.ScreenMetrics;
import obd.connection.ObdCallback;

/**
 * The phone's, the link's and the person's part around a DynamicDrive measurement: storage to save
 * runs on, the GL thread's calls that size the gauge (under Robolectric nothing is drawn: a GL that
 * draws nothing), packets handed on without a car, and the fingers on the menu and the gauge.
 */
public final class TestDriveRuns {

    private TestDriveRuns() {
    }

    /**
     * Time stamp of the last packet. It is static and newProcess never resets it, so stamps keep
     * rising by 100 per packet across all tests of one run.
     */
    private static long linkTime = 1_000_000;

    /**
     * Statics that a phone's new process would not have: the test-drive state, the open
     * DriveDeck.db (a file of the previous test's storage) with its tables flag, a speech service.
     */
    public static void newProcess() {
        TestDriveState.release();
        ReflectionHelpers.setStaticField(DatabaseUtils.class, "database", null);
        ReflectionHelpers.setStaticField(DynamicDriveDb.class, "tablesCreated", false);
        ReflectionHelpers.setStaticField(TtSService.class, "instance", null);
    }

    /**
     * The link's part without a car: packets with these speeds (km/h), 100 ms apart, handed to
     * what the app ordered them for (the measurement's tracker), as CarLinkManager hands them on.
     */
    public static void feed(double... speeds) {
        // Reads the private listener field of AppBase.getCallbacks(), so packets reach whatever
        // listener is set at the time of the call. Only the time and the speed change between
        // packets; the other arguments stay fixed.
        ObdCallback ordered = ReflectionHelpers.getField(AppBase.getCallbacks(), "listener");
        for (double v : speeds) {
            linkTime += 100;
            ordered.onUpdate(ResultFactory.create(linkTime, 2000, (float) v, -1000, -1000, -1000, 1));
        }
    }

    /** Speeds from one value to another in equal steps, both ends included. */
    public static double[] ramp(double from, double to, double step) {
        // The step count is rounded. ramp(0, 100, 10) gives 11 values from 0 to 100, and ramp(100,
        // 0, 10) the same downwards. ramp(5, 5, 1) gives just 5, while ramp(0, 25, 10) rounds 2.5
        // up to 3 and ends at 30, past the end. A step of 0 between different ends gives an empty
        // array.
        int n = (int) Math.round(Math.abs(to - from) / step);
        double[] v = new double[n + 1];
        for (int i = 0; i <= n; i++)
            v[i] = from + Math.signum(to - from) * step * i;
        return v;
    }

    /** The same speed n times. */
    public static double[] hold(double speed, int n) {
        double[] v = new double[n];
        Arrays.fill(v, speed);
        return v;
    }

    /**
     * The measurement of the test with this index (1..5) opened from the menu, the drums
     * set to these values (km/h, or m for the quarter mile), the link's first packet in and the
     * start tapped (after the tap's link check).
     */
    public static ActivityController<DD_MessungNEW> openAndStart(int mode, int left, int right) {
        // the test menu in front gives the runs its context, as on the phone
        Robolectric.buildActivity(DynamicDrive.class).setup();
        PanelController state = TestDriveState.obtain();
        // The test index and type are set before the measurement screen is built; a mode outside
        // 1..5 fails on the values() index.
        state.setTestIndex(mode);
        state.setTestType(TestDriveState.TestType.values()[mode - 1]);
        ActivityController<DD_MessungNEW> screen = Robolectric.buildActivity(DD_MessungNEW.class).setup();
        // The drum values are set after setup. One standing packet at speed 0 then goes in before
        // the start is requested.
        state.setLeftValue(left);
        state.setRightValue(right);
        feed(0);
        state.setMeasureState(TestDriveState.MeasureState.START_REQUESTED);
        return screen;
    }

    /** Work on a background thread (the history load): a moment of it, then the main looper. */
    public static void waitForBackgroundWork() {
        try {
            // Background work gets only 20 ms of real time, and anything slower is not waited for.
            // After that, whatever has been posted to the main looper runs.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** External storage mounted with the given free space in MB. */
    public static void storage(int freeMb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs counts 4096-byte blocks, so 256 blocks make 1 MB: storage(100)
        // reports 25600 free and available blocks out of 1,048,576, that is 100 MB of 4 GB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeMb * 256, freeMb * 256);
    }

    /** A tap on a cell of the test menu (0..2 top row, 3..5 bottom row; 5 the archive). */
    public static void tapCell(View menuPanel, int cell) {
        // the panel lays its cells out from the screen size: 0.25 h squares, 0.35 w apart
        float w = ScreenMetrics.getWidth(), h = ScreenMetrics.getHeight();
        int line = cell / 3, pos = cell % 3;
        // A cell's centre lies 0.125 h into its 0.25 h square. With w 1000 and h 500, cell 4 (row
        // 1, position 1) is tapped at x 80 + 350 + 62.5 = 492.5 and y 19 + 175 + 62.5 = 256.5.
        Phone.tap(menuPanel, 0.08f * w + pos * 0.35f * w + 0.125f * h, 0.038f * h + line * (0.35f * h) + 0.125f * h);
    }

    /** The GL thread's part: the surface of the gauge view is created and sized. */
    public static void surfaceReady(View glView) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
        GaugeRenderer gauge = TestDriveState.getInstance().getGauge();
        gauge.onSurfaceCreated(gl, null);
        // The view must already be laid out, since its current width and height are passed on.
        gauge.onSurfaceChanged(gl, glView.getWidth(), glView.getHeight());
    }

    /** A tap on the centre box: starts a run. */
    public static void tapStart(View glView) {
        Phone.tap(glView, glView.getWidth() * 0.8f, glView.getHeight() * 0.55f);
    }

    /** A slow vertical drag on the right drum (the end value) by so many marks: up (negative) to higher values. */
    public static void turnEndDrum(View glView, int steps) {
        float x = glView.getWidth() * 0.34f, y = glView.getHeight() * 0.5f;
        // the dial turns asin(1 / radius) degrees a pixel, a step is 24 degrees, radius 0.38 height
        float dy = (float) (steps * 24 / Math.toDegrees(Math.asin(1 / (0.38 * glView.getHeight()))));
        long t = SystemClock.uptimeMillis();
        // The move takes two seconds of event time, half way at one second. The up shares the last
        // move's time and place, so the finger stops before it lifts.
        MotionEvent[] moves = {
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0),
                MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y + dy, 0),
                MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0)};
        for (MotionEvent e : moves) {
            glView.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
