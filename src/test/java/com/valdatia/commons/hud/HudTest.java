package com.valdatia.commons.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceActivity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.testdrive.DD_MessungNEW;
import com.valdatia.testdrive.DynamicDrive;
import com.valdatia.testdrive.TestDriveState;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import standin.hud.StandinHud;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.TestDriveRuns;
import testutil.Toasts;

/** The HUD is switched on and pointed at this machine; a DynamicDrive run goes to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {

    // Application every test reads strings from and sends the Wi-Fi scan broadcast through.
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Gives each test the state of a freshly started app, as TestDriveRuns sets it up.
        TestDriveRuns.newProcess();
    }

    @After
    public void hudOff() {
        // Runs after every test, failed or not, so a HUD started by one test is not left running
        // into the next.
        StandinHud.stop();
    }

    /** Lets the app's HUD thread (real time) and the main looper (the clock) go on until done. */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            StandinDongle.advance(100);
        }
        // Fails the test if the condition still does not hold after the last pass.
        assertTrue(done.getAsBoolean());
    }

    // Depth-first search of a view tree for the first ListView; returns null when the tree holds
    // none, which the second test uses to tell the network list dialog from other dialogs.
    private static ListView listIn(android.view.View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    @Test
    public void switchedOnAndPointedHereTheHudShowsTheProgressAndTheResultOfARun() throws Exception {
        LinkedApp.start("coolant=90; 0 0 0 off; 2 0 850 on; 20 0 850 on; 30 100 5000 on; 900 100 3000 on", true);
        StandinHud hud = StandinHud.start(0);
        hud.joinWifi();
        TestDriveRuns.storage(500);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        Intent open = Phone.tapTile(menu, app.getString(R.string.tx_dynamicdrive));
        // The first DynamicDrive visit only changes the settings; the second visit is built from
        // the same intent after they are saved.
        ActivityController<DynamicDrive> first = Robolectric.buildActivity(DynamicDrive.class, open).setup();

        // the DynamicDrive menu: HUD settings switch it on, the address row points it here
        first.get().findViewById(R.id.menuButton).performClick();
        PreferenceActivity rows = Robolectric.buildActivity(CustomMenuActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup().get();
        Intent settings = Menus.tapRow(rows, app.getString(R.string.testdrive_menu_hud));
        ActivityController<HUDSettingsActivity> hs = Robolectric.buildActivity(HUDSettingsActivity.class, settings).setup();
        hs.get().findViewById(R.id.hudCheckBox).performClick();
        // The settings screen is closed before isHudEnabled is read, so the check covers the value
        // as left once the screen is gone.
        hs.pause().stop().destroy();
        assertTrue(HUDSettingsActivity.isHudEnabled());
        Menus.tapRow(rows, app.getString(R.string.testdrive_menu_hud_address));
        EditTextPreference address = (EditTextPreference) rows.findPreference("hud_address");
        // The address row holds its default before the HUD's own address is typed in.
        assertEquals("192.168.10.1:50009", address.getText());
        address.getEditText().setText(hud.address());
        ((AlertDialog) address.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        first.pause().stop().destroy();

        // DynamicDrive again: the HUD's network is picked from the scan, the HUD approves the app
        ActivityController<DynamicDrive> second = Robolectric.buildActivity(DynamicDrive.class, open).setup();
        // The scan broadcast makes DynamicDrive offer the networks in a dialog; advancing the
        // clock lets the main looper show it.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        StandinDongle.advance(100);
        ListView networks = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(StandinHud.SSID, ((java.util.Map<?, ?>) networks.getAdapter().getItem(0)).get("SSID"));
        networks.performItemClick(null, 0, 0);
        // Once connectThread is set the session exists, and the first event the HUD saw must be
        // the approval request.
        until(() -> HudManager.getInstance().connectThread != null);
        assertEquals("approval", hud.events().get(0));

        // a 1/8 mile run (the right drum's first mark): progress while measuring, then the result
        TestDriveRuns.tapCell(second.get().findViewById(R.id.menuPanelView), 2);
        ActivityController<DD_MessungNEW> run = Robolectric.buildActivity(DD_MessungNEW.class,
                shadowOf(second.get()).getNextStartedActivity()).setup();
        View gauge = run.get().findViewById(R.id.glView);
        // The gauge's surface must be ready before the start tap; 2 s of clock run before the tap.
        TestDriveRuns.surfaceReady(gauge);
        StandinDongle.advance(2000);
        TestDriveRuns.tapStart(gauge);
        // Advances at most 60 × 500 ms = 30 s of clock, sleeping 20 ms each pass for the HUD
        // thread, until the run is FINISHED.
        for (int i = 0; i < 60 && TestDriveState.getInstance().getMeasureState() != TestDriveState.MeasureState.FINISHED; i++) {
            StandinDongle.advance(500);
            Thread.sleep(20);
        }
        // Frames still on their way after FINISHED are waited for until the last one marks the
        // destination reached.
        until(() -> !hud.frames().isEmpty() && hud.frames().get(hud.frames().size() - 1).destinationReached);
        Screenshot.save(run.get(), Screenshot.file("hud-run"));
        List<StandinHud.Frame> frames = hud.frames();
        StandinHud.Frame last = frames.get(frames.size() - 1);
        int most = 0;
        // For every frame the Wi-Fi symbol is on, and the segment count never falls except on a
        // frame with destinationReached, where it may drop back.
        for (StandinHud.Frame f : frames) {
            assertTrue(f.wifiSymbol);
            assertTrue(f.segments >= most || f.destinationReached);
            most = Math.max(most, f.segments);
        }
        // The bar starts at one segment; 19 is the most it reaches.
        assertEquals(1, frames.get(0).segments);
        assertEquals(19, most); // the full bar
        String shown = ((TextView) run.get().findViewById(R.id.statusText)).getText().toString();
        // The HUD's time equals the screen's: seconds, a point and hundredths padded to two
        // digits, so 12 and 5 give "12.05".
        assertEquals(shown, last.seconds + "." + String.format("%02d", last.hundredths));
        // 201 m (660 ft) are passed 12.2 s after setting off: 139 m up to 100 km/h, then 2.2 s more
        assertEquals(12.2, Double.parseDouble(shown), 0.25);
        // The result is sent in feet; 660 must be met within 15.
        assertTrue(last.feet);
        assertEquals(660, last.distance, 15);
        assertEquals(0, hud.badFrames());

        // leaving DynamicDrive ends the session
        run.pause().stop().destroy();
        // Back from DynamicDrive, once the run screen is gone, ends the HUD session; the HUD must
        // see the disconnect.
        second.get().findViewById(R.id.backButton).performClick();
        second.pause().stop().destroy();
        until(() -> hud.events().contains("disconnect"));
    }

    @Test
    public void aHudThatNeverAnswersIsGivenUpAfterThreeSeconds() throws Exception {
        LinkedApp.freshData();
        StandinHud hud = StandinHud.start(0);
        hud.joinWifi();
        // A silent HUD receives the approval request and never answers it.
        hud.setSilent(true);
        // switched on and pointed at it in the menus earlier
        Prefs.hud.hudKey.set(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hud_address", hud.address()).commit();
        DynamicDrive dd = Robolectric.buildActivity(DynamicDrive.class).setup().get();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        StandinDongle.advance(100);
        listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        until(() -> hud.events().contains("silent"));
        // Real time at which the unanswered request was seen, to measure how long the app waits.
        long asked = System.currentTimeMillis();
        // the approval is not answered: after 3 s the app says so and offers the networks again
        until(() -> app.getString(R.string.CONNECTION_FAILED).equals(Toasts.latest()));
        // The bound sits under 3 s because asked is taken only after the HUD has seen the request,
        // later than the app started waiting.
        assertTrue(System.currentTimeMillis() - asked >= 2500);
        // The given-up session is cleared from HudManager.
        assertEquals(null, HudManager.getInstance().connectThread);
        until(() -> hud.events().contains("closed"));
        // Waits up to 5 s for each ConnectThread still running, so a late report from a finishing
        // thread cannot open another list after the count.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof ConnectThread) t.join(5000);
        StandinDongle.advance(100);
        // one list of networks, not one a report
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && listIn(d.getWindow().getDecorView()) != null).count());
        // The activity was built without keeping its controller, so it is only finished.
        dd.finish();
    }

    @Test
    public void aHudSwitchedOffIsShownAsGone() throws Exception {
        LinkedApp.freshData();
        StandinHud hud = StandinHud.start(0);
        hud.joinWifi();
        // switched on and pointed at it in the menus earlier
        Prefs.hud.hudKey.set(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hud_address", hud.address()).commit();
        ActivityController<DynamicDrive> dd = Robolectric.buildActivity(DynamicDrive.class).setup();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        StandinDongle.advance(100);
        listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        // A frame reaching the HUD shows the session is running before the icon is read.
        until(() -> hud.events().contains("frame"));
        // The thread is kept now, since HudManager's field is not relied on once the session has
        // ended.
        ConnectThread session = HudManager.getInstance().connectThread;
        // The HUD status icon is the first child of the HUD container.
        StatusIcon icon = (StatusIcon) ((android.view.ViewGroup) dd.get().findViewById(R.id.hudContainer)).getChildAt(0);
        // getCreatedFromResId names the drawable resource the icon was set from.
        assertEquals(R.drawable.STATUS_ON, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // the HUD closes its end: the session ends and the icon says so
        StandinHud.stop();
        until(() -> !session.isAlive());
        // Lets the main looper run before the icon is read again.
        StandinDongle.advance(100);
        assertEquals(R.drawable.STATUS_OFF, shadowOf(icon.getDrawable()).getCreatedFromResId());
        dd.pause().stop().destroy();
    }
}
