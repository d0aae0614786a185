package obd.elm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.ManualEntryActivity;
import com.valdatia.ddbase.StatusActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.elm.BTSelect;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import obd.connection.DeviceListener.ConnectionStatus;
import obd.connection.ObdCallback;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinGatt;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.CarProfile;
import standin.dongle.SimulatedCar;
import standin.elm.StandinElm;
import testutil.Clock;
import testutil.LinkedApp;
import testutil.Phone;

/** In ELM mode the app drives an ELM327 adapter and gets the frames the dongle would send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class, ShadowStandinGatt.class})
public class ElmModeTest {

    @Test
    public void adapterIdentifiesTheCarAndStreamsRpmAndSpeed() {
        // The profile gives the car its VIN and a timeline; its speed and rpm rise by 10 s and
        // then stay steady, so the later reads are not taken mid-change.
        StandinElm elm = StandinElm.pair(CarProfile.parse(
                "vin=WVWZZZ1KZAW000123; 0 0 850 on; 10 60 2400 on; 100 60 2400 on"));
        // what a person's activation and the ELM settings leave
        Prefs.GeneralPrefs.rdy.setValue(true);
        Prefs.GeneralPrefs.elm.setValue(true);
        Prefs.GeneralPrefs.dongleMac.setValue(StandinElm.DEFAULT_ADDRESS);
        LinkedApp.freshData();
        Robolectric.buildActivity(MainMenu.class).setup();
        // Six seconds of Clock time let the app connect to the adapter, read the VIN and find that
        // it does not know the car.
        Clock.run(6000);

        // an unknown car: the person names it
        Intent entry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ManualEntryActivity.class.getName(), entry.getComponent().getClassName());
        // The VIN the adapter read reaches the entry screen in the findekfin extra, and protok is
        // expected to be 1.
        assertEquals("WVWZZZ1KZAW000123", entry.getStringExtra("findekfin"));
        assertEquals(1, entry.getIntExtra("protok", 0));
        ManualEntryActivity m = Robolectric.buildActivity(ManualEntryActivity.class, entry).setup().get();
        ((EditText) m.findViewById(R.id.nameEdit)).setText("Golf");
        ((EditText) m.findViewById(R.id.displacementEdit)).setText("1390");
        m.findViewById(R.id.confirmButton).performClick();
        Clock.run(1000);
        // After confirming and one more second, the typed name is the active protocol's display
        // name.
        assertEquals("Golf", AppBase.getCallbacks().getActiveProtocol().getDisplayName());
        assertEquals(ConnectionStatus.verbunden_motor_an, AppBase.getCallbacks().getState());

        // a screen orders rpm and speed
        final List<BtPacket> packets = Collections.synchronizedList(new ArrayList<BtPacket>());
        // Only snapshots are collected; the list is synchronized because the callback may be
        // called from outside the test thread.
        AppBase.getCallbacks().onPermissionResult(new ObdCallback() {
            public void onUpdate(BtPacket p) { }
            public void onSnapshot(BtPacket p) { packets.add(p); }
        }, new int[]{1, 3}, null);
        Clock.run(4000);
        SimulatedCar.Values car = elm.car.at(elm.carTime());
        BtPacket last = packets.get(packets.size() - 1);
        // Speed is allowed 1 km/h of difference and rpm 10.
        assertEquals(car.speedKmh, last.getSpeedKmh(), 1);
        assertEquals(car.rpm, last.getRpm(), 10);
        assertTrue(packets.size() > 10);
        // The two PIDs go out together as one combined query to the adapter.
        assertTrue(elm.received().contains("010C0D"));
    }

    @Test
    public void adapterOnBluetoothLePickedFromTheScanIsStoredWithItsServiceAndDriven() {
        // Prefs are not set for activation here, unlike the paired-adapter test.
        LinkedApp.freshData();   // not activated
        StandinElm elm = StandinElm.advertise(StandinElm.BLE_ADDRESS,
                CarProfile.parse("vin=WVWZZZ1KZAW000123; 0 0 850 on; 10 60 2400 on; 600 60 2400 on"));
        Prefs.GeneralPrefs.elm.setValue(true);
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // Tapping the status message opens BTSelect; the test builds it from the intent that
        // StatusActivity started.
        status.findViewById(R.id.messageText).performClick();
        BTSelect select = Robolectric.buildActivity(BTSelect.class, shadowOf(status).getNextStartedActivity()).setup().get();
        Clock.run(200);

        // the scan finds it; picked, its serial service is looked up and stored with it
        ListView list = select.findViewById(R.id.gpsList);
        // populateItems() creates the list's child views so the first row's text can be read and
        // clicked.
        shadowOf(list).populateItems();
        assertEquals("OBDBLE [8C:DE:52:1A:2B:3C]",
                ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(list).performItemClick(0);
        Clock.run(500);
        assertTrue(select.isFinishing());
        // The name, not the address, is kept as the dongle's address.
        assertEquals("OBDBLE", Prefs.GeneralPrefs.dongleMac.getValue());
        // The stored BLE device has the form name;S;service;characteristic;characteristic, with
        // the UUIDs taken from the serial service that was looked up after the pick.
        assertEquals("OBDBLE;S;0000fff0-0000-1000-8000-00805f9b34fb;0000fff1-0000-1000-8000-00805f9b34fb;"
                + "0000fff2-0000-1000-8000-00805f9b34fb", PreferenceManager.getDefaultSharedPreferences(select)
                .getString("lastELMBLEDevice", null));

        // the app connects at once and identifies the car: the person names it; a gauge shows its rpm
        Clock.run(6000);
        Intent entry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ManualEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("WVWZZZ1KZAW000123", entry.getStringExtra("findekfin"));
        ManualEntryActivity m = Robolectric.buildActivity(ManualEntryActivity.class, entry).setup().get();
        ((EditText) m.findViewById(R.id.nameEdit)).setText("Golf");
        m.findViewById(R.id.confirmButton).performClick();
        Clock.run(1000);
        assertEquals(ConnectionStatus.verbunden_motor_an, AppBase.getCallbacks().getState());
        // The dial at index 3 shows rpm in thousands, so the car's rpm is divided by 1000 and
        // compared within 0.05.
        DialScale rpm = Phone.coreDriveShowing(menu.get(), 3);
        Clock.run(3000);
        assertEquals(elm.car.at(elm.carTime()).rpm / 1000, Double.parseDouble(rpm.getCaption()), 0.05);
    }
}
