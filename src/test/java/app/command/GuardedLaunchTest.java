/*
 * Checks which gauge screen each MainMenu tile opens in each link state, using the intent
 * Phone.tapTile returns and the latest toast. The simulated dongle's time moves only through
 * StandinDongle.advance, and prefs changed during a test take effect on the next tap.
 */
package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.CDActivity;
import com.valdatia.zeiger.powerdrive.PowerDrive;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Toasts;

/** The gauge screens open only with a link to the car; otherwise the message says why. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class GuardedLaunchTest {

    // Stores the simulated car's VIN before the menu is built, so the car is known once it
    // answers.
    static MainMenu menuWithKnownCar(String profile) {
        StandinDongle dongle = LinkedApp.start(profile, false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    // Null when the tap starts no activity; otherwise the class name of the started activity.
    static String coreDrive(MainMenu menu) {
        Intent started = Phone.tapTile(menu, menu.getString(R.string.tx_CoreDrive));
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void gaugeScreensWaitForTheLinkAndTheMessageSaysWhy() {
        // the car answers from 10 s on
        MainMenu menu = menuWithKnownCar("0 0 0 gone; 10 0 850 on; 600 0 850 on");
        // At 0 s nothing is linked yet.
        assertNull(coreDrive(menu));
        assertEquals(menu.getString(R.string.msgNotConnected), Toasts.latest());

        StandinDongle.advance(3000);   // the dongle answers, the car does not
        assertNull(coreDrive(menu));
        assertEquals(menu.getString(R.string.msgBtOnly), Toasts.latest());
        // PowerDrive asks for the link itself (startPermissionRequest): it opens
        Intent power = Phone.tapTile(menu, menu.getString(R.string.tx_PowerDrive));
        assertEquals(PowerDrive.class.getName(), power.getComponent().getClassName());

        // At 13 s the car has been answering since 10 s, so CoreDrive opens.
        StandinDongle.advance(10000);
        assertEquals(CDActivity.class.getName(), coreDrive(menu));

        // With the address pref replaced, the unavailable message wins even though the car is
        // still linked.
        Prefs.GeneralPrefs.dongleMac.setValue("000000000000");   // no dongle set up
        assertNull(coreDrive(menu));
        assertEquals(menu.getString(R.string.msgBtUnavailable), Toasts.latest());
    }

    @Test
    public void withTheDwaKeyAPopupWaitsWhileTheLinkIsMade() {
        // Set before the menu is built.
        Prefs.DwaPrefs.dwaKey.setValue(true);
        MainMenu menu = menuWithKnownCar("0 0 850 on; 600 0 850 on");
        StandinDongle dongle = StandinDongle.at(StandinDongle.DEFAULT_MAC);
        StandinDongle.advance(3000);
        assertEquals(0, dongle.linkCount());   // with the key the link is made on demand

        // The tap starts nothing yet and shows the waiting popup instead. Four seconds later the
        // popup is closed and the menu itself has started CoreDrive, without a second tap.
        assertNull(coreDrive(menu));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(menu.getString(R.string.msgWaiting),
                ((TextView) popup.findViewById(R.id.dialogMessage)).getText().toString());
        assertEquals(menu.getString(R.string.dwa_title),
                ((TextView) popup.findViewById(R.id.dialogTitle)).getText().toString());

        StandinDongle.advance(4000);
        assertFalse(popup.isShowing());
        Intent started = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
        assertEquals(CDActivity.class.getName(), started.getComponent().getClassName());
    }
}
