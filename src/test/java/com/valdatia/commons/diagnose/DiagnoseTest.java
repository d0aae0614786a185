/*
 * Runs the fourth diagnose test against a dongle script with the car moving. The dongle streams
 * for one minute and then stops. The app's log is written to diag.csv in the external cache and
 * offered through a chooser that wraps an ACTION_SEND with a content URI. The assertions follow
 * that path from the button label through the dongle's stream state to the file's contents.
 */
package com.valdatia.commons.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;
import testutil.Menus;

/** A timed capture of the app's log runs against the dongle and goes out as diag.csv. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class DiagnoseTest {

    @Test
    public void fourthTestOrdersValuesForAMinuteAndSendsTheLogAsCsv() throws IOException {
        StandinDongle dongle = LinkedApp.start("0 0 850 on; 5 30 2000 on; 200 30 2000 on", false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        // what an activation with the diagnose flag leaves
        Prefs.GeneralPrefs.diagnose.setValue(true);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Five seconds for the link before the diagnose screen is opened from the menu.
        StandinDongle.advance(5000);
        Intent started = Menus.follow(menu, menu.getString(R.string.menuDiagnose));
        Diagnose diagnose = Robolectric.buildActivity(Diagnose.class, started).setup().get();

        Button test4 = diagnose.findViewById(R.id.test4Button);
        assertEquals("Test 4 - 1 min", test4.getText().toString());
        test4.performClick();
        // Halfway through the minute the dongle must still be streaming.
        StandinDongle.advance(30000);
        assertTrue(dongle.isStreaming());
        // At 61 seconds after the tap the minute is over and streaming has stopped; a16 must be
        // among the commands the dongle received.
        StandinDongle.advance(31000);
        assertTrue(!dongle.isStreaming());
        assertTrue(dongle.received().contains("a16"));

        // The send goes through a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(diagnose).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Test 4", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri csv = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", csv.getScheme());
        assertTrue(csv.getPath().endsWith("diag.csv"));
        // The URI comes from a FileProvider whose authority is the package name plus
        // .fileprovider, so receiving apps get no raw file path.
        assertEquals(diagnose.getPackageName() + ".fileprovider", csv.getAuthority());
        // The file is read from the external cache dir, the place the URI's path points at.
        String text = new String(Files.readAllBytes(new File(diagnose.getExternalCacheDir(), "diag.csv").toPath()),
                StandardCharsets.UTF_8);
        // the log lines of the minute: the speed the dongle sent, one line each
        assertTrue(text.startsWith("\uFEFF"));
        // Fields are separated by semicolons, with the level i and the tag DongleMessageParser
        // ahead of the message.
        assertTrue(text.contains(";i;DongleMessageParser;Kmh: 30 time:"));
    }
}
