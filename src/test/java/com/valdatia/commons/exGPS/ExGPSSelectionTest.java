/*
 * Checks the external GPS picker. Two paired Bluetooth devices are listed as name and address, and
 * tapping one stores its address in Prefs and closes the screen. Reopening highlights the stored
 * device, and the clear button empties the preference.
 */
package com.valdatia.commons.exGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import testutil.BondedDevices;
import testutil.LinkedApp;
import testutil.Menus;

@RunWith(RobolectricTestRunner.class)
public class ExGPSSelectionTest {

    @Test
    public void gpsPickedFromThePairedDevicesIsStoredAndCanBeCleared() {
        LinkedApp.freshData();
        // Two devices are paired so the second row can serve as the unhighlighted comparison
        // later.
        BondedDevices.pair("GPS 10", "00:0D:B5:01:02:03", "Headset", "00:11:22:33:44:55");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Intent started = Menus.follow(menu, menu.getString(R.string.menuExtras), menu.getString(R.string.menuExGps));

        ExGPSSelection gps = Robolectric.buildActivity(ExGPSSelection.class, started).setup().get();
        ListView list = gps.findViewById(R.id.gpsList);
        // populateItems creates the rows so getChildAt can find them.
        shadowOf(list).populateItems();
        assertEquals("GPS 10 [00:0D:B5:01:02:03]",
                ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Selecting the row stores the address alone, not the name, and finishes the screen.
        shadowOf(list).performItemClick(0);
        assertEquals("00:0D:B5:01:02:03", Prefs.GeneralPrefs.exGps.getValue());
        assertTrue(gps.isFinishing());

        // opened again: the stored device is highlighted; the button clears it
        gps = Robolectric.buildActivity(ExGPSSelection.class, started).setup().get();
        list = gps.findViewById(R.id.gpsList);
        shadowOf(list).populateItems();
        TextView first = list.getChildAt(0).findViewById(android.R.id.text1);
        TextView second = list.getChildAt(1).findViewById(android.R.id.text1);
        // Highlighting is checked only as a text color different from the other row, not as a
        // particular color.
        assertTrue(first.getCurrentTextColor() != second.getCurrentTextColor());
        ArrayList<View> clear = new ArrayList<>();
        gps.getWindow().getDecorView().findViewsWithText(clear, gps.getString(R.string.clearLabel), View.FIND_VIEWS_WITH_TEXT);
        clear.get(0).performClick();
        // Clearing leaves an empty string in the preference.
        assertEquals("", Prefs.GeneralPrefs.exGps.getValue());
    }
}
