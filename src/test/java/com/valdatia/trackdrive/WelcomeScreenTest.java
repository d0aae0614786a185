/*
 * Tests the welcome screen. The video minutes on its second button follow the free space and the
 * chosen quality. Its buttons start the drive screen or the archive when all is ready. Its checks
 * stop a drive with their own messages, in a fixed order. Phone state is set through the test
 * helpers before the screen is built or tapped.
 */
package com.valdatia.trackdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.archiv.LadeBildschirm;

import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Toasts;
import testutil.Tracks;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "w640dp-h360dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeScreenTest {

    // The button's label is drawn from a text Layout, not a TextView, so it is read from the
    // private normalLayout field of buttons[1].
    static String videoLabel(TrackDriveWelcomeScreen w) {
        TDMenuPanel panel = w.findViewById(R.id.menu_panel);
        android.text.Layout l = ReflectionHelpers.getField(panel.buttons[1], "normalLayout");
        return l.getText().toString();
    }

    @Test
    public void minutesLeftAndTheDriveStartsThroughTheLink() {
        Application app = RuntimeEnvironment.getApplication();
        LinkedApp.start("0 0 850 on; 600 0 850 on", false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        Tracks.phone();
        Tracks.freeMb(2200);
        Intent open = Phone.tapTile(menu, app.getString(R.string.tx_TrackDrive));
        org.robolectric.android.controller.ActivityController<TrackDriveWelcomeScreen> c =
                Robolectric.buildActivity(TrackDriveWelcomeScreen.class, open).setup();
        TrackDriveWelcomeScreen w = c.get();

        // 2200 MB less a 200 MB reserve, at the medium quality's 60 MB a minute
        assertTrue(videoLabel(w), videoLabel(w).endsWith(" 33 min"));
        Screenshot.save(w, Screenshot.file("td_welcome"));

        // the menu sets the low quality (20 MB a minute); back on the screen the minutes follow
        w.findViewById(R.id.button_menu).performClick();
        Intent m = shadowOf(w).getNextStartedActivity();
        assertEquals(RunData.menu_welcome, m.getIntExtra("prefXml", 0));
        Menus.tapRow(Robolectric.buildActivity(CustomMenuActivity.class, m).setup().get(),
                app.getString(R.string.td_menu_video_low));
        // The new quality is read back when the screen resumes, so 2000 / 20 = 100 min is then
        // shown.
        c.pause().resume();
        assertTrue(videoLabel(w), videoLabel(w).endsWith(" 100 min"));

        // the link is up: both drive buttons start the drive screen, with and without video
        Tracks.tapMenu(w, 0);
        Intent drive = shadowOf(w).getNextStartedActivity();
        assertEquals(TrackDriveV2.class.getName(), drive.getComponent().getClassName());
        assertTrue(drive.getBooleanExtra("novideo", false));
        Tracks.tapMenu(w, 1);
        assertTrue(shadowOf(w).getNextStartedActivity().getBooleanExtra("video", false));

        // the archive button opens the archive
        Tracks.tapMenu(w, 2);
        // The archive is started through a posted message, so the looper is idled first.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LadeBildschirm.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksStopTheDriveWithTheirMessages() {
        Application app = RuntimeEnvironment.getApplication();
        LinkedApp.freshData();
        Tracks.phone();
        Tracks.freeMb(150);
        Tracks.gps(false);
        Tracks.camera(false);
        TrackDriveWelcomeScreen w = Robolectric.buildActivity(TrackDriveWelcomeScreen.class).setup().get();

        // no camera: the video drive is refused before anything else is checked
        Tracks.tapMenu(w, 1);
        assertEquals(app.getString(R.string.no_camera), Toasts.latest());

        // too little space: a message over the screen
        Tracks.tapMenu(w, 0);
        // 150 MB is under the 200 MB reserve, so the space check fails.
        assertEquals(app.getString(R.string.insufficient_storage), popupText(w));

        // GPS off: the dialog leads to the location settings
        Tracks.freeMb(500);
        Tracks.tapMenu(w, 0);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        Screenshot.save(w, Screenshot.file("td_welcome_gps"));
        d.findViewById(R.id.positiveButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(w).getNextStartedActivity().getAction());

        // GPS on but no link: nothing starts, the app says why
        Tracks.gps(true);
        // LinkedApp.freshData started no link, so the last check fails.
        Tracks.tapMenu(w, 0);
        assertNull(shadowOf(w).getNextStartedActivity());
        assertTrue(Toasts.latest() != null);

        // storage gone: every button says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, even the archive button is refused.
        Tracks.tapMenu(w, 2);
        assertEquals(app.getString(R.string.storage_unavailable), Toasts.latest());
    }

    static String popupText(TrackDriveWelcomeScreen w) {
        // The popup appears after a posted step, so 200 ms are idled before the latest popup
        // window is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) p.getContentView().findViewById(R.id.popupText)).getText().toString();
    }
}
