/*
 * Follows a firmware flash from the extras menu. link() starts the app with a linked StandinDongle
 * and a known car. openAndStart() opens FlashActivity, checks that the app released the dongle,
 * and taps start. It reads dongle, so link() must run first. The StandinDongle records each
 * bootloader session, so the tests read back the pages and image it got, its link count and the
 * success flag in Prefs. The tests cover a full flash with a background round trip, a refused page
 * and an empty firmware file.
 */
package com.valdatia.cardataservice.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valdatia.commons.database.FirmwareUpdater;
import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import obd.connection.DeviceListener.ConnectionStatus;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.DongleBootloader;
import standin.dongle.StandinDongle;
import testutil.Clock;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Toasts;

/** The app hands its dongle to the flasher, which sends the firmware through the bootloader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class FlashActivityTest {

    // Set by link() and read by every later step.
    StandinDongle dongle;
    // Set by openAndStart(); the tests read its toasts and finishing state.
    FlashActivity flash;

    /** The app activated and linked with the stand-in dongle. */
    void link() {
        dongle = LinkedApp.start("0 0 850 on; 600 0 850 on", false);
        // Storing the VIN makes the car known before the menu is built.
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
    }

    /** The flash screen opened from the extras menu; its start button tapped. */
    void openAndStart() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Clock.run(5000);
        // The flasher is opened only once the app holds the link, so its release below is a real
        // handover.
        assertEquals(ConnectionStatus.verbunden_motor_an, AppBase.getCallbacks().getState());
        Intent started = Menus.follow(menu, menu.getString(R.string.menuExtras), menu.getString(R.string.menuFlash));
        flash = Robolectric.buildActivity(FlashActivity.class, started).setup().get();
        Clock.run(500);
        // the app let go of the dongle
        assertFalse(dongle.isLinked());
        ArrayList<View> start = new ArrayList<>();
        // The start button is found by its label text, and the first match is the one tapped.
        flash.getWindow().getDecorView().findViewsWithText(start, flash.getString(R.string.flash_start), View.FIND_VIEWS_WITH_TEXT);
        start.get(0).performClick();
    }

    @Test
    public void firmwareGoesThroughTheBootloaderAndTheAppLinksAgain() throws IOException {
        link();
        openAndStart();
        // the app goes to the background and comes back while it flashes: it does not relink
        AppBase app = (AppBase) flash.getApplication();
        app.onBackground();
        app.onForeground();
        Clock.run(3000);

        assertEquals(flash.getString(R.string.flash_success), Toasts.latest());
        assertTrue(Prefs.GeneralPrefs.dongleFlash.getValue());
        DongleBootloader boot = dongle.flashes().get(0);
        assertTrue(boot.started());
        assertEquals(0, boot.errors());
        byte[] firmware = Files.readAllBytes(FirmwareUpdater.createClassic(flash).findInstalledFile().toPath());
        // whole pages of 272 bytes, the last one filled with zeros
        int pages = (firmware.length + 271) / 272;
        assertEquals(pages, boot.pages());
        // copyOf pads with zeros up to the page total, which is the image the bootloader must
        // hold.
        assertArrayEquals(Arrays.copyOf(firmware, pages * 272), boot.image());
        // A relink on the foreground call above would already have raised this count.
        assertEquals(2, dongle.linkCount());   // the flasher's link only

        // the result stays 5 s, then the screen closes and the app takes its dongle back
        Clock.run(8000);
        assertTrue(flash.isFinishing());
        // The third link is the app taking the dongle back after the screen closed.
        assertEquals(3, dongle.linkCount());
        assertEquals(ConnectionStatus.verbunden_motor_an, AppBase.getCallbacks().getState());
    }

    @Test
    public void pageTheDongleRefusesIsReportedAsFailure() {
        link();
        // Page 2 is refused, so the bootloader must never report started and the flag stays false.
        dongle.failFlashPage(2);
        openAndStart();
        Clock.run(3000);
        assertEquals(flash.getString(R.string.flash_failed), Toasts.latest());
        assertFalse(Prefs.GeneralPrefs.dongleFlash.getValue());
        assertFalse(dongle.flashes().get(0).started());
    }

    @Test
    public void emptyFirmwareFileIsNoSuccess() throws IOException {
        link();
        File installed = FirmwareUpdater.createClassic(AppBase.getAppContext()).findInstalledFile();
        // The installed file is emptied before the screen opens; forty seconds of clock, far
        // beyond the three the other tests use, let the failure surface, and no bootloader session
        // may exist.
        Files.write(installed.toPath(), new byte[0]);
        openAndStart();
        Clock.run(40000);
        assertEquals(flash.getString(R.string.flash_failed), Toasts.latest());
        assertFalse(Prefs.GeneralPrefs.dongleFlash.getValue());
        assertTrue(dongle.flashes().isEmpty());
    }
}
