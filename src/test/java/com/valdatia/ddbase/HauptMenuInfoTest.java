/*
 * Opens the info and help screens from the main menu and checks their text. Preferences set before
 * opening give the adapter address and version, and freshData gives the firmware and engine
 * database copied at start. The Android version's value lies between the two checked ends of the
 * info text and is not compared.
 */
package com.valdatia.ddbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Menus;
import testutil.Phone;
import testutil.Screenshot;

/** The info screens from the menu show the app's, the adapter's and the data's versions and the help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class HauptMenuInfoTest {

    @Test
    public void infoAndHelpShowTheirData() {
        Prefs.DwaPrefs.dwaPopup.setValue(false);
        Prefs.GeneralPrefs.dongleMac.setValue("0006660A1B2C");
        LinkedApp.freshData();
        Prefs.GeneralPrefs.ddDongleVersion.setValue("3.10");
        MainMenu menu = Phone.openMainMenu();

        HauptMenuInfo info = Robolectric.buildActivity(HauptMenuInfo.class,
                Menus.follow(menu, menu.getString(R.string.menuInfo))).setup().get();
        Screenshot.save(info, Screenshot.file("info"));
        String text = ((TextView) info.findViewById(R.id.infoText)).getText().toString();
        // not activated: the version is marked; firmware and engine database as copied at the start
        assertTrue(text, text.startsWith("Standard edition\n\nApp version: 1.0 (x)\n\n"
                + "Adapter address: 0006660A1B2C\n\nAdapter version: 3.10\n\nAndroid version: "));
        assertTrue(text, text.endsWith("Firmware: 1\nFzDB: 1\n"));

        InfoActivity help = Robolectric.buildActivity(InfoActivity.class,
                Menus.follow(menu, menu.getString(R.string.menuHelp))).setup().get();
        assertEquals(help.getString(R.string.helpText), ((TextView) help.findViewById(R.id.infoText)).getText().toString());
    }
}
