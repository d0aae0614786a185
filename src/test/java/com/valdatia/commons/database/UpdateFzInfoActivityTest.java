/*
 * Runs the update screen against HttpStandin, which serves local files at the download URLs. It
 * then checks which engine database and firmware files end up in the app's data directory. offer()
 * writes a file whose content is its own name and registers it. startUpdate() opens the screen
 * from the menu, taps start, and pumps the main looper until the screen finishes or a toast
 * appears. installed() lists data-dir files by prefix, sorted, and the server is stopped after
 * every test.
 */
package com.valdatia.commons.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import standin.http.HttpStandin;
import testutil.Menus;
import testutil.LinkedApp;
import testutil.Toasts;

@RunWith(RobolectricTestRunner.class)
public class UpdateFzInfoActivityTest {

    /**
     * Base of every download URL; each file is offered under a script name appended to it.
     */
    private static final String URL = "http://download.vendor.example/version/";

    /**
     * Each test gets its own folder for the files it serves.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @After
    public void stopServer() {
        // Stopped after each test so one test's files never answer the next.
        HttpStandin.stop();
    }

    private File offer(String url, String name) throws IOException {
        File f = server.newFile(name);
        // The content equals the file name, so each file is non-empty and distinct.
        Files.write(f.toPath(), name.getBytes());
        HttpStandin.start().serveFile(url, f);
        return f;
    }

    /** Opens the update screen from the main menu's extras and taps its start button. */
    private UpdateFzInfoActivity startUpdate() {
        // Fresh data first; in the failure test the installed Android firmware is then the v01
        // file.
        LinkedApp.freshData();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Intent started = Menus.follow(menu, menu.getString(R.string.menuExtras), menu.getString(R.string.menuUpdate));
        UpdateFzInfoActivity update = Robolectric.buildActivity(UpdateFzInfoActivity.class, started).setup().get();
        ArrayList<View> start = new ArrayList<>();
        update.getWindow().getDecorView().findViewsWithText(start, update.getString(R.string.update_start), View.FIND_VIEWS_WITH_TEXT);
        start.get(0).performClick();
        // the downloads run in the background; their results come back on the main thread
        for (int i = 0; i < 200 && !update.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops the wait and the screen is returned as it is.
                break;
            }
        }
        return update;
    }

    private static String[] installed(UpdateFzInfoActivity a, String prefix) {
        String[] names = new File(a.getApplicationInfo().dataDir).list((d, n) -> n.startsWith(prefix));
        // Sorted so the array comparison does not depend on directory order.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void newFirmwareAndDatabaseReplaceTheInstalledOnes() throws IOException {
        offer(URL + "download_fzdb.php", "enginedb_0002.db");
        offer(URL + "download_firmware_and.php", "drivedeck_and_v02.dat");
        offer(URL + "download_firmware_ios.php", "drivedeck_ios_v02.dat");
        offer(URL + "download_firmware_cypdd.php", "drivedeck_cdd_v02.dat");

        UpdateFzInfoActivity update = startUpdate();

        assertTrue(update.isFinishing());
        assertEquals(update.getString(R.string.update_success), Toasts.latest());
        // Only the new file remains under each prefix, so the old ones were replaced, not kept
        // alongside.
        assertArrayEquals(new String[]{"enginedb_0002.db"}, installed(update, "enginedb_"));
        assertArrayEquals(new String[]{"drivedeck_and_v02.dat"}, installed(update, "drivedeck_and"));
        assertArrayEquals(new String[]{"drivedeck_cdd_v02.dat"}, installed(update, "drivedeck_cdd"));
        // the flash screen takes the firmware from there
        assertEquals("drivedeck_ios_v02.dat", FirmwareUpdater.createBtle(update).findInstalledFile().getName());
    }

    @Test
    public void missingDownloadStopsTheUpdateAndKeepsTheInstalledFile() throws IOException {
        // Only the database is offered; the firmware requests find nothing, so the update fails
        // and the screen stays open.
        offer(URL + "download_fzdb.php", "enginedb_0002.db");

        UpdateFzInfoActivity update = startUpdate();

        assertFalse(update.isFinishing());
        assertEquals(update.getString(R.string.update_failed), Toasts.latest());
        // The old Android firmware stays in place after the failed download.
        assertArrayEquals(new String[]{"drivedeck_and_v01.dat"}, installed(update, "drivedeck_and"));
    }
}
