/*
 * Checks DebugConsole's list. A CustomMenuActivity started with an empty intent must log a line
 * that the console then shows last. Logging 105 lines must leave only the newest 100, oldest
 * first. Both tests read the list adapter directly rather than drawn views.
 */
package com.valdatia.commons.debug;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Menus;

/** The debug console lists the lines the app logged to it. */
@RunWith(RobolectricTestRunner.class)
public class DebugConsoleTest {

    @Test
    public void menuStartedWithoutItsXmlIsLoggedAndTheConsoleShowsIt() {
        LinkedApp.freshData();
        // Set before the main menu is built, from which the console is then reached.
        Prefs.GeneralPrefs.diagnose.setValue(true);
        // An Intent with no extras is what produces the logged line checked below.
        Robolectric.buildActivity(CustomMenuActivity.class, new Intent()).setup();

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Intent started = Menus.follow(menu, menu.getString(R.string.menuDebugConsole));
        DebugConsole console = Robolectric.buildActivity(DebugConsole.class, started).setup().get();
        ListAdapter lines = console.getListView().getAdapter();
        assertEquals("CustomMenu called without Bundle", lines.getItem(lines.getCount() - 1));
    }

    @Test
    public void consoleKeepsTheLastHundredLinesOldestFirst() {
        for (int i = 0; i < 105; i++)
            DebugConsole.log("line " + i);
        // Built without an intent; the lines logged through the static log are already there.
        DebugConsole console = Robolectric.buildActivity(DebugConsole.class).setup().get();
        ListAdapter lines = console.getListView().getAdapter();
        assertEquals(100, lines.getCount());
        assertEquals("line 5", lines.getItem(0));
        assertEquals("line 104", lines.getItem(99));
    }
}
