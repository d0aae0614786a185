/*
 * Checks the fuel price screen reached through Extras in the main menu: wheels set the whole
 * units, the cents and the currency, and leaving the screen stores the price. The price is stored
 * per litre; with mpg consumption set, the wheels show and take the price per US gallon and it is
 * converted back on saving. OK and Back both save, and the second opening starts from what the
 * first saved.
 */
package com.valdatia.commons.prefs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Wheels;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpritEingabeTest {

    /**
     * Looks a wheel up by id; findViewById's generic return type gives the WheelView without a
     * cast.
     */
    private static WheelView wheel(SpritEingabe screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void wheelsSetThePricePerLitreOrPerGallonAndTheCurrency() {
        Context app = RuntimeEnvironment.getApplication();
        LinkedApp.freshData();
        Prefs.GeneralPrefs.rdy.setValue(true);
        Intent open = Menus.follow(Phone.openMainMenu(), app.getString(R.string.menuExtras),
                app.getString(R.string.menuFuelPrice));

        // per litre: 1.60 is shown; the person turns it to 2.15 and picks the second currency
        SpritEingabe screen = Robolectric.buildActivity(SpritEingabe.class, open).setup().get();
        assertEquals("Fuel price per litre", ((TextView) screen.findViewById(R.id.priceTitle)).getText().toString());
        // 1.60 is split over two wheels, item 1 for the ones and item 60 for the cents, so an item
        // index equals its digit value.
        assertEquals(1, wheel(screen, R.id.wheelOnes).getCurrentItem());
        assertEquals(60, wheel(screen, R.id.wheelCents).getCurrentItem());
        Wheels.turnTo(wheel(screen, R.id.wheelOnes), 2);
        Wheels.turnTo(wheel(screen, R.id.wheelCents), 15);
        Wheels.turnTo(wheel(screen, R.id.wheelCurrency), 1);
        Screenshot.save(screen, Screenshot.file("fuel_price"));
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(screen.isFinishing());
        // The float stored is 2.15 per litre, compared within 1e-4.
        assertEquals(2.15f, Prefs.GeneralPrefs.fuelCost.getValue(), 1e-4f);
        assertEquals(1, Prefs.GeneralPrefs.currencyId.getValue());

        // with mpg (US gallons) the price is shown and entered per gallon, stored per litre
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putInt("pref_Verbrauch_Benzin", 14).putInt("pref_gallone", 40).commit();
        screen = Robolectric.buildActivity(SpritEingabe.class, open).setup().get();
        assertEquals("Fuel price per gallon", ((TextView) screen.findViewById(R.id.priceTitle)).getText().toString());
        // The stored 2.15 per litre times 3.785411784 litres per US gallon is 8.1386, shown as 8
        // on the ones wheel and 14 on the cents wheel.
        assertEquals(8, wheel(screen, R.id.wheelOnes).getCurrentItem());
        assertEquals(14, wheel(screen, R.id.wheelCents).getCurrentItem());
        // The currency wheel keeps the second currency saved with OK.
        assertEquals(1, wheel(screen, R.id.wheelCurrency).getCurrentItem());
        Wheels.turnTo(wheel(screen, R.id.wheelOnes), 9);
        Wheels.turnTo(wheel(screen, R.id.wheelCents), 0);
        // Back saves too: 9.00 per gallon divided by 3.785411784 is stored as about 2.3775 per
        // litre.
        screen.onBackPressed();
        assertEquals(9f / 3.785411784f, Prefs.GeneralPrefs.fuelCost.getValue(), 1e-4f);
    }
}
