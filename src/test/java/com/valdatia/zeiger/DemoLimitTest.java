/*
 * Checks that the gauge screens stop after 60 s while the app is not activated, and that the main
 * menu then shows its demo notice once. Each test opens a screen from a main-menu tile, runs the
 * test clock past a minute and, for the screens that raise the notice flag, brings the menu back
 * to the foreground, where the notice must appear exactly once and clear the elmPopup flag. The
 * static helpers carry no state of their own and read the shared clock, dialogs and preferences.
 */
package com.valdatia.zeiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.ManualEntryActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.CDActivity;
import com.valdatia.zeiger.fueldrive.FuelDrive;
import com.valdatia.zeiger.gdrive.GDrive;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.CarProfile;
import standin.elm.StandinElm;
import testutil.Clock;
import testutil.LinkedApp;
import testutil.Phone;

/** The 60-second limits of the gauge screens and the main menu's notice afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
public class DemoLimitTest {

    // Checks that the tile started exactly the expected class before building that screen from the
    // same intent, so a wrong tile fails here rather than at a later cast.
    static <T extends Activity> T openFromTile(MainMenu menu, int tile, Class<T> screen) {
        Intent started = Phone.tapTile(menu, menu.getString(tile));
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The screen is open at 59 s and closed at 60 s. */
    static void closesAfterAMinute(Activity screen) {
        // 59 s on the test clock, still open.
        Clock.run(59000);
        assertFalse(screen.isFinishing());
        // A further 1.1 s brings it to 60.1 s; the 100 ms margin past the minute lets the timer
        // fire.
        Clock.run(1100);
        assertTrue(screen.isFinishing());
    }

    /** How many dialogs with this title have been shown. */
    static int shown(String title) {
        int n = 0;
        // Counts every dialog shown so far, dismissed ones too, so the number only grows; dialogs
        // without a dialogTitle view are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.dialogTitle);
            if (t != null && title.contentEquals(t.getText()))
                n++;
        }
        return n;
    }

    static void mainMenuTellsOnce(ActivityController<MainMenu> menu) {
        // The flag must be raised while the limited screen ran, before the menu is back.
        assertTrue(Prefs.GeneralPrefs.elmPopup.getValue());
        String title = menu.get().getString(R.string.zeiger_demo_title);
        assertEquals(0, shown(title));
        // The notice appears only when the menu returns to the foreground, not while it sat behind
        // the closed screen.
        menu.pause().stop().restart().start().resume();
        assertEquals(1, shown(title));
        // Clearing the flag is what keeps the notice from repeating on the next return.
        assertFalse(Prefs.GeneralPrefs.elmPopup.getValue());
    }

    @Test
    public void gDriveRunsAMinuteBeforeActivation() {
        LinkedApp.freshData();
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        closesAfterAMinute(openFromTile(menu.get(), R.string.tx_GDrive, GDrive.class));
        mainMenuTellsOnce(menu);
    }

    @Test
    public void coreDriveAndFuelDriveRunAMinuteWithAnElmAdapter() {
        // Pairs an ELM adapter with a simulated car, then sets the prefs that name it as the app's
        // dongle before the data reset and the menu start.
        StandinElm.pair(CarProfile.parse("vin=WVWZZZ1KZAW000123; 0 0 850 on; 10 60 2400 on; 900 60 2400 on"));
        Prefs.GeneralPrefs.rdy.setValue(true);
        Prefs.GeneralPrefs.elm.setValue(true);
        Prefs.GeneralPrefs.dongleMac.setValue(StandinElm.DEFAULT_ADDRESS);
        LinkedApp.freshData();
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        // After 6 s the menu has started the manual entry screen for the new car; the test builds
        // it from that next started activity.
        Clock.run(6000);
        ManualEntryActivity car = Robolectric.buildActivity(ManualEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) car.findViewById(R.id.nameEdit)).setText("Golf");
        car.findViewById(R.id.confirmButton).performClick();
        // One more second after confirming the name, before the first tile is tapped.
        Clock.run(1000);

        closesAfterAMinute(openFromTile(menu.get(), R.string.tx_CoreDrive, CDActivity.class));
        mainMenuTellsOnce(menu);
        closesAfterAMinute(openFromTile(menu.get(), R.string.tx_FuelDrive, FuelDrive.class));
        // The second limited screen raises the flag again; its notice is not checked here.
        assertTrue(Prefs.GeneralPrefs.elmPopup.getValue());
    }
}
