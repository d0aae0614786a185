package com.valdatia.zeiger.powerdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.SimulatedCar;
import standin.dongle.StandinDongle;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Toasts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerDriveTest {

    /** Full throttle from 10 s to 20 s, then a steady climb at 100 km/h. */
    static final String PULL = "coolant=90; 0 0 0 off; 2 0 850 on; 10 0 850 on; 20 90 5000 on; 25 100 3000 on; 900 100 3000 on";

    // The screen is drawn before it is returned, because the callers place their taps from the
    // dials' width and height.
    static ActivityController<PowerDrive> open(MainMenu menu) {
        Intent started = Phone.tapTile(menu, menu.getString(R.string.tx_PowerDrive));
        ActivityController<PowerDrive> pd = Robolectric.buildActivity(PowerDrive.class, started).setup();
        Screenshot.draw(pd.get());
        return pd;
    }

    @Test
    public void powerAndTorqueOfTheCarMaximaHeldAndReset() {
        // The second argument is passed through to LinkedApp.start unchanged; the returned dongle
        // lets the test advance the car's time and read its values.
        StandinDongle dongle = LinkedApp.start(PULL, true);
        MainMenu menu = Cars.identifyFromDatabase();
        ActivityController<PowerDrive> controller = open(menu);
        PowerDrive pd = controller.get();
        // No toast means the screen accepted the car; the other paths in this file expect
        // power_drive_unsupported here.
        assertNull(Toasts.latest());
        // extremes are kept until reset ("keep" in the menu behind the right dial's corner)
        int right = Math.min(pd.rightDial.getWidth(), pd.rightDial.getHeight());
        Phone.tap(pd.rightDial, right * 0.95f, right * 0.95f);
        Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, shadowOf(pd).getNextStartedActivity())
                .setup().get(), pd.getString(R.string.zeiger_m_hold_keep));
        // The car's time is advanced to 40 s, past the full-throttle pull, so the held peak is
        // well above the present values.
        while (dongle.carTime() < 40)
            StandinDongle.advance(1000);

        // the dials show the car's power (in PS) and torque (in Nm)
        SimulatedCar.Values car = dongle.valuesNow();
        assertEquals("PS", pd.kwScale.getTitle());
        // 1 kW is 1.35962 PS; the tolerance is 5% of the car's power.
        assertEquals(car.powerKw * 1.35962, Double.parseDouble(pd.kwScale.getCaption()), car.powerKw * 0.05);
        assertEquals(car.torqueNm, Double.parseDouble(pd.psScale.getCaption()), car.torqueNm * 0.05);
        Screenshot.save(pd, Screenshot.file("powerdrive"));

        // the pull's peak is held; the reset button brings both back to the present values
        assertTrue(Double.parseDouble(pd.kwScale.getUnit()) > Double.parseDouble(pd.kwScale.getCaption()) * 2);
        assertTrue(Double.parseDouble(pd.psScale.getUnit()) > Double.parseDouble(pd.psScale.getCaption()) * 1.5);
        int left = Math.min(pd.linksDial.getWidth(), pd.linksDial.getHeight());
        // This tap, centered and low on the left dial, is the reset; both held values then equal
        // their captions.
        Phone.tap(pd.linksDial, left / 2f, left * 0.9f);
        assertEquals(pd.kwScale.getCaption(), pd.kwScale.getUnit());
        assertEquals(pd.psScale.getCaption(), pd.psScale.getUnit());

        // a tap on the left dial switches it to kW
        Phone.tap(pd.linksDial, left / 2f, left / 2f);
        assertEquals("kW", pd.kwScale.getTitle());
        assertEquals(car.powerKw, Double.parseDouble(pd.kwScale.getCaption()), car.powerKw * 0.05);

        // once the edition is LOCKED the screen says so and orders nothing
        pd.finish();
        controller.pause().stop().destroy();
        Prefs.GeneralPrefs.rdy.setValue(false);
        pd = open(menu).get();
        assertEquals(pd.getString(R.string.power_drive_unsupported), Toasts.latest());
        StandinDongle.advance(5000);
        // Five seconds after opening, the locked screen has ordered no PIDs at all, and its
        // caption stays at 0.
        assertTrue(dongle.orderedPids().isEmpty());
        assertEquals("0", pd.kwScale.getCaption());
    }

    @Test
    public void aCarWithoutAKnownEngineIsNotOnThePROAdapterItSaysUnsupportedAndGetsNoPower() {
        StandinDongle dongle = LinkedApp.start(PULL, true);
        // This is the basic identification path, without the engine database, so the car has no
        // known engine.
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        PowerDrive pd = open(menu).get();
        assertEquals(pd.getString(R.string.power_drive_unsupported), Toasts.latest());
        StandinDongle.advance(20000);
        // Over 20 s of car time PID 0x10 is never ordered.
        assertFalse(dongle.orderedPids().contains(0x10));
        assertEquals("0", pd.kwScale.getCaption());
    }
}
