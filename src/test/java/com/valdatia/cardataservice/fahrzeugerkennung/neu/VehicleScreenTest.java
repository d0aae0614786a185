/*
 * Checks the vehicle screen opened by tapping the MainMenu header. It must open with no extras and
 * fill its fields from the car stored in VehicleDatabase. It must refuse a displacement out of
 * range, and on confirm save the edits while keeping the gear data it does not show. The link sits
 * in the Bluetooth-only state throughout, so the test also shows that editing leaves it there.
 * NATIVE graphics mode lets Screenshot render the real layout.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import obd.connection.DeviceListener.ConnectionStatus;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;
import testutil.Toasts;
import testutil.Screenshot;

/** The vehicle screen from the main menu's header shows the current car and saves edits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleScreenTest {

    // Works for any TextView, so it also reads the EditText fields.
    static String text(ManualEntryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void headerOpensTheCurrentCarAndItsEditsAreSaved() {
        // the car is identified, then the ignition goes off: the dongle stays linked (BT only)
        StandinDongle dongle = LinkedApp.start("0 0 850 on; 5 0 0 gone; 600 0 0 gone", false);
        String vin = dongle.car.vin;
        // Saved before the menu is built, so the VIN is known when the app links and no
        // recognition screen is expected.
        VehicleDatabase.saveVehicle(vin, -1, 0, 1, "Testwagen", 1, 1796);
        VehicleDatabase.saveGearTimes(vin, new float[]{125, 77, 55, 42, 34});   // measured, automatic
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Seven seconds run past the point where the script's ignition goes away, which leaves the
        // state at nur_bluetooth.
        StandinDongle.advance(7000);
        assertEquals(ConnectionStatus.nur_bluetooth, AppBase.getCallbacks().getState());

        menu.findViewById(R.id.headerText).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ManualEntryActivity.class.getName(), intent.getComponent().getClassName());
        // No extras: the screen edits the current car rather than one handed in.
        assertNull(intent.getExtras());
        ManualEntryActivity screen = Robolectric.buildActivity(ManualEntryActivity.class, intent).setup().get();
        Screenshot.save(screen, Screenshot.file("vehicle_screen"));
        assertEquals("Testwagen", text(screen, R.id.carName));
        assertEquals("Testwagen", text(screen, R.id.nameEdit));
        assertEquals("1796", text(screen, R.id.displacementEdit));
        // Five stored gear times give the count 5, followed by the automatic label.
        assertEquals("5 " + screen.getString(Strings.gearsAutomatic), text(screen, R.id.gearsText));
        assertTrue(((CheckBox) screen.findViewById(R.id.petrolCheckBox)).isChecked());

        ((EditText) screen.findViewById(R.id.displacementEdit)).setText("499");
        screen.findViewById(R.id.confirmButton).performClick();
        assertEquals(screen.getString(Strings.invalidDisplacement), Toasts.latest());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.nameEdit)).setText("Familienauto");
        ((EditText) screen.findViewById(R.id.displacementEdit)).setText("1998");
        // Tapping diesel here must turn petrol off in the saved car.
        screen.findViewById(R.id.dieselCheckBox).performClick();
        screen.findViewById(R.id.confirmButton).performClick();
        assertTrue(screen.isFinishing());
        StandinDongle.advance(500);

        // Loaded back from the database rather than read from the screen, so the assertions test
        // what was stored.
        CarObject saved = VehicleDatabase.loadVehicle(vin, screen);
        assertEquals("Familienauto", saved.getDisplayName());
        assertEquals(1998, saved.getDisplacement());
        assertFalse(saved.isPetrol());
        // what the screen does not edit stays as stored
        assertTrue(saved.getGears().isAutomatic());
        assertEquals("Familienauto", AppBase.getCallbacks().getActiveProtocol().getDisplayName());
        // editing the car does not pretend a link to it
        assertEquals(ConnectionStatus.nur_bluetooth, AppBase.getCallbacks().getState());
    }

}
