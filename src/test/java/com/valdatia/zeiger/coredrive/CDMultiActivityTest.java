/*
 * Tests the six-slot CoreDrive screen. It is reached from the single screen's multi button, each
 * slot is compared with the dongle's sample for its type's PID through CDActivityTest.shown, and
 * slots are changed through the chooser that opens inside the screen. It then checks that the six
 * choices are kept per car, that the tile reopens this screen and that single leads back. The
 * second test uses the PRO adapter to show types 15 and 16 and compares them with the simulated
 * car's own power and torque.
 */
package com.valdatia.zeiger.coredrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.SimulatedCar;
import standin.dongle.StandinDongle;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Screenshot;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CDMultiActivityTest {

    /** The PID each CoreDrive type orders. */
    static int pidOf(int type) {
        // Indexed by type number from 0 to 17; 0 entries cover the empty choice and types 15 and
        // 16, power and torque, and a type above 17 throws.
        int[] pids = {0, 0x04, 0x05, 0x0C, 0x0D, 0x5C, 0x3C, 0x22, 0x24, 0x33, 0x0B, 0x10, 0x0F, 0x42, 0x0E, 0, 0, 0x70};
        return pids[type];
    }

    static void assertShowsTheCar(StandinDongle dongle, MultiView slot) {
        int type = slot.dataType.getType();
        // Uses the same conversion as the single dial, with the slot's text parsed after spaces
        // are removed.
        assertEquals(slot.dataType.getTitle2(), CDActivityTest.shown(slot.dataType, dongle.lastSample(pidOf(type)).value),
                Double.parseDouble(slot.valueText.replace(" ", "")), type == 8 ? 0.01 : 0.6);
    }

    /** Taps the slot and, in the chooser that opens over the screen, the row of this type (0: empty). */
    static void choose(CDMultiActivity multi, MultiView slot, int type) {
        slot.performClick();
        ViewGroup container = multi.findViewById(R.id.typeContainer);
        // The chooser opened by the click is the last child added to typeContainer, and its first
        // child is the row list.
        DataTypeChooser chooser = (DataTypeChooser) container.getChildAt(container.getChildCount() - 1);
        ListView rows = (ListView) chooser.getChildAt(0);
        for (int row = 0; row < rows.getCount(); row++)
            if (((DialScale) rows.getItemAtPosition(row)).getType() == type) {
                rows.performItemClick(null, row, row);
                return;
            }
        // Reached only if no row carries the type, so a missing choice fails with its number.
        throw new AssertionError("type " + type + " not offered");
    }

    @Test
    public void sixSlotsShowTheCarTheChoicesAreKeptPerCarSingleGoesBack() {
        StandinDongle dongle = LinkedApp.start(CDActivityTest.CRUISE, false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        CDActivity single = CDActivityTest.open(menu).get();
        single.findViewById(R.id.multiButton).performClick();
        Intent toMulti = shadowOf(single).getNextStartedActivity();
        // The multi button finishes the single screen; its intent is captured to build the multi
        // one.
        assertTrue(single.isFinishing());
        ActivityController<CDMultiActivity> controller = Robolectric.buildActivity(CDMultiActivity.class, toMulti).setup();
        CDMultiActivity multi = controller.get();
        // 5 s lets every slot get a sample before the comparison.
        StandinDongle.advance(5000);

        // the first six types of the car, each with the dongle's value
        for (MultiView slot : multi.views)
            assertShowsTheCar(dongle, slot);
        Screenshot.save(multi, Screenshot.file("coredrive_six"));

        // slot 1 becomes the engine speed, slot 2 empty
        choose(multi, multi.views[0], 3);
        choose(multi, multi.views[1], 0);
        StandinDongle.advance(3000);
        assertEquals(3, multi.views[0].dataType.getType());
        assertShowsTheCar(dongle, multi.views[0]);
        assertNull(multi.views[1].dataType);

        // back to the menu: the six slots are kept for this car and CoreDrive now opens with them
        multi.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(Prefs.CdPrefs.multiOrSolo.getValue());
        Intent again = Phone.tapTile(menu, menu.getString(R.string.tx_CoreDrive));
        multi = Robolectric.buildActivity(CDMultiActivity.class, again).setup().get();
        assertEquals(3, multi.views[0].dataType.getType());
        assertNull(multi.views[1].dataType);
        // A slot the test never touched keeps its type 5.
        assertEquals(5, multi.views[2].dataType.getType());

        // "single" opens the one-dial screen
        multi.findViewById(R.id.singleViewButton).performClick();
        assertEquals(CDActivity.class.getName(), shadowOf(multi).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withThePROAdapterTwoSlotsShowPowerAndTorque() {
        StandinDongle dongle = LinkedApp.start(CDActivityTest.CRUISE, true);
        MainMenu menu = Cars.identifyFromDatabase();
        // With the mode set beforehand, the tile opens the multi screen directly.
        Prefs.CdPrefs.multiOrSolo.setValue(true);
        CDMultiActivity multi = Robolectric.buildActivity(CDMultiActivity.class,
                Phone.tapTile(menu, menu.getString(R.string.tx_CoreDrive))).setup().get();
        choose(multi, multi.views[4], 15);
        choose(multi, multi.views[5], 16);
        assertEquals(15, multi.views[4].dataType.getType());
        assertEquals(16, multi.views[5].dataType.getType());
        // The car runs to 60 s so power and torque have settled values.
        while (dongle.carTime() < 60)
            StandinDongle.advance(1000);
        SimulatedCar.Values car = dongle.valuesNow();
        // Power is shown in metric horsepower, kW × 1.35962; both checks allow 5 % plus 1.
        assertEquals(car.powerKw * 1.35962, Double.parseDouble(multi.views[4].valueText), car.powerKw * 0.05 + 1);
        assertEquals(car.torqueNm, Double.parseDouble(multi.views[5].valueText), car.torqueNm * 0.05 + 1);
    }
}
