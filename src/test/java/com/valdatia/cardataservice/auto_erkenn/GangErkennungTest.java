/*
 * Drives a simulated car through five steady gears while the gear detection screen runs, then
 * checks the ratios stored for the car. RATIO is rpm divided by km/h for the profile's steady
 * phases: 2400/20 is 120, 2100/30 is 70, 1920/40 is 48, 1800/50 is 36 and 1740/60 is 29.
 */
package com.valdatia.cardataservice.auto_erkenn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;
import testutil.Menus;

/** Driving steady in each gear, the app measures the gear ratios and keeps them with the car. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class GangErkennungTest {

    /** rpm per km/h of the five gears the profile drives */
    static final float[] RATIO = {120, 70, 48, 36, 29};

    @Test
    public void fiveGearsDrivenSteadyAreMeasuredAndSavedToTheCar() {
        // The car stands until 14 s. Each gear is then held steady for about 7 s, with 0.3 s
        // changes between gears.
        StandinDongle dongle = LinkedApp.start("0 0 850 on; 14 0 850 on; "
                + "15 20 2400 on; 22 20 2400 on; 22.3 30 2100 on; 29 30 2100 on; 29.3 40 1920 on; 36 40 1920 on; "
                + "36.3 50 1800 on; 43 50 1800 on; 43.3 60 1740 on; 90 60 1740 on", false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        StandinDongle.advance(5000);
        // The screen is reached through the menus, so the intent carries whatever the menu row
        // sets.
        Intent started = Menus.follow(menu, menu.getString(R.string.menuExtras), menu.getString(R.string.menuGearDetection));
        GangErkennung screen = Robolectric.buildActivity(GangErkennung.class, started).setup().get();

        // configure, keep five samples on the wheel, start; the car stands, then drives off
        screen.findViewById(R.id.configButton).performClick();
        screen.findViewById(R.id.configButton).performClick();
        // Five seconds plus 45 s reaches 50 s, past the fifth gear's steady phase, which starts at
        // 43.3 s.
        StandinDongle.advance(45000);

        assertTrue(screen.isFinishing());
        CarObject car = AppBase.getCallbacks().getActiveProtocol();
        float[] stored = VehicleDatabase.loadGearTimes(car.getName());
        assertEquals(5, car.getGears().getCount());
        // The stored values are km/h per 1000 rpm, the inverse of RATIO: gear 1 expects 1000/120,
        // about 8.33, within 3 %. Slot 5 holds -1 because no sixth gear was measured.
        for (int g = 0; g < 5; g++)
            assertEquals("gear " + (g + 1), 1000 / RATIO[g], stored[g], 1000 / RATIO[g] * 0.03);
        assertEquals(-1, stored[5], 0);
    }
}
