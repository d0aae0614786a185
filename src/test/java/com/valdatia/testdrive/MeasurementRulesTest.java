/*
 * Drives the DynamicDrive measurement through its screen and packet feed, and checks the rules
 * that the shared TestDriveState singleton ends up reflecting. Each scenario opens the measuring
 * screen with a test number and a speed band, feeds synthetic speed sequences built from hold,
 * ramp and join, and then reads the state or the result. The last test bypasses the screen: it
 * builds the measurement modes directly and pushes packets through shiftSamples to check the
 * interpolated end time. Runs inside one test share the singleton, so each finished run must be
 * closed, or moved back to START_REQUESTED, before the next starts.
 */
package com.valdatia.testdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestDriveRuns.feed;
import static testutil.TestDriveRuns.hold;
import static testutil.TestDriveRuns.ramp;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.drivedeck.home.R;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import testutil.LinkedApp;
import testutil.TestDriveRuns;
import testutil.Toasts;

/**
 * The rules a DynamicDrive run rests on: the start and end of each test, the times solved between
 * packets, and the ways a run is cancelled. Packets come in as the link hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MeasurementRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Taken in the setup only after TestDriveRuns.newProcess, so it holds the instance that is
     * current once that call has run.
     */
    private TestDriveState state;

    @Before
    public void appWithItsTestCar() {
        TestDriveRuns.newProcess();
        state = TestDriveState.getInstance();
        LinkedApp.freshData(); // the app set up on its test car, no dongle
        TestDriveRuns.storage(500);
    }

    private MeasurementResult result() {
        // Every result read first asserts FINISHED, so a run that never ended fails here rather
        // than returning a stale or empty result.
        assertEquals(TestDriveState.MeasureState.FINISHED, state.getMeasureState());
        return state.getResult(TestDriveState.MAIN_LAYER);
    }

    /**
     * Concatenates the speed sequences in argument order into one array, so a run can be fed as a
     * single stream with no gap between its phases; no parts give an empty array.
     */
    private static double[] join(double[]... parts) {
        java.util.List<Double> all = new java.util.ArrayList<>();
        for (double[] p : parts)
            for (double v : p)
                all.add(v);
        double[] out = new double[all.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = all.get(i);
        return out;
    }

    @Test
    public void eachTestStartsAndEndsAtItsBorders() {
        // (times are rounded to 0.05 s)
        // acceleration 0-100: standing, then 5 km/h every 100 ms: 2.0 s
        ActivityController<DD_MessungNEW> screen = TestDriveRuns.openAndStart(1, 0, 100);
        // Five standing packets, then 5 km/h per 100 ms step: 100 / 5 = 20 steps = 2000 ms, with a
        // tolerance of one 50 ms rounding step.
        feed(join(hold(0, 5), ramp(0, 120, 5), hold(120, 3)));
        assertEquals(2000, result().getResultTime(), 50);
        screen.pause().stop().destroy();

        // elasticity 80-120: from 60 up by 2 km/h every 100 ms: 2.0 s; a start above the band waits
        screen = TestDriveRuns.openAndStart(2, 80, 120);
        // 95 km/h lies above the 80 km/h lower border, so the run may not start from here and
        // stays pending.
        feed(hold(95, 5));
        assertEquals(TestDriveState.MeasureState.START_PENDING, state.getMeasureState());
        // From 80 to 120 at 2 km/h per step is 40 / 2 = 20 steps = 2000 ms; the drop to 60 first
        // puts the car below the band so the crossing of 80 can start the run.
        feed(join(ramp(95, 60, 5), ramp(60, 130, 2), hold(130, 3)));
        assertEquals(2000, result().getResultTime(), 50);
        screen.pause().stop().destroy();

        // quarter mile on the 100 m mark: 10 m/s² from standing: sqrt(2 * 100 / 10) = 4.47 s
        screen = TestDriveRuns.openAndStart(3, 0, 100);
        // 3.6 km/h per 100 ms is 1 m/s every 0.1 s, which gives the 10 m/s² used in the expected
        // time.
        feed(join(hold(0, 5), ramp(0, 200, 3.6), hold(200, 3)));
        assertEquals(4470, result().getResultTime(), 60);
        assertEquals(100, result().getResult().getDistance(), 2);
        screen.pause().stop().destroy();

        // deceleration from 100: braking 50 km/h a second stops after v² / 2a = 27.8 m
        TestDriveRuns.openAndStart(4, 100, 0);
        // Falling by 5 km/h per step from 100 to 0 takes 20 steps = 2000 ms; at 27.8 m/s and 13.9
        // m/s² the stop lies 27.8² / (2 × 13.9) ≈ 27.8 m on.
        feed(join(hold(120, 5), ramp(120, 0, 5), hold(0, 3)));
        assertEquals(2000, result().getResultTime(), 50);
        assertEquals(27.8, result().getResult().getDistance(), 1);
    }

    @Test
    public void theHintStaysWhileItAppliesAndGoesWhenTheRunStarts() {
        // 0-100 with the car rolling: it has to stop first
        View info = TestDriveRuns.openAndStart(1, 0, 100).get().findViewById(R.id.infoLayout);
        // Rolling at 30 km/h the acceleration cannot start, so the limit message has to show.
        feed(hold(30, 5));
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(app.getString(R.string.accelerationLimitMessage),
                ((android.widget.TextView) info.findViewById(R.id.infoText)).getText().toString());
        // After stopping and pulling away again the run starts, and the hint has to be hidden.
        feed(join(ramp(30, 0, 10), hold(0, 3), ramp(0, 20, 5)));
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void theChallengeStartsOnGreenAndAJumpStartIsCancelled() {
        ActivityController<DD_MessungNEW> screen = TestDriveRuns.openAndStart(5, 0, 100);
        feed(hold(0, 3));
        assertEquals(TestDriveState.MeasureState.START_ENABLED, state.getMeasureState());
        View firstLight = screen.get().findViewById(R.id.progressFrame1);
        // 3.1 s of main looper time is enough for the first light to come on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, firstLight.getVisibility());
        // rolling before green: cancelled
        feed(5, 10);
        assertEquals(app.getString(R.string.stopMaxMessage), Toasts.latest());
        // A standing packet after the cancel puts the state back to UPDATING, ready for a new
        // request.
        feed(0, 0);
        assertEquals(TestDriveState.MeasureState.UPDATING, state.getMeasureState());

        state.setMeasureState(TestDriveState.MeasureState.START_REQUESTED);
        feed(hold(0, 3));
        // the lights go from 3 s on, a second apart, green between 9.1 and 12.1 s
        for (int i = 0; i < 130 && !state.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            feed(0);
        }
        assertTrue(state.isRunning());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.progressFrame0).getVisibility());
        long green = state.getStartTime();
        feed(join(ramp(0, 120, 5), hold(120, 3)));
        assertEquals(2000, result().getResultTime(), 50);
        // The stored result has to carry the green light's time from the state as its start stamp.
        assertEquals(green, ReflectionHelpers.<Long>getField(result(), "ampelStartTS").longValue());
    }

    @Test
    public void aRunEndsOnTheTimeoutTheSampleLimitAndLeavingItsRange() {
        // elasticity 80-120 falling back below 73 on the way
        TestDriveRuns.openAndStart(2, 80, 120);
        // Rising from 70 through 80 starts the run, and the later fall to 60 by 5 km/h steps
        // leaves the range before 120 is reached.
        feed(join(ramp(70, 100, 2), ramp(100, 60, 5), hold(60, 2)));
        assertEquals(app.getString(R.string.MEASURE_ABORTED), Toasts.latest());
        assertEquals(TestDriveState.MeasureState.UPDATING, state.getMeasureState());

        // 80-250 crawling on: the 3001st packet of the run cancels
        state.setRightValue(250);
        state.setMeasureState(TestDriveState.MeasureState.START_REQUESTED);
        // From 80 to 240 at 0.05 km/h per packet is 160 / 0.05 = 3200 packets, more than the 3000
        // allowed, so the run is cancelled before it reaches 250.
        feed(ramp(70, 240, 0.05));
        assertEquals(app.getString(R.string.SAMPLE_LIMIT), Toasts.latest());
        assertEquals(TestDriveState.MeasureState.UPDATING, state.getMeasureState());

        // a run still going 60 s after its start
        state.setMeasureState(TestDriveState.MeasureState.START_REQUESTED);
        feed(ramp(70, 90, 2));
        assertEquals(TestDriveState.MeasureState.MEASURING, state.getMeasureState());
        // Reads the packet listener that the app registered through AppBase by reflection and
        // moves its start time back by just over 60 s, so the next packet finds the run past its
        // limit.
        Object tracker = ReflectionHelpers.getField(AppBase.getCallbacks(), "listener");
        ReflectionHelpers.setField(tracker, "startTime", System.currentTimeMillis() - 60_001);
        feed(92);
        assertEquals(app.getString(R.string.TIMEOUT), Toasts.latest());
        assertEquals(TestDriveState.MeasureState.UPDATING, state.getMeasureState());
    }

    @Test
    public void theBackKeyDuringARunWarnsFirstAndCancelsOnTheSecondPress() {
        ActivityController<DD_MessungNEW> screen = TestDriveRuns.openAndStart(1, 0, 100);
        // Standing, then rolling up to 30 km/h, so a run is under way when Back is pressed.
        feed(join(hold(0, 5), ramp(0, 30, 5)));
        View window = screen.get().getWindow().getDecorView();
        // A full down and up pair is sent each time, so the key counts as one press.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.get().isFinishing());
        assertEquals(app.getString(R.string.cancelHint), Toasts.latest());
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        assertEquals(app.getString(R.string.measurementCancelled), Toasts.latest());
    }

    /** Packets of (time ms, speed km/h) pairs. */
    private static BtPacket[] packets(double... timeAndSpeed) {
        // One packet per pair; an odd trailing value is dropped by the integer division. Only the
        // time and speed arguments vary, all other arguments stay fixed.
        BtPacket[] p = new BtPacket[timeAndSpeed.length / 2];
        for (int i = 0; i < p.length; i++)
            p[i] = ResultFactory.create((long) timeAndSpeed[2 * i], 2000, (float) timeAndSpeed[2 * i + 1], -1000, -1000, -1000, 1);
        return p;
    }

    /**
     * Feeds every packet into the mode in order, asks it to add the interpolated border sample,
     * and returns the timestamp of the last recorded point, that is, the solved end of the run.
     */
    private static long endTime(MeasurementTest test, double... timeAndSpeed) {
        for (BtPacket p : packets(timeAndSpeed))
            test.shiftSamples(p);
        test.addInterpolatedSample();
        return test.recorder.getPoint(test.recorder.size() - 1).getTimestamp();
    }

    @Test
    public void theEndIsSolvedBetweenThePacketsAroundTheBorder() {
        state.setLeftValue(0);
        state.setRightValue(100);
        // last packet in range, first one past, the next: the line through the first two meets
        // 100 km/h at 1050 ms
        MeasurementTest acceleration = new AccelerationMode(new ParabolicTimeSolver(), new ForwardTimeSolver(),
                new ApproachCondition(), new MeasurementSeries());
        // Between 90 km/h at 1000 ms and 110 km/h at 1100 ms, 100 km/h lies halfway, at 1050 ms;
        // the third packet must not move that.
        assertEquals(1050, endTime(acceleration, 1000, 90, 1100, 110, 1200, 130));

        // the quarter mile: 85 m done at 10 m/s, 15 m to go; at that pace the mark would be
        // reached 500 ms after the packet that passed it: that packet's time is taken
        state.setTargetDistance(100);
        MeasurementTest quarter = new ProgressMode(new ParabolicTimeSolver(), new SlopeTimeSolver(),
                new RunRules(), new MeasurementSeries());
        // Sets the distance already covered to 85 m before any packet, so only the remaining 15 m
        // are left to the packets.
        quarter.metric = 85;
        // At 36 km/h = 10 m/s the remaining 15 m take 1500 ms, which would give 2500 ms; the
        // expected value is the 2000 ms packet's own time.
        assertEquals(2000, endTime(quarter, 1000, 36, 2000, 72, 2100, 75));
    }
}
