/*
 * Exercises the single-dial CoreDrive screen against a simulated dongle: a car is identified, the
 * screen is opened from its menu tile and the dongle's clock is advanced so samples arrive. The
 * first test walks every listed type and compares the dial's caption with the dongle's last sample
 * converted by shown, then checks the tap to the next type, the choice kept per car, and the hold
 * and reset areas of the dial. The second covers a car that reports none of the PIDs the gauges
 * read. CRUISE, open and shown are reused by CDMultiActivityTest.
 */
package com.valdatia.zeiger.coredrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.gauge.DialScale;
import com.valdatia.zeiger.zifferblatt.DialView;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CDActivityTest {

    /** A warm car with every PID the gauges read; it cruises, then drops to 2000 rpm at 150 s. */
    static final String CRUISE = "coolant=90; pids=04 05 0B 0C 0D 0E 0F 10 11 14 1C 1F 21 22 24 2F 33 3C 42 43 45 4C 5C 70;"
            + " 0 0 0 off; 2 0 850 on; 10 80 3000 on; 145 80 3000 on; 150 80 2000 on; 900 80 2000 on";

    // Drawing once gives the views their sizes, which later taps read through getWidth and
    // getHeight.
    static ActivityController<CDActivity> open(MainMenu menu) {
        Intent started = Phone.tapTile(menu, menu.getString(R.string.tx_CoreDrive));
        ActivityController<CDActivity> cd = Robolectric.buildActivity(CDActivity.class, started).setup();
        Screenshot.draw(cd.get());
        return cd;
    }

    /**
     * The dongle's value (as the app decodes it) as the dial shows it: held within the dial's range,
     * in its unit (rpm x1000, mph, manifold pressure in bar, air pressure kept in bar, shown in mbar).
     */
    static double shown(DialScale type, double sample) {
        int t = type.getType();
        // Input scaling before the range clamp: type 10 is divided by 100 and type 9 by 1000, so a
        // type 9 sample of 1013 becomes 1.013.
        sample = t == 10 ? sample / 100 : t == 9 ? sample / 1000 : sample;
        // Clamped to the dial's own min and max, as the dial shows it.
        sample = Math.max(type.getMin(), Math.min(type.getMax(), sample));
        // Output units: type 3 divided by 1000 (3000 gives 3.0), type 4 times 0.621371 (100 gives
        // 62.1), type 9 back times 1000 (1.013 gives 1013).
        return t == 3 ? sample / 1000 : t == 4 ? sample * 0.621371 : t == 9 ? sample * 1000 : sample;
    }

    @Test
    public void eachTypeShowsTheCarsValueTheChoiceIsKeptPerCarMaxAndReset() {
        StandinDongle dongle = LinkedApp.start(CRUISE, false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        ActivityController<CDActivity> controller = open(menu);
        CDActivity cd = controller.get();
        StandinDongle.advance(10000);

        // every type the car supports, picked from the list, shows what the dongle sends
        ListView list = cd.findViewById(android.R.id.list);
        assertEquals(15, list.getCount());   // all but power and torque, which need the PRO adapter
        for (int i = 0; i < list.getCount(); i++) {
            // Selecting a row and then advancing 3 s lets the screen order that type's PID, so the
            // first ordered PID's last sample is the value the caption must match.
            list.performItemClick(null, i, i);
            StandinDongle.advance(3000);
            DialScale type = cd.dataSelector.getCurrent();
            assertSame(list.getItemAtPosition(i), type);
            double sample = dongle.lastSample(dongle.orderedPids().get(0)).value;
            // Spaces are removed from the caption before parsing; type 8 is checked to 0.01, every
            // other type to 0.6 for rounding in the caption.
            assertEquals(type.getTitle2(), shown(type, sample),
                    Double.parseDouble(type.getCaption().replace(" ", "")), type.getType() == 8 ? 0.01 : 0.6);
        }
        Screenshot.save(cd, Screenshot.file("coredrive"));

        // a tap on the dial shows the next type; the choice is kept for this car
        DialView dial = cd.findViewById(R.id.zifferblatt);
        int size = Math.min(dial.getWidth(), dial.getHeight());
        // Row 2 is selected first, so a tap in the dial's centre must move to row 3.
        list.performItemClick(null, 2, 2);
        Phone.tap(dial, size / 2f, size / 2f);
        assertSame(list.getItemAtPosition(3), cd.dataSelector.getCurrent());
        // Set to true here so the assertion below proves that finishing the single screen writes
        // false.
        Prefs.CdPrefs.multiOrSolo.setValue(true);
        cd.finish();
        controller.pause().stop().destroy();
        assertFalse(Prefs.CdPrefs.multiOrSolo.getValue());
        cd = open(menu).get();
        list = cd.findViewById(android.R.id.list);
        // Reopening for the same car brings back row 3.
        assertSame(list.getItemAtPosition(3), cd.dataSelector.getCurrent());

        // extremes held ("keep" from the menu): the MAX band shows the air mass peak, the reset area clears it
        cd.findViewById(R.id.menuButton).performClick();
        // The menu button starts CustomMenuActivity; the test builds it from that intent and taps
        // the keep row.
        Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, shadowOf(cd).getNextStartedActivity())
                .setup().get(), cd.getString(R.string.zeiger_m_hold_keep));
        DialScale maf = cd.dataTypes.findDisplayedByType(11);
        // The row index comes from the data list, since the list's order need not match the type
        // number.
        list.performItemClick(null, cd.dataSelector.getDataList().indexOf(maf), 0);
        // The car time reaches 140 s before the 150 s drop, so the caption is the cruising peak.
        while (dongle.carTime() < 140)
            StandinDongle.advance(1000);
        String cruising = maf.getCaption();
        // Past 155 s the current value has fallen below the held peak.
        while (dongle.carTime() < 155)
            StandinDongle.advance(1000);
        dial = cd.findViewById(R.id.zifferblatt);
        // A tap at 73 % of the dial's height hits the MAX band, which turns the static
        // showAlternateText on and puts the held peak in the unit field.
        Phone.tap(dial, size / 2f, size * 0.73f);
        assertEquals(true, ReflectionHelpers.getStaticField(DialView.class, "showAlternateText"));
        assertEquals(cruising, maf.getUnit());
        // The current caption must be more than 3 below the peak, so the two values can be told
        // apart.
        assertTrue(Integer.parseInt(maf.getCaption()) < Integer.parseInt(cruising) - 3);
        // A tap at 90 % hits the reset area, which replaces the peak with the current value.
        Phone.tap(dial, size / 2f, size * 0.9f);
        assertEquals(maf.getCaption(), maf.getUnit());
    }

    @Test
    public void aCarWhosePidsNoGaugeReadsOpensWithItsSavedTypeAndTakesATap() {
        StandinDongle dongle = LinkedApp.start("pids=01; 0 0 0 off; 2 0 850 on; 900 80 2000 on", false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        // the type this car showed while it reported other PIDs
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("cdsolo" + dongle.car.vin, "3").commit();
        CDActivity cd = open(menu).get();
        StandinDongle.advance(10000);
        DialView dial = cd.findViewById(R.id.zifferblatt);
        int size = Math.min(dial.getWidth(), dial.getHeight());
        Phone.tap(dial, size / 2f, size / 2f);
        // The list is empty, yet the tap must neither throw nor close the screen.
        assertEquals(0, ((ListView) cd.findViewById(android.R.id.list)).getCount());
        assertFalse(cd.isFinishing());
    }
}
