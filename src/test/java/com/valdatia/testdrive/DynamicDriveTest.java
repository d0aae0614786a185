/*
 * Tests the DynamicDrive menu and one acceleration run, with StandinDongle replaying a profile
 * string and StandinDongle.advance moving its clock on. The first test checks that each of the
 * five cells opens DD_MessungNEW in its mode, that the sixth cell opens the archive and that low
 * free storage blocks a start. The second test sets the end speed on the drum, starts the run and
 * advances the dongle until TestDriveState reports FINISHED. It then checks the time on screen, in
 * the speech output and in DynamicDriveDb, and as the best run loaded for comparison.
 * TestDriveState is a shared singleton, and TestDriveRuns.newProcess is called before each test.
 */
package com.valdatia.testdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.valdatia.commons.tts.TtSService;
import com.valdatia.drivedeck.home.R;
import com.valdatia.testdrive.archiv.DD_Archiv;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import standin.tts.SpeechEngineShadow;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Screenshot;
import testutil.TestDriveRuns;
import testutil.Toasts;

/** The test menu, and a measurement with the stand-in dongle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class, SpeechEngineShadow.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicDriveTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // Set only by the run test. The After method destroys it when it is present, so the service
    // does not outlive its test.
    private ServiceController<TtSService> speech;

    @Before
    public void newProcess() {
        TestDriveRuns.newProcess();
    }

    @After
    public void speechOff() {
        if (speech != null)
            speech.destroy();
    }

    /** A linked app with a car, the DynamicDrive tile tapped in the main menu. */
    private DynamicDrive openMenu(String profile) {
        LinkedApp.start(profile, true);
        // Cars.identify sets up the car and returns the menu activity in which the tile is tapped.
        Intent open = Phone.tapTile(Cars.identify("Kombi", 1998, true), app.getString(R.string.tx_dynamicdrive));
        return Robolectric.buildActivity(DynamicDrive.class, open).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Each round gives the loader thread 20 ms and moves the dongle on by 100 ms.
    private static void sleepAndAdvance() {
        try {
            Thread.sleep(20); // the history loads on a background thread
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        StandinDongle.advance(100);
    }

    @Test
    public void eachCellOpensItsTestTheLastOneTheArchiveAndShortStorageStopsATest() {
        // 500 MB free, enough for every test to start.
        TestDriveRuns.storage(500);
        DynamicDrive dd = openMenu("coolant=90; 0 0 0 off; 2 0 850 on; 900 0 850 on");
        Screenshot.save(dd, Screenshot.file("dynamicdrive-menu"));
        View panel = dd.findViewById(R.id.menuPanelView);
        // Titles in cell order. Cell n opens mode n + 1, because modes count from 1.
        int[] titles = {R.string.accelerationTitle, R.string.elasticityTitle, R.string.quarterMileTitle,
                R.string.decelerationTitle, R.string.challengeTitle};
        for (int cell = 0; cell < 5; cell++) {
            TestDriveRuns.tapCell(panel, cell);
            Intent next = shadowOf(dd).getNextStartedActivity();
            assertEquals(DD_MessungNEW.class.getName(), next.getComponent().getClassName());
            ActivityController<DD_MessungNEW> test = Robolectric.buildActivity(DD_MessungNEW.class, next).setup();
            assertEquals(app.getString(titles[cell]), text(test.get(), R.id.titleText));
            assertEquals(cell + 1, TestDriveState.getInstance().getMode());
            // the challenge has its traffic light, the others not
            assertEquals(cell == 4, test.get().findViewById(R.id.progressFrame0) != null);
            test.pause().stop().destroy();
        }
        // Cell 5, past the five tests, opens the archive.
        TestDriveRuns.tapCell(panel, 5);
        assertEquals(DD_Archiv.class.getName(), shadowOf(dd).getNextStartedActivity().getComponent().getClassName());

        // 40 MB free: no test starts, the alert says why
        TestDriveRuns.storage(40);
        TestDriveRuns.tapCell(panel, 0);
        // assertNull proves that the tap started no activity.
        assertNull(shadowOf(dd).getNextStartedActivity());
        assertEquals(app.getString(R.string.labelNoSpace), Toasts.latest());
    }

    @Test
    public void anAccelerationRunPickedOnTheDrumIsTimedShownSpokenSavedAndCompared() {
        TestDriveRuns.storage(500);
        // the car stands, then sets off at 20 s and gains 10 km/h a second
        DynamicDrive dd = openMenu("coolant=90; 0 0 0 off; 2 0 850 on; 20 0 850 on; 32 120 5500 on; 900 120 3000 on");
        // Flags 0 and start id 1. The service has to be running for the result to be spoken.
        speech = Robolectric.buildService(TtSService.class).create().startCommand(0, 1);
        TestDriveRuns.tapCell(dd.findViewById(R.id.menuPanelView), 0);
        DD_MessungNEW run = Robolectric.buildActivity(DD_MessungNEW.class, shadowOf(dd).getNextStartedActivity()).setup().get();
        View gauge = run.findViewById(R.id.glView);
        // The GL surface is reported ready before the drums and the start button are used.
        TestDriveRuns.surfaceReady(gauge);
        // The dongle moves one second on before any input.
        StandinDongle.advance(1000);

        // the end drum two marks up: from 50 to 70 mph (113 km/h); the start stays at 0
        assertEquals(80, TestDriveState.getInstance().getEndSpeed());
        TestDriveRuns.turnEndDrum(gauge, -2);
        assertEquals(113, TestDriveState.getInstance().getEndSpeed());
        assertEquals(8, Prefs.DdPrefs.beschlMax.getValue());
        assertEquals(0, TestDriveState.getInstance().getStartSpeed());

        TestDriveRuns.tapStart(gauge);
        // Up to 80 steps of 500 ms, that is 40 s of dongle time. The car passes 113 km/h at about
        // 31.3 s of the profile, well inside that time.
        for (int i = 0; i < 80 && TestDriveState.getInstance().getMeasureState() != TestDriveState.MeasureState.FINISHED; i++)
            StandinDongle.advance(500);
        Screenshot.save(run, Screenshot.file("dynamicdrive-result"));

        // 113 km/h at 10 km/h a second: 11.3 s, shown, spoken and saved
        assertEquals(11.3, Double.parseDouble(text(run, R.id.statusText)), 0.1);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // The last spoken text is the shown number followed by the word seconds, compared in lower
        // case.
        assertEquals(text(run, R.id.statusText) + " seconds", spoken.get(spoken.size() - 1).toLowerCase());
        assertEquals(app.getString(R.string.SAVE_DONE), Toasts.latest());
        ArrayList<ContentValues> saved = DynamicDriveDb.getAllMeasurements();
        assertEquals(1, saved.size());
        // Mode 1 matches the first cell. borderRight holds the end speed, and resultTime is in
        // milliseconds: 11300 within 100.
        assertEquals(1, saved.get(0).getAsInteger("modus").intValue());
        assertEquals(113, saved.get(0).getAsInteger("borderRight").intValue());
        assertEquals(11300, saved.get(0).getAsFloat("resultTime"), 100);
        // Samples are looked up by the run's datum, and the last sample is at the end speed.
        ArrayList<ContentValues> samples = DynamicDriveDb.getSamples(saved.get(0).getAsLong("datum"));
        assertEquals(113f, samples.get(samples.size() - 1).getAsFloat("kmh"), 0.01f);

        // the result buttons show, the best run with these borders loads for the comparison
        assertEquals(View.VISIBLE, run.findViewById(R.id.analysisButton).getVisibility());
        // The best run loads on a background thread. Up to 50 rounds of sleepAndAdvance give it
        // about a second.
        for (int i = 0; i < 50 && TestDriveState.getInstance().getResult(TestDriveState.bestRunSlot) == null; i++)
            sleepAndAdvance();
        assertNotNull(TestDriveState.getInstance().getResult(TestDriveState.bestRunSlot));
        // With only one saved run, the best run is the one just made.
        assertEquals(saved.get(0).getAsLong("datum").longValue(),
                TestDriveState.getInstance().getResult(TestDriveState.bestRunSlot).getDatum());
        assertTrue(run.findViewById(R.id.comparisonButton).isShown());
    }
}
