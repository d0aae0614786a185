/*
 * Drives the screens that follow when the app links to a car whose VIN is not in VehicleDatabase.
 * connectUnknownCar builds MainMenu, advances the dongle clock and scans the started activities
 * for the one expected. Each test then builds that screen from the captured intent, fills its
 * views through tap and type, confirms, and advances the dongle clock so the save settles. Finally
 * it checks the database, the preferences and the car current() returns. The basic path, the PRO
 * engine-database path, a model with no engines and ELM mode's manual entry are each covered.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.VehiclePicker;
import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import obd.connection.DeviceListener.ConnectionStatus;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;
import testutil.Toasts;

/** A car the app does not know is identified by the user, saved and made current. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class RecognitionTest {

    // The same dongle script the debug view and flash tests start with.
    static final String IDLE = "0 0 850 on; 600 0 850 on";

    /** The app connects to the unknown car; returns the screen it started for it. */
    static Intent connectUnknownCar(Class<? extends Activity> expected) {
        // The menu is only built, not kept; the four seconds after it give the link time to come
        // up and the app time to start its screen for the car.
        Robolectric.buildActivity(MainMenu.class).setup();
        StandinDongle.advance(4000);
        Intent i;
        // Intents queued before the expected one are consumed and dropped, and one without a
        // component is skipped before its class name is read.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) return i;
        }
        // Reached only when the queue runs dry, so the test fails with the missing class name
        // instead of getting null.
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // The car the app treats as current, read through the callbacks' getActiveProtocol.
    static CarObject current() {
        return AppBase.getCallbacks().getActiveProtocol();
    }

    @Test
    public void basicPathSavesTheNamedCarAndMakesItCurrent() {
        StandinDongle dongle = LinkedApp.start(IDLE, false);
        Intent intent = connectUnknownCar(Erkennung.class);
        assertEquals(dongle.car.vin, intent.getStringExtra("findekfin"));
        Erkennung screen = Robolectric.buildActivity(Erkennung.class, intent).setup().get();

        tap(screen, R.id.proButton);   // the database path is for the PRO edition
        // Started with false, the PRO button gives only the proOnly toast, so the test goes on
        // along the basic path.
        assertEquals(screen.getString(Strings.proOnly), Toasts.latest());
        tap(screen, R.id.basicButton);
        type(screen, R.id.nameInput, "Mein Auto");
        // 400 is refused as a displacement, so the confirm below must toast and save nothing; 1796
        // passes later.
        type(screen, R.id.displacementInput, "400");
        tap(screen, R.id.confirmButton);
        assertEquals(screen.getString(Strings.invalidDisplacement), Toasts.latest());
        // Nothing is written before a valid confirm, so the VIN must still be absent.
        assertFalse(VehicleDatabase.hasVehicle(dongle.car.vin));

        type(screen, R.id.displacementInput, "1796");
        // Checking diesel is what later reads back as isPetrol() false.
        tap(screen, R.id.dieselCheckBox);
        assertTrue(((android.widget.CheckBox) screen.findViewById(R.id.dieselCheckBox)).isChecked());
        tap(screen, R.id.confirmButton);
        // Confirm finishes the screen at once; the save and the switch of car are checked only
        // after half a second of dongle time.
        assertTrue(screen.isFinishing());
        StandinDongle.advance(500);
        assertTrue(VehicleDatabase.hasVehicle(dongle.car.vin));
        // The saved car's name is the VIN handed in as the findekfin extra, while the typed text
        // becomes the display name.
        assertEquals(dongle.car.vin, current().getName());
        assertEquals("Mein Auto", current().getDisplayName());
        assertEquals(1796, current().getDisplacement());
        assertFalse(current().isPetrol());
        // The VIN is also stored as the last car, and the link stays in the engine-running state.
        assertEquals(dongle.car.vin, Prefs.GeneralPrefs.lastCarObj.getValue());
        assertEquals(ConnectionStatus.verbunden_motor_an, AppBase.getCallbacks().getState());
    }

    @Test
    public void proPathOverTheEngineDatabaseSendsTheEngineTables() {
        // Started with true, where the basic test passes false; here the PRO button leads into the
        // engine database.
        StandinDongle dongle = LinkedApp.start(IDLE, true);
        Erkennung screen = Robolectric.buildActivity(Erkennung.class, connectUnknownCar(Erkennung.class)).setup().get();
        tap(screen, R.id.proButton);
        // The wheel is fetched up front because the gearbox step picks its row by index on it.
        WheelView wheel = screen.findViewById(R.id.wheel);
        tap(screen, R.id.confirmButton);    // maker: Audi
        tap(screen, R.id.confirmButton);    // petrol
        tap(screen, R.id.confirmButton);    // model: A3
        tap(screen, R.id.confirmButton);    // engine: the smaller one (150 PS, 1395 ccm)
        wheel.setCurrentItem(1);            // gearbox: the automatic (manual sets come first)
        tap(screen, R.id.confirmButton);
        type(screen, R.id.descriptionInput, "A3 Automatik");
        tap(screen, R.id.confirmButton);
        StandinDongle.advance(500);

        CarObject car = current();
        assertEquals(dongle.car.vin, car.getName());
        assertEquals("A3 Automatik", car.getDisplayName());
        assertEquals(1, car.getMotorId());
        assertEquals(1395, car.getDisplacement());
        assertEquals(CarObject.AdapterType.PRO, car.getConnectionMode());
        assertTrue(car.getGears().isAutomatic());   // saved as automatic, loaded as automatic
        assertEquals(6, car.getGears().getGearCount());
        // the engine's tables reach the dongle whole (petrol with a wide-band probe: PLS 1)
        StandinDongle.EngineTables tables = dongle.engineTables();
        // The errors are passed as the failure message, so a mismatch names what went wrong.
        assertTrue(tables.errors.toString(), tables.isComplete());
        assertEquals(1, tables.pls);
        // 128 + 10 is pinned as written for D1 of engine 1, the motor id the picker confirmed
        // above.
        assertEquals(128 + 10, tables.ppr[0]);     // D1 of engine 1
        assertEquals(ConnectionStatus.verbunden_motor_an, AppBase.getCallbacks().getState());
    }

    @Test
    public void aModelWithoutEnginesCannotBeConfirmed() {
        LinkedApp.start(IDLE, true);
        Erkennung screen = Robolectric.buildActivity(Erkennung.class, connectUnknownCar(Erkennung.class)).setup().get();
        // A request built by hand with an unknown model id skips the earlier steps, so init() must
        // find no engines and leave the picker disabled.
        Erkennung.VehicleRequest request = new Erkennung.VehicleRequest();
        request.modelId = 999;   // no such entry
        // The WheelView and TextView are fresh and unattached; only the picker's enabled state is
        // read.
        VehiclePicker picker = new VehiclePicker(screen, new WheelView(screen),
                new android.widget.TextView(screen), request);
        picker.init();
        assertFalse(picker.isEnabled());
    }

    @Test
    public void inElmModeTheManualEntryTakesTheRecognitionsPlace() {
        StandinDongle dongle = LinkedApp.start(IDLE, false);
        // With the elm preference set after the link starts but before the menu is built,
        // ManualEntryActivity is expected in place of Erkennung.
        Prefs.GeneralPrefs.elm.setValue(true);
        ManualEntryActivity screen = Robolectric.buildActivity(ManualEntryActivity.class,
                connectUnknownCar(ManualEntryActivity.class)).setup().get();
        screen.onBackPressed();   // the car must be named first
        // Back without a name leaves the screen open; it closes only after a name and a confirm.
        assertFalse(screen.isFinishing());
        type(screen, R.id.nameEdit, "Kombi");
        tap(screen, R.id.confirmButton);
        assertTrue(screen.isFinishing());
        StandinDongle.advance(500);
        assertEquals("Kombi", current().getDisplayName());
        assertTrue(VehicleDatabase.hasVehicle(dongle.car.vin));
        // Only a non-null last car is checked here, not its value.
        assertNotNull(Prefs.GeneralPrefs.lastCarObj.getValue());
    }
}
