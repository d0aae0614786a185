/*
 * Drives the main menu through Robolectric in a landscape phone configuration and checks where
 * each tile, the header, Extras and Back lead. Each test first sets preferences through Prefs,
 * calls LinkedApp.freshData, then opens the menu through Phone.openMainMenu, so the stored values
 * are in place before the menu reads them. Tapping a tile is judged by the intent the menu starts:
 * a class name means a screen opened, null means the menu answered with a toast or a dialog
 * instead.
 */
package com.valdatia.drivedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.basic.views.auswahl.AuswahlPanel;
import com.valdatia.basic.views.auswahl.PanelItem;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.ManualEntryActivity;
import com.valdatia.drivedeck.home.R;
import com.valdatia.testdrive.DynamicDrive;
import com.valdatia.trackdrive.TrackDriveWelcomeScreen;
import com.valdatia.zeiger.fueldrive.FuelDrive;
import com.valdatia.zeiger.gdrive.GDrive;
import com.valdatia.zeiger.powerdrive.PowerDrive;

import app.prefs.Prefs;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Screenshot;
import testutil.Toasts;

/** The tiles open their screens, the header the vehicle, Extras and Back the exit dialog; DWA popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class MainMenuTest {

    private static String opened(Intent intent) {
        // Returns the started activity's class name, or null when the tap started nothing, which
        // is how the tests tell a refused tile from an opened one.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Finds the tile by its visible label text, so a label resource that changes its wording still
     * matches as long as the tile shows the same string.
     */
    private static String tile(Activity menu, int label) {
        return opened(Phone.tapTile(menu, menu.getString(label)));
    }

    @Test
    public void everyTileOpensItsScreen() {
        // Turning the DWA popup off keeps that dialog from becoming the latest dialog, which the
        // Extras check below reads through ShadowDialog.getLatestDialog.
        Prefs.DwaPrefs.dwaPopup.setValue(false);
        // an adapter is known but not connected (a person's activation sets it; here the test does)
        Prefs.GeneralPrefs.dongleMac.setValue("0006660A1B2C");
        LinkedApp.freshData();
        MainMenu menu = Phone.openMainMenu();
        Screenshot.save(menu, Screenshot.file("mainmenu"));

        // Each tap consumes the next started activity, so the assertions can run one after the
        // other on the same menu without a stale intent leaking into the next check.
        assertEquals(TrackDriveWelcomeScreen.class.getName(), tile(menu, R.string.tx_TrackDrive));
        assertEquals(GDrive.class.getName(), tile(menu, R.string.tx_GDrive));
        assertEquals(DynamicDrive.class.getName(), tile(menu, R.string.tx_dynamicdrive));
        assertEquals(ManualEntryActivity.class.getName(), tile(menu, R.string.tx_Fahrzeug));
        // PowerDrive and FuelDrive open and wait for the link there
        assertEquals(PowerDrive.class.getName(), tile(menu, R.string.tx_PowerDrive));
        assertEquals(FuelDrive.class.getName(), tile(menu, R.string.tx_FuelDrive));
        // CoreDrive needs the link first and says so
        assertNull(tile(menu, R.string.tx_CoreDrive));
        assertEquals(menu.getString(R.string.msgNotConnected), Toasts.latest());

        // the header with the car's name opens the vehicle
        menu.findViewById(R.id.header).performClick();
        assertEquals(ManualEntryActivity.class.getName(), opened(shadowOf(menu).getNextStartedActivity()));

        // Extras: the exit dialog; OK goes to the home screen and closes the menu
        assertNull(tile(menu, R.string.tx_Extras));
        // Extras started no activity, so the dialog it shows is the latest one Robolectric
        // recorded.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.exitTitle), ((TextView) exit.findViewById(R.id.dialogTitle)).getText().toString());
        exit.findViewById(R.id.positiveButton).performClick();
        // Two effects of one click: an intent to the home screen and the menu finishing itself.
        assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void theSameTilesCanBeLaidOutAgain() {
        Prefs.DwaPrefs.dwaPopup.setValue(false);
        LinkedApp.freshData();
        MainMenu menu = Phone.openMainMenu();
        // The tiles are gathered row by row from the panel's current children, giving the same
        // PanelItem objects in the order setTwoRows placed them.
        AuswahlPanel panel = menu.findViewById(R.id.auswahlPanel);
        List<PanelItem> tiles = new ArrayList<>();
        for (int row = 0; row < panel.getChildCount(); row++) {
            ViewGroup rowLayout = (ViewGroup) panel.getChildAt(row);
            for (int column = 0; column < rowLayout.getChildCount(); column++)
                tiles.add((PanelItem) rowLayout.getChildAt(column));
        }
        // Handing the already attached tiles back works because setTwoRows empties each old row
        // before it removes the rows, so no tile still has a parent when it is added again.
        panel.setTwoRows(tiles.toArray(new PanelItem[0]));
        // A tap after the new layout proves the tile kept its click handling through the move.
        assertEquals(DynamicDrive.class.getName(), tile(menu, R.string.tx_dynamicdrive));
    }

    @Test
    public void withoutAnAdapterTheGaugesDoNotOpen() {
        Prefs.DwaPrefs.dwaPopup.setValue(false);
        LinkedApp.freshData();
        MainMenu menu = Phone.openMainMenu();
        // Here dongleMac is not set, unlike in everyTileOpensItsScreen, and PowerDrive refuses
        // with a different toast than CoreDrive's.
        assertNull(tile(menu, R.string.tx_PowerDrive));
        assertEquals(menu.getString(R.string.msgBtUnavailable), Toasts.latest());
    }

    @Test
    public void backAsksBeforeLeavingAndTheDwaPopupFollowsItsPrefs() {
        // the Disclaimer sets dwaPopup before it opens the menu
        LinkedApp.freshData();
        MainMenu menu = Phone.openMainMenu();
        // dwaPopup is not set in this test, so the popup shows as soon as the menu opens.
        Dialog dwa = ShadowDialog.getLatestDialog();
        assertTrue(dwa.isShowing());
        assertEquals(menu.getString(R.string.dwaPopupTitle), ((TextView) dwa.findViewById(R.id.dialogTitle)).getText().toString());
        Screenshot.save(menu, Screenshot.file("mainmenu-dwa"));
        dwa.findViewById(R.id.negativeButton).performClick();
        // The negative button stores that the popup should not be shown again.
        assertFalse(Prefs.DwaPrefs.dwaPopupShow.getValue());

        Prefs.DwaPrefs.dwaPopup.setValue(true);
        menu = Phone.openMainMenu();
        // With dwaPopup now true the reopened menu shows no new dialog, so the latest dialog is
        // still the same instance as before.
        assertTrue(ShadowDialog.getLatestDialog() == dwa);

        menu.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.exitTitle), ((TextView) exit.findViewById(R.id.dialogTitle)).getText().toString());
        exit.findViewById(R.id.negativeButton).performClick();
        // The negative button only dismisses the exit dialog; the menu stays open.
        assertFalse(exit.isShowing());
        assertFalse(menu.isFinishing());
    }
}
