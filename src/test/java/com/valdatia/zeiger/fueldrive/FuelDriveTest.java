/*
 * Checks FuelDrive's readings against a fuel flow computed independently from the simulated car's
 * air mass and lambda. Every unit is derived from that flow: l/100 km, l/h, US mpg, km/l, and CO2
 * per hour or per kilometre for petrol and for diesel. It then checks the trip distance and litres
 * kept in default SharedPreferences across a restart of the screen, their rescaling by the car's
 * correction factor, the menu's trip reset, and the "-" shown when standing. The tests read and
 * set static state, FuelDataType.petrol and the obd Config averages, so the order of steps
 * matters.
 */
package com.valdatia.zeiger.fueldrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.lifecycle.AppBase;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.SimulatedCar;
import standin.dongle.StandinDongle;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FuelDriveTest {

    /** The simulated car's fuel flow in l/h: air mass over the mixture, petrol at 720 g/l. */
    static double litresPerHour(SimulatedCar.Values v) {
        // Air mass in g/s times 3600 gives g/h, divided by grams of air per gram of fuel (lambda ×
        // 14.7) and 720 g per litre: 10 g/s at lambda 1 gives 36000 / 10584 ≈ 3.40 l/h.
        return v.mafGs * 3600 / (v.lambda * 14.7 * 720);
    }

    static String text(FuelDrive fd, int id) {
        return ((TextView) fd.findViewById(id)).getText().toString();
    }

    @Test
    public void consumptionInEachUnitCo2AndTheTripKeptAndReset() {
        Context app = RuntimeEnvironment.getApplication();
        StandinDongle dongle = LinkedApp.start("coolant=90; 0 0 0 off; 2 60 2200 on; 900 60 2200 on", false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        Intent open = Phone.tapTile(menu, app.getString(R.string.tx_FuelDrive));
        ActivityController<FuelDrive> controller = Robolectric.buildActivity(FuelDrive.class, open).setup();
        FuelDrive fd = controller.get();
        // Car time in seconds when the screen opened, used for the trip distance check below.
        double opened = dongle.carTime();
        StandinDongle.advance(60000);

        // the dial in l/100 km, beside it l/h, mpg (US) and CO2 in kg/h; the averages mirrored for
        // the fuel correction screen
        SimulatedCar.Values car = dongle.valuesNow();
        // Per 100 km from the hourly flow: 3.40 l/h at 60 km/h gives 5.67 l/100 km.
        double lph = litresPerHour(car), l100 = lph / car.speedKmh * 100;
        assertEquals(l100, Double.parseDouble(fd.primaryDataTypes[0].getCaption()), 0.6);
        assertEquals(lph, Double.parseDouble(fd.primaryDataTypes[1].getCaption()), 0.6);
        // US mpg as 235.2 / l100: 5.67 gives about 41.5.
        assertEquals(235.2 / l100, Double.parseDouble(fd.primaryDataTypes[2].getCaption()), 0.6);
        // 2.37 kg of CO2 per litre, the petrol value.
        assertEquals(lph * 2.37, Double.parseDouble(fd.secondaryDataTypes[1].getCaption()), 0.6);
        // The averages are copied into static fields of obd.connection.Config, read by the fuel
        // correction screen.
        assertEquals(l100, obd.connection.Config.litersPer100km, 0.3);
        assertEquals(lph, obd.connection.Config.litersPerHour, 0.2);
        Screenshot.save(fd, Screenshot.file("fueldrive"));

        // a tap on the dial switches to km/l, the CO2 button to g/km (petrol: 2370 g a litre)
        Phone.tap(fd.dial, fd.dial.getWidth() / 2f, fd.dial.getWidth() / 2f);
        StandinDongle.advance(2000);
        assertEquals(100 / l100, Double.parseDouble(fd.primaryDataTypes[3].getCaption()), 0.6);
        fd.findViewById(R.id.fd_alt_button).performClick();
        StandinDongle.advance(2000);
        // g/km is l/100 km × 23.7, that is 2370 g a litre over 100 km; the tolerance is 8 g.
        assertEquals(l100 * 23.7, Double.parseDouble(fd.secondaryDataTypes[0].getCaption()), 8);
        FuelDataType.petrol = false;   // a diesel's: 2650 g a litre
        StandinDongle.advance(2000);
        // Restored before the assertion so a failure cannot leave the static on diesel for other
        // tests; the caption still holds the value from the diesel update.
        FuelDataType.petrol = true;
        assertEquals(l100 * 26.5, Double.parseDouble(fd.secondaryDataTypes[0].getCaption()), 8);

        // leaving keeps the trip: distance, litres and their cost at 1.60 a litre are shown again
        fd.onBackPressed();
        double closed = dongle.carTime();
        controller.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both default to 0, so a trip that was never stored fails the checks below.
        float metres = prefs.getFloat("FD_STRECKE", 0), litres = prefs.getFloat("FD_LITER", 0);
        // At 60 km/h, 60 / 3.6 m per car second, with up to two seconds' travel allowed either
        // way.
        assertEquals((closed - opened) * 60 / 3.6, metres, 60 / 3.6 * 2);
        // Litres are the distance in km times l100 / 100.
        assertEquals(metres / 1000 * l100 / 100, litres, 0.005);
        // The same intent rebuilds the screen, which must read the stored trip back.
        controller = Robolectric.buildActivity(FuelDrive.class, open).setup();
        fd = controller.get();
        // Litres with one decimal and the cost at 1.60 with two, formatted in the US locale like
        // the screen.
        assertEquals(String.format(java.util.Locale.US, "%.1f", litres), text(fd, R.id.fd_mid_value));
        assertEquals(String.format(java.util.Locale.US, "%.2f", litres * 1.60f), text(fd, R.id.fd_right_value));
        // a new fuel correction of the car rescales the litres burnt so far
        AppBase.getCallbacks().getCurrentCar().setScaleFactor(2f);
        // Pause and resume make the screen read the new factor of 2, which doubles the cost shown.
        controller.pause().resume();
        assertEquals(String.format(java.util.Locale.US, "%.2f", litres * 2 * 1.60f), text(fd, R.id.fd_right_value));

        // the menu's trip reset clears it
        fd.findViewById(R.id.fd_menu_button).performClick();
        Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, shadowOf(fd).getNextStartedActivity())
                .setup().get(), app.getString(R.string.zeiger_m_trip_reset));
        // After the menu's trip reset, pause and resume show the cleared litres as "0.0".
        controller.pause().resume();
        assertEquals("0.0", text(fd, R.id.fd_mid_value));
        // standing, no valid l/100 km: consumption shows "-"
        fd.onPosition(Double.POSITIVE_INFINITY, 1);
        assertEquals("-", fd.primaryDataTypes[0].getCaption());
    }
}
