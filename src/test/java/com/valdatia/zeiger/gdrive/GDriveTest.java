/*
 * Robolectric tests for the GDrive screen, run in landscape with a shadowed speech engine. Each
 * test builds the screen, feeds the shadow accelerometer sideways readings through sideways(), and
 * then checks three things: the peak pop-up's visibility, what the last TextToSpeech instance
 * spoke, and which sounds the Analytics SoundPool played. Taps at fixed fractions of a dial's
 * smaller side reach its unit switch, reset button, mute switch and menu corner. setUp registers
 * the sensor and starts TtSService before every test, and stopSpeech destroys the service after
 * it.
 */
package com.valdatia.zeiger.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.commons.tts.TtSService;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.SoundIds;
import standin.tts.SpeechEngineShadow;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngineShadow.class, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDriveTest {

    /**
     * Registered on the shadow SensorManager in phone(); every event that sideways() sends names
     * this sensor.
     */
    private Sensor accelerometer;
    private SensorManager sensors;

    /**
     * Kept so that stopSpeech() can destroy the service that phone() started; this field is null
     * until phone() has run.
     */
    private ServiceController<TtSService> speech;

    /** The speech service ends with the test's app, so no later test finds it running. */
    @After
    public void stopSpeech() {
        speech.destroy();
    }

    @Before
    public void phone() {
        // the phone's accelerometer and speech engine; the app speaks through its TtSService
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // create() and then startCommand() put the service in the started state, so the app's
        // speech goes to the shadowed engine from the first test step.
        speech = Robolectric.buildService(TtSService.class).create().startCommand(0, 1);
        LinkedApp.freshData();
    }

    /** The phone is held still, then pushed sideways with each y m/s² for 300 ms, then still again. */
    private void sideways(float... ys) {
        // The array is two longer than ys and stays zero at both ends, so every push starts and
        // ends with a still phone. For example, sideways(9f) sends {0, 9, 0}.
        float[] readings = new float[ys.length + 2];
        System.arraycopy(ys, 0, readings, 1, ys.length);
        for (float v : readings) {
            // Each reading is sent 15 times, one every 20 ms of looper time, which holds it for
            // 300 ms; z stays at 9.81 as if gravity were straight down.
            for (int i = 0; i < 15; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{0f, v, 9.81f}).build());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        // The final idle lets the end of the excursion be handled, and the spoken extreme be
        // queued, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static String lastSpoken() {
        // The list is read twice, so it must hold at least one entry; the text is lower-cased
        // before it is compared.
        return spoken().get(spoken().size() - 1).toLowerCase();
    }

    private static void sleepWallClock(long ms) {
        try {
            // Looper idling moves only the simulated clock, so a real sleep is needed for code
            // that measures wall time.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of a shortened wait.
            throw new AssertionError(e);
        }
    }

    private static ShadowSoundPool sounds() {
        // Reads the private static SoundPool of Analytics by reflection, so its shadow can report
        // which resources were played or be cleared.
        return shadowOf((SoundPool) ReflectionHelpers.getStaticField(Analytics.class, "soundPool"));
    }

    @Test
    public void lateralPeakPopsUpIsSpokenAndBeeps_unitsResetAndMuteFromTheDial() {
        Prefs.GeneralPrefs.rdy.setValue(true);
        Context app = RuntimeEnvironment.getApplication();
        // The screen is opened the way a person would open it, from the main menu's tile, and it
        // is built with the intent that the tap started.
        Intent started = Phone.tapTile(Phone.openMainMenu(), app.getString(R.string.tx_GDrive));
        ActivityController<GDrive> controller = Robolectric.buildActivity(GDrive.class, started).setup();
        GDrive gdrive = controller.get();
        // Lets the screen's start-up work settle before any readings arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // 9 m/s² sideways is past the 7 m/s² threshold: the peak pops up in g and is spoken; it beeps
        // (the beep detector counts wall time from the screen's start)
        sleepWallClock(300);
        sideways(9f);
        View popup = gdrive.findViewById(R.id.max_speed_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // 9 / 9.81 = 0.917, which is rounded to two places and shown in g.
        assertEquals("0.92 g", lastSpoken());
        assertTrue(sounds().wasResourcePlayed(SoundIds.beep));
        Screenshot.save(gdrive, Screenshot.file("gdrive_peak"));
        // Six seconds are enough for the pop-up to hide itself; the later steps wait the same time
        // before they expect it to be invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, popup.getVisibility());
        Screenshot.save(gdrive, Screenshot.file("gdrive_dials"));

        // below the threshold nothing pops up; an excursion's extreme is spoken when it ends, on
        // either side by its size
        sideways(6.9f);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // The side with the larger size wins: 12 / 9.81 = 1.223, which is spoken as 1.22 g once
        // the readings return to zero.
        sideways(-8f, -12f, -7.5f, -3f);
        assertEquals("1.22 g", lastSpoken());

        // tapping the left dial switches it to m/s²; its bottom-left button resets the held peak
        GDZifferblattLinks left = gdrive.findViewById(R.id.gauge_left);
        // Taps are placed as fractions of the dial's smaller side, so they land on the same
        // controls whatever the layout size.
        int size = Math.min(left.getWidth(), left.getHeight());
        Phone.tap(left, size / 2f, size / 2f);
        // The unit choice is written at once to the default preferences, where the value 3 stands
        // for m/s².
        assertEquals(3, app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .getInt("pref_Querbeschleunigung", 0));
        sideways(9f);
        assertEquals("9.0 m/s²", lastSpoken());
        assertEquals("9.0", gdrive.lateralGauge.getUnit());
        // The held peak shows in the gauge's unit text; this tap on the lower left brings it back
        // to 0.0.
        Phone.tap(left, size * 0.37f, size * 0.9f);
        assertEquals("0.0", gdrive.lateralGauge.getUnit());

        // the mute switch turns speech and beeps off: the next peak pops up silently
        Phone.tap(left, size * 0.62f, size * 0.9f);
        assertFalse(Prefs.GeneralPrefs.voiceCheckbox.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // The count of spoken texts and the cleared sound record are the baseline that the checks
        // after destroy compare against.
        int said = spoken().size();
        sounds().clearPlayed();
        sideways(10f);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("10.0", gdrive.lateralGauge.getUnit());

        // with the pop-up switched off in the menu nothing is shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // commit() writes the preference synchronously, so the very next peak already sees the
        // pop-up switched off.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("pref_gd_u2einst_PopupEin", false).commit();
        sideways(10f);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        controller.pause().stop().destroy();
        // Nothing was spoken and no beep was played after muting, which covers both the silent
        // pop-up and the suppressed one.
        assertEquals(said, spoken().size());
        assertFalse(sounds().wasResourcePlayed(SoundIds.beep));
    }

    @Test
    public void infoOpensFromTheGDriveMenu() {
        Prefs.GeneralPrefs.rdy.setValue(true);
        ActivityController<GDrive> controller = Robolectric.buildActivity(GDrive.class).setup();
        GDrive gdrive = controller.get();
        Screenshot.draw(gdrive);
        View right = gdrive.findViewById(R.id.gauge_top);
        int size = Math.min(right.getWidth(), right.getHeight());
        // The bottom-right corner of the top gauge opens the GDrive menu as a CustomMenuActivity;
        // tapping its info row returns the intent for GDriveInfo.
        Phone.tap(right, size * 0.95f, size * 0.95f);
        Intent menu = shadowOf(gdrive).getNextStartedActivity();
        Intent info = Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, menu).setup().get(),
                gdrive.getString(R.string.zeiger_m_info));
        GDriveInfo screen = Robolectric.buildActivity(GDriveInfo.class, info).setup().get();
        Screenshot.save(screen, Screenshot.file("gdrive_info"));
        assertEquals(gdrive.getString(R.string.titleText_gdrive), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(gdrive.getString(R.string.gdrive_info_text), ((TextView) screen.findViewById(R.id.text)).getText().toString());
        screen.findViewById(R.id.ok).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

}
