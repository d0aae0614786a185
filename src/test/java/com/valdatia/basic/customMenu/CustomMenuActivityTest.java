/*
 * Opens the menus reached from MainMenu's menu button as CustomMenuActivity screens and checks
 * what each row does. Check boxes write prefs, unit rows store a value and close the screen, and
 * extras rows start activities that the manifest declares and the classpath contains. Menus.follow
 * walks menu titles to an intent, open builds the screen from that intent, and Menus.tapRow
 * returns the intent a row starts, or null. The tests run at a fixed landscape phone size with
 * native graphics, so the saved screenshot is rendered.
 */
package com.valdatia.basic.customMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.ddbase.aktivierung.AktivierungActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;

/** The menus from the menu button write their prefs and open the screens nothing else opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class CustomMenuActivityTest {

    private MainMenu menu;

    /**
     * Resets the data and the prefs the tests read before MainMenu is opened, so clicks from one
     * test do not carry into the next.
     */
    @Before
    public void setUp() {
        LinkedApp.freshData();
        Prefs.DwaPrefs.dwaPopup.setValue(false);
        // defaults a new process stores (Prefs.initAll); the classes are loaded once per test run
        Prefs.GeneralPrefs.elm.setValue(false);
        Prefs.DwaPrefs.dwaKey.setValue(false);
        menu = Phone.openMainMenu();
    }

    /**
     * Builds the screen from the intent a menu row produced, so its extras, such as prefXml, come
     * along.
     */
    private CustomMenuActivity open(Intent intent) {
        return Robolectric.buildActivity(CustomMenuActivity.class, intent).setup().get();
    }

    /** The check box in the row with this title (the row as the list shows it). */
    private static CheckBox checkBoxOf(CustomMenuActivity screen, int title) {
        // Only rows the ListView has currently laid out are children, so a row scrolled out of
        // view is reported as missing. contentEquals compares against whatever CharSequence the
        // TextView holds.
        ListView list = screen.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(android.R.id.title);
            if (t != null && screen.getString(title).contentEquals(t.getText()))
                return row.findViewById(R.id.checkBox);
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    @Test
    public void settingsAndUnitsWriteTheirPrefs() {
        Intent settings = Menus.follow(menu, menu.getString(R.string.menuSettings));
        CustomMenuActivity screen = open(settings);
        Screenshot.save(screen, Screenshot.file("menu-settings"));
        CheckBox elm = checkBoxOf(screen, R.string.menuElm);
        assertFalse(Prefs.GeneralPrefs.elm.getValue());
        assertFalse(elm.isChecked());
        // One click turns the pref from false to true; the check box writes it immediately,
        // without leaving the screen.
        elm.performClick();
        assertTrue(Prefs.GeneralPrefs.elm.getValue());
        // switching the alarm system on explains what it does
        checkBoxOf(screen, R.string.menuDwa).performClick();
        assertTrue(Prefs.DwaPrefs.dwaKey.getValue());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Tapping mph starts nothing, stores 2 under pref_Geschwindigkeit (1 is only the fallback
        // when the key is unset) and finishes the screen.
        Intent units = Menus.follow(menu, menu.getString(R.string.menuUnits));
        screen = open(units);
        assertEquals(null, Menus.tapRow(screen, screen.getString(R.string.unitMph)));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(menu).getInt("pref_Geschwindigkeit", 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void consumptionRowsSetTheUnitFuelDriveShows() {
        // The units screen is opened again for each row because a tap finishes it, as the previous
        // test shows. Each row's title must become the title of AppBase's consumption pref.
        for (int row : new int[]{R.string.unitL100km, R.string.unitKmpl, R.string.unitMpg, R.string.unitLph}) {
            Menus.tapRow(open(Menus.follow(menu, menu.getString(R.string.menuUnits))), menu.getString(row));
            assertEquals(menu.getString(row), app.lifecycle.AppBase.getPrefs().consumption.getTitle());
        }
    }

    /**
     * rows and screens are parallel arrays: row i must start com.valdatia. plus screens[i]. Adding
     * an entry means adding to both arrays at the same index.
     */
    @Test
    public void extrasOpenTheirScreens() throws Exception {
        Intent extras = Menus.follow(menu, menu.getString(R.string.menuExtras));
        CustomMenuActivity screen = open(extras);
        int[] rows = {R.string.menuVehicle, R.string.menuFuelPrice, R.string.menuFuelCorrection,
                R.string.menuGearDetection, R.string.menuCalibration, R.string.menuHud, R.string.menuExGps,
                R.string.menuFlash, R.string.menuUpdate};
        String[] screens = {"cardataservice.fahrzeugerkennung.neu.ManualEntryActivity",
                "commons.prefs.activities.SpritEingabe", "commons.prefs.activities.bkorr.BenzinKorrektur",
                "cardataservice.auto_erkenn.GangErkennung", "gservice.kalib.Kalib", "commons.hud.HUDSettingsActivity",
                "commons.exGPS.ExGPSSelection", "cardataservice.flash.FlashActivity",
                "commons.database.UpdateFzInfoActivity"};
        for (int i = 0; i < rows.length; i++)
            assertOpens(screen, Menus.tapRow(screen, screen.getString(rows[i])), "com.valdatia." + screens[i]);

        // The new-key row reuses the activation screen and marks it with the neuenkeyeingeben
        // extra set to true.
        Intent newKey = Menus.tapRow(screen, screen.getString(R.string.menuNewKey));
        assertOpens(screen, newKey, AktivierungActivity.class.getName());
        assertTrue(newKey.getBooleanExtra("neuenkeyeingeben", false));

        // the diagnose edition's menu adds the diagnose screens
        Prefs.GeneralPrefs.diagnose.setValue(true);
        // With the diagnose flag on, the menu button passes the menudiag XML to the menu screen
        // through the prefXml extra, and that menu's diagnose entry opens Diagnose.
        menu.findViewById(R.id.customMenuButton).performClick();
        assertEquals(R.menu.menudiag, shadowOf(menu).getNextStartedActivity().getIntExtra("prefXml", 0));
        assertOpens(menu, Menus.follow(menu, menu.getString(R.string.menuDiagnose)), "com.valdatia.commons.diagnose.Diagnose");
    }

    /** The row started this class, and the manifest knows it (so the phone can open it). */
    private static void assertOpens(Activity from, Intent started, String cls) throws Exception {
        // A null intent fails with the expected class name as the message.
        assertNotNull(cls, started);
        assertEquals(cls, started.getComponent().getClassName());
        // getActivityInfo throws NameNotFoundException when the manifest lacks the activity, and
        // Class.forName throws ClassNotFoundException when the class is absent. Either one fails
        // the test, which is why the method declares throws Exception.
        ActivityInfo info = from.getPackageManager().getActivityInfo(started.getComponent(), 0);
        assertEquals(cls, info.name);
        Class.forName(cls);
    }
}
