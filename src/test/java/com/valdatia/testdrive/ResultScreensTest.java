/*
 * Carries one measured 0-100 run through analysis, graph and comparison, and then from the
 * comparison back to the analysis and on toward the measurement. Each screen is reached by
 * clicking its button, reading the intent the previous activity started and building the named
 * activity from it, so the intent extras are what connects the screens. Drawn values are read from
 * private fields of the custom views by reflection, and screenshots are saved along the way. The
 * phone's locale gives mph and feet, so the expected numbers are conversions of the metric run.
 */
package com.valdatia.testdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestDriveRuns.feed;
import static testutil.TestDriveRuns.hold;
import static testutil.TestDriveRuns.ramp;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Screenshot;
import testutil.TestDriveRuns;

/** The analysis, graph and comparison of a run: from the measurement and from each other. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultScreensTest {

    @Before
    public void newProcess() {
        TestDriveRuns.newProcess();
    }

    /** The screen the last one started, opened. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Robolectric hands out each started intent only once, so every screen change must be read
        // exactly once through this method.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    private static String drawn(Object view, String field) {
        // Reads the named private field of a drawn view by reflection; the field names are those
        // the views use internally.
        return ReflectionHelpers.getField(view, field);
    }

    @Test
    public void aRunIsAnalysedGraphedAndComparedWithTheBestOne() {
        LinkedApp.freshData(); // the app set up on its test car, no dongle
        TestDriveRuns.storage(500);
        // 0-100: 36 km/h a second from standing: 2.8 s over 38.6 m
        DD_MessungNEW run = TestDriveRuns.openAndStart(1, 0, 100).get();
        // the engine speed, which the link hands on alone: 4567 rpm through the run
        ReflectionHelpers.<obd.connection.ObdCallback>getField(app.lifecycle.AppBase.getCallbacks(), "listener")
                .onUpdate(ResultFactory.create(0, 4567, -1000, -1000, -1000, -1000, 1));
        feed(hold(0, 5));
        // 3.6 km/h per 100 ms is 10 m/s²: 27.8 m/s takes 2.78 s and ½ × 10 × 2.78² ≈ 38.6 m.
        feed(ramp(0, 120, 3.6));
        feed(hold(120, 3));
        MeasurementResult result = TestDriveState.getInstance().getResult(TestDriveState.MAIN_LAYER);
        assertNotNull(result);

        // analysis: time, top speed, distance and average speed in the phone's units (mph, ft)
        run.findViewById(R.id.analysisButton).performClick();
        assertTrue(run.isFinishing());
        DD_Analyse analyse = next(run, DD_Analyse.class);
        Object details = analyse.findViewById(R.id.details_canvas);
        assertEquals("2.8", drawn(details, "time_value_right"));
        // 100 km/h is 62 mph, and the 38.6 m of the run are 127 ft.
        assertEquals("62", drawn(details, "speed_value_right"));
        assertEquals("127", drawn(details, "distance_value_right"));
        assertEquals("-", drawn(details, "consumption_value_right")); // no power measured
        assertEquals(31, Integer.parseInt(drawn(details, "fuel_value_right")), 1); // a mean of the samples
        Screenshot.save(analyse, Screenshot.file("testdrive-analyse"));

        // graph: the finger halfway along the time axis reads the values of 1.4 s
        analyse.findViewById(R.id.graph_button).performClick();
        DD_GrafikProZeit graph = next(analyse, DD_GrafikProZeit.class);
        GraphView plot = graph.findViewById(R.id.graph);
        TopButtonView labels = graph.findViewById(R.id.topButtons);
        // plotLeft is the plot's left edge in pixels; 1400 ms divided by xScale gives the pixel
        // offset of 1.4 s along the time axis.
        float x = ReflectionHelpers.<Float>getField(plot, "plotLeft")
                + 1400 / ReflectionHelpers.<Float>getField(plot, "xScale");
        int[] at = new int[2];
        plot.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Window coordinates: the view's position plus the offset, and 100 px down so the touch
        // lands inside the plot.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + 100, 0));
        Screenshot.draw(graph); // the labels take the values while the cursor is drawn
        Screenshot.save(graph, Screenshot.file("testdrive-graph"));
        // (to the pixel: within a unit)
        assertEquals(31, Integer.parseInt(drawn(labels.getKMHLabel(), "value")), 1);
        assertEquals(32, Integer.parseInt(drawn(labels.getStreckenLabel(), "value")), 1);
        assertEquals("4567", drawn(labels.getRPMLabel(), "value"));
        // the acceleration label switches its series on, and the choice is kept
        assertFalse(Prefs.DdPrefs.topButtonAcc.getValue());
        // Taps at 35 % of the label row's width, where the acceleration label lies in landscape.
        Phone.tap(labels, labels.getWidth() * 0.35f, labels.getHeight() / 2f);
        assertEquals(true, Prefs.DdPrefs.topButtonAcc.getValue());

        // comparison: this run beside the best one with the same borders (the same run here)
        graph.findViewById(R.id.btnCompare).performClick();
        DD_Vergleich compare = next(graph, DD_Vergleich.class);
        Object columns = compare.findViewById(R.id.canvasView);
        // This is the only stored run, so it is also the best one and both columns show its 2.8 s.
        assertEquals("2.8 s", drawn(columns, "w_zeit"));
        assertEquals("2.8 s", drawn(columns, "w_zeit_best"));
        Screenshot.save(compare, Screenshot.file("testdrive-compare"));

        // the comparison leads to the analysis, whose back key returns to the measurement
        compare.findViewById(R.id.primaryButton).performClick();
        analyse = next(compare, DD_Analyse.class);
        analyse.findViewById(R.id.back_button).performClick();
        assertEquals(DD_MessungNEW.class.getName(),
                shadowOf(analyse).getNextStartedActivity().getComponent().getClassName());
    }
}
