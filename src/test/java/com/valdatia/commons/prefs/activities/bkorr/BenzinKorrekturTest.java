package com.valdatia.commons.prefs.activities.bkorr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.fueldrive.FuelDrive;

import app.lifecycle.AppBase;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Toasts;
import testutil.Wheels;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BenzinKorrekturTest {

    // Finds the Button whose text is the given string and clicks it; other views with the same
    // text are passed over, and the test fails when no Button carries it.
    static void tapButton(BenzinKorrektur screen, int text) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button) {
                v.performClick();
                return;
            }
        throw new AssertionError("no button " + screen.getString(text));
    }

    @Test
    public void theWheelSetsTheCarsFactorShownLiveAndSaved() {
        Context app = RuntimeEnvironment.getApplication();
        LinkedApp.start("coolant=90; 0 0 0 off; 2 60 2200 on; 900 60 2200 on", false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        // The car's name is kept to load the saved vehicle back from the database at the end.
        String vin = AppBase.getCallbacks().getCurrentCar().getName();

        // a drive with FuelDrive gives the average consumption the correction is judged by
        ActivityController<FuelDrive> fd = Robolectric.buildActivity(FuelDrive.class,
                Phone.tapTile(menu, app.getString(R.string.tx_FuelDrive))).setup();
        StandinDongle.advance(60000);
        fd.get().finish();
        fd.pause().stop().destroy();
        double average = obd.connection.Config.litersPer100km;

        Intent open = Menus.follow(menu, app.getString(R.string.menuExtras), app.getString(R.string.menuFuelCorrection));
        BenzinKorrektur screen = Robolectric.buildActivity(BenzinKorrektur.class, open).setup().get();
        // Next leaves the first step; 100 ms of main looper time pass before the wheel's
        // visibility is checked.
        tapButton(screen, R.string.next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WheelView wheel = screen.findViewById(R.id.correctionWheel);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // The item index minus 50 is the percentage, so item 50 is a factor of 1.00 and item 58
        // one of 1.08.
        assertEquals(50, wheel.getCurrentItem());   // +0 %

        // +8 %: the preview shows the average 8 % higher at once
        Wheels.turnTo(wheel, 58);
        RechteSeiteView preview = screen.findViewById(R.id.rightSide);
        // Locale.US keeps the decimal point; with an average of 7.5 the preview must read "8.1",
        // since 7.5 × 1.08 = 8.1.
        assertEquals(String.format(Locale.US, "%.1f", average * 1.08),
                (String) ReflectionHelpers.callInstanceMethod(preview, "getWert"));
        Screenshot.save(screen, Screenshot.file("fuel_correction"));

        // saved: the current car and the vehicle database hold 1.08
        tapButton(screen, R.string.save);
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.correctionSaved), Toasts.latest());
        // The factor is checked in the current car and again as read back from the database by the
        // name kept earlier.
        assertEquals(1.08f, AppBase.getCallbacks().getCurrentCar().getScaleFactor(), 1e-4f);
        assertEquals(1.08f, VehicleDatabase.loadVehicle(vin, app).getScaleFactor(), 1e-4f);
    }
}
