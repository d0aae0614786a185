package com.valdatia.ddbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Toasts;

/** The status screen shows GPS, adapter and online states and offers their actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi", shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class StatusActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Prefs.DwaPrefs.dwaPopup.setValue(false);
    }

    // Taps the status area of a newly opened main menu and builds the status activity from the
    // intent that tap started.
    private StatusActivity openFromMainMenu() {
        MainMenu menu = Phone.openMainMenu();
        menu.findViewById(R.id.statusContainer).performClick();
        Intent status = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(StatusActivity.class, status).setup().get();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the view, then the dialog's Settings button; returns the settings screen it opened. */
    private String settingsFrom(StatusActivity status, int id) {
        status.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
        // The action string of the started intent identifies which system settings screen would
        // open.
        return shadowOf(status).getNextStartedActivity().getAction();
    }

    @Test
    public void offlineWithGpsOffOffersTheSettings() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS provider off and no active network put both the GPS row and the online row in their
        // failed state.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinkedApp.freshData();
        StatusActivity status = openFromMainMenu();
        View screen = status.getWindow().getDecorView();
        Screenshot.save(status, Screenshot.file("status-offline"));

        assertEquals(status.getString(R.string.gpsDisabled), text(screen, R.id.statusText));
        assertEquals(View.VISIBLE, status.findViewById(R.id.retryButton).getVisibility());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settingsFrom(status, R.id.retryButton));

        assertEquals(status.getString(R.string.onlineUnavailable), text(screen, R.id.detailText));
        // The online row's button leads to the data roaming settings, named by its action string.
        assertEquals("android.settings.DATA_ROAMING_SETTINGS", settingsFrom(status, R.id.settingsButton));

        // no adapter link: the message explains what to do
        assertEquals(status.getString(R.string.noConnection), text(screen, R.id.messageText));
        status.findViewById(R.id.messageText).performClick();
        assertEquals(status.getString(R.string.connectionHelp), Toasts.latest());
    }

    // Resource id the drawable was created from, so icons compare with R.drawable values.
    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theIconsAndTheStatusFollowTheLink() {
        StandinDongle dongle = LinkedApp.start("0 0 0 off; 4 0 850 on; 600 0 850 on", false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        MainMenu menu = Phone.openMainMenu();
        ImageView state = menu.findViewById(R.id.stateIcon);
        // Right after linking the state icon shows configuration, 3 s of clock later engine start,
        // and after 2 s more the running engine, while the link icon shows the engine on.
        assertEquals(R.drawable.stateConfig, icon(state));
        StandinDongle.advance(3000);
        assertEquals(R.drawable.stateEngineStart, icon(state));
        StandinDongle.advance(2000);
        assertEquals(R.drawable.stateEngine, icon(state));
        assertEquals(R.drawable.connectionEngineOn, icon((ImageView) menu.findViewById(R.id.connectionIcon)));

        menu.findViewById(R.id.statusContainer).performClick();
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        View screen = status.getWindow().getDecorView();
        // The status screen opened now reports the engine on and shows the connected label.
        assertEquals(status.getString(R.string.engineOn), text(screen, R.id.messageText));
        assertEquals(View.VISIBLE, status.findViewById(R.id.connectedLabel).getVisibility());
        // "Online" is compared as a literal string, not a resource.
        assertEquals("Online", text(screen, R.id.detailText));
        // online: the settings hint shows its text
        TextView hint = status.findViewById(R.id.hintText);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(status.getString(R.string.settings), hint.getText().toString());
        Screenshot.save(status, Screenshot.file("status-engine-on"));
    }
}
