/*
 * Follows the choice of adapter in ELM mode. StatusActivity finds no adapter and offers the device
 * selection, a click on its message starts BTSelect, and the row tapped in BTSelect's list is
 * stored as dongleMac. The shadows in the Config annotation replace the platform Bluetooth device
 * and socket classes, and BondedDevices.pair sets up the paired devices that the list shows.
 */
package com.valdatia.drivedeck.elm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valdatia.ddbase.StatusActivity;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import testutil.BondedDevices;
import testutil.LinkedApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class BTSelectTest {

    @Test
    public void adapterPickedFromThePairedDevicesIsStoredAsTheDongle() {
        LinkedApp.freshData();
        // Names and addresses alternate. The headset comes first, so the OBD adapter is row 1.
        BondedDevices.pair("Headset", "00:11:22:33:44:55", "OBDII", "00:1D:A5:68:98:8A");
        Prefs.GeneralPrefs.elm.setValue(true);

        // ELM mode without an adapter: the status screen offers the device selection
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        TextView message = status.findViewById(R.id.messageText);
        assertEquals(status.getString(R.string.selectDevice), message.getText().toString());
        message.performClick();
        Intent started = shadowOf(status).getNextStartedActivity();
        // BTSelect is built with the very intent StatusActivity started, so it gets the same
        // extras.
        BTSelect select = Robolectric.buildActivity(BTSelect.class, started).setup().get();

        ListView list = select.findViewById(R.id.gpsList);
        // The ListView has children only after the shadow has populated its items.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // Each row reads as the name followed by the address in brackets.
        assertEquals("OBDII [00:1D:A5:68:98:8A]",
                ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(list).performItemClick(1);

        // The address is stored in the colon form in which it was paired.
        assertEquals("00:1D:A5:68:98:8A", Prefs.GeneralPrefs.dongleMac.getValue());
        assertTrue(select.isFinishing());
    }
}
