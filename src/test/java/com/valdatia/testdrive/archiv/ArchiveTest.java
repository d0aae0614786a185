/*
 * Covers the archive of stored DynamicDrive runs: eight 0-100 runs are measured and saved through
 * the measuring screen, and the archive is opened from the DynamicDrive menu. One run is opened
 * into analysis and comparison, one is deleted through a long press and its confirmation dialog,
 * and the list is rebuilt to check that it keeps its scroll position. The database is read
 * directly through DynamicDriveDb to confirm the deletion reaches the stored runs and their
 * samples.
 */
package com.valdatia.testdrive.archiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestDriveRuns.feed;
import static testutil.TestDriveRuns.hold;
import static testutil.TestDriveRuns.ramp;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.drivedeck.home.R;
import com.valdatia.testdrive.DD_Analyse;
import com.valdatia.testdrive.DD_MessungNEW;
import com.valdatia.testdrive.DD_Vergleich;
import com.valdatia.testdrive.DynamicDrive;
import com.valdatia.testdrive.DynamicDriveDb;
import com.valdatia.testdrive.TestDriveState;

import testutil.LinkedApp;
import testutil.Screenshot;
import testutil.TestDriveRuns;

/** The stored runs listed, one opened into the result screens and back, one deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveTest {

    @Before
    public void newProcess() {
        TestDriveRuns.newProcess();
    }

    /** An acceleration 0-100 run measured and saved by the app: 100 / step tenths of a second. */
    private static void measure(double step) {
        // Each run is closed after it finishes, so the next call starts a new screen against the
        // same stored data.
        ActivityController<DD_MessungNEW> run = TestDriveRuns.openAndStart(1, 0, 100);
        feed(hold(0, 5));
        // At step km/h per 100 ms, 100 km/h takes 100 / step tenths: 5 gives 2.0 s, 4 gives 2.5 s,
        // 2.5 gives 4.0 s.
        feed(ramp(0, 120, step));
        feed(hold(120, 3));
        run.pause().stop().destroy();
    }

    private static String row(ListView list, int i) {
        // A row's text is whatever its adapter item's toString gives.
        return list.getAdapter().getItem(i).toString();
    }

    @Test
    public void storedRunsAreListedOpenedIntoTheResultsAndDeleted() {
        LinkedApp.freshData(); // the app set up on its test car, no dongle
        TestDriveRuns.storage(500);
        // eight runs, the last one the slowest (4.0 s); the fastest took 2.0 s (each shown 0.05 s
        // longer: the smoothed start is solved 33 ms early, times are rounded to 0.05 s)
        for (double step : new double[]{5, 4, 4, 4, 4, 4, 4, 2.5})
            measure(step);

        DynamicDrive menu = Robolectric.buildActivity(DynamicDrive.class).setup().get();
        // The sixth menu cell, index 5, opens the archive.
        TestDriveRuns.tapCell(menu.findViewById(R.id.menuPanelView), 5);
        Intent open = shadowOf(menu).getNextStartedActivity();
        ActivityController<DD_Archiv> archive = Robolectric.buildActivity(DD_Archiv.class, open).setup();
        ListView list = archive.get().findViewById(R.id.archivList);
        Screenshot.save(archive.get(), Screenshot.file("testdrive-archive"));
        assertEquals(8, list.getCount());
        // newest first: the test, its range in the phone's units and its time
        assertTrue(row(list, 0), row(list, 0).endsWith("Acceleration  0 - 62 mph  4.05 seconds"));
        // The oldest run, step 5, is last in the list.
        assertTrue(row(list, 7), row(list, 7).endsWith("2.05 seconds"));

        // the newest opened: its analysis, compared with the best run of these borders
        list.performItemClick(null, 0, 0);
        DD_Analyse analyse = Robolectric.buildActivity(DD_Analyse.class, shadowOf(archive.get()).getNextStartedActivity()).setup().get();
        // The analysis rounds 4.05 s to one decimal.
        assertEquals("4.1", ReflectionHelpers.getField(analyse.findViewById(R.id.details_canvas), "time_value_right"));
        // The best run for the comparison is loaded in the background into layer 1; this waits for
        // it at most 100 times before the comparison is opened.
        for (int i = 0; i < 100 && TestDriveState.getInstance().getResult(1) == null; i++)
            TestDriveRuns.waitForBackgroundWork();
        analyse.findViewById(R.id.comparison_button).performClick();
        DD_Vergleich compare = Robolectric.buildActivity(DD_Vergleich.class, shadowOf(analyse).getNextStartedActivity()).setup().get();
        Object columns = compare.findViewById(R.id.canvasView);
        assertEquals("4.1 s", ReflectionHelpers.getField(columns, "w_zeit"));
        // The best of the eight runs is the 2.0 s one.
        assertEquals("2.0 s", ReflectionHelpers.getField(columns, "w_zeit_best"));
        // back returns to the archive
        compare.findViewById(R.id.backButton).performClick();
        Intent back = shadowOf(compare).getNextStartedActivity();
        assertEquals(DD_Archiv.class.getName(), back.getComponent().getClassName());
        // Back has to bring the existing archive forward rather than open a new copy.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // a long press deletes a run with its samples
        ContentValues second = DynamicDriveDb.getAllMeasurements().get(1);
        // Long press on list position 1; the second run in the database list is assumed to match
        // that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Running the main looper lets the deletion reach the list before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getCount());
        ArrayList<ContentValues> left = DynamicDriveDb.getAllMeasurements();
        assertEquals(7, left.size());
        assertNull(DynamicDriveDb.getSamples(second.getAsLong("datum")));

        // scrolled down and left, the archive opens where it was
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        archive.pause().stop().destroy();
        // The archive is built again from the same intent it was first opened with, so only what
        // the app kept can restore the position.
        archive = Robolectric.buildActivity(DD_Archiv.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ListView) archive.get().findViewById(R.id.archivList)).getFirstVisiblePosition());
    }
}
