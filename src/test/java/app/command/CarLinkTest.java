/*
 * Runs MainMenu under Robolectric against simulated Bluetooth dongles whose time moves only
 * through StandinDongle.advance or Clock.run, so each test is a scripted timeline. A profile is a
 * list of rows giving seconds, speed, rpm and state, and each row holds until the next one: '4 0
 * 850 on' means the engine is on from 4 s. knownCar must run before an activity is built, so that
 * the car is stored and the listener catches the first transition. State and traffic are then read
 * back through AppBase.getCallbacks() and the dongle's counters.
 */
package app.command;

import static obd.connection.DeviceListener.ConnectionStatus.keine_verbindung;
import static obd.connection.DeviceListener.ConnectionStatus.nur_bluetooth;
import static obd.connection.DeviceListener.ConnectionStatus.verbunden_motor_an;
import static obd.connection.DeviceListener.ConnectionStatus.verbunden_motor_aus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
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
import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinGatt;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.CarProfile;
import standin.dongle.StandinDongle;
import standin.elm.StandinElm;
import testutil.Clock;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Toasts;

/** The dongle link follows the app's foreground, reports its states and comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class, ShadowStandinGatt.class})
public class CarLinkTest {

    // Every reported status in arrival order. JUnit creates a new instance for each test, so the
    // list starts empty every time.
    final List<DeviceListener.ConnectionStatus> seen = new ArrayList<>();

    StandinDongle knownCar(String profile) {
        return knownCar(StandinDongle.DEFAULT_MAC, profile);
    }

    // The VIN saved here under the name 'Testwagen' is what makes the car known. The first test
    // reads that name back from the active protocol; the ELM test does not use this helper and
    // ends in manual entry instead.
    StandinDongle knownCar(String mac, String profile) {
        StandinDongle dongle = LinkedApp.start(mac, profile, false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        // Only onStatusChanged is recorded. The listener is added to the callbacks object shared
        // through AppBase, so it sees every transition made after this point.
        AppBase.getCallbacks().addListener(new DeviceListener() {
            public void onStatusChanged(ConnectionStatus s) { seen.add(s); }
            public void onProtocolSelected(CarObject c) { }
            public void onConnecting() { }
            public void onReady() { }
            public void onDisconnected() { }
        });
        return dongle;
    }

    // Compares icons by the resource id the drawable was created from, read through Robolectric's
    // shadow, rather than by pixels.
    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static DeviceListener.ConnectionStatus state() {
        return AppBase.getCallbacks().getState();
    }

    /** A screen's order of rpm and speed, its packets counted. */
    static List<BtPacket> order() {
        // Synchronized so the test can read the size while snapshots are still being appended.
        // onUpdate packets are ignored; only onSnapshot packets are counted.
        final List<BtPacket> packets = Collections.synchronizedList(new ArrayList<BtPacket>());
        AppBase.getCallbacks().onPermissionResult(new ObdCallback() {
            public void onUpdate(BtPacket p) { }
            public void onSnapshot(BtPacket p) { packets.add(p); }
        }, new int[]{1, 3}, null);
        return packets;
    }

    // Trace: the engine is off until 4 s. At 3 s the link is up but the car reports the engine
    // off, giving verbunden_motor_aus and the Bluetooth icon. At 5 s the engine-on row applies.
    // The seen list shows that nur_bluetooth comes first, before the car is identified.
    @Test
    public void foregroundConnectsStatesAndIconsFollowBackgroundDropsForegroundReconnects() {
        StandinDongle dongle = knownCar("0 0 0 off; 4 0 850 on; 600 0 850 on");
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        ImageView connection = menu.get().findViewById(R.id.connectionIcon);
        assertEquals(R.drawable.connectionNone, icon(connection));

        StandinDongle.advance(3000);
        assertEquals(verbunden_motor_aus, state());
        assertEquals(R.drawable.connectionBluetooth, icon(connection));
        assertEquals("Testwagen", AppBase.getCallbacks().getActiveProtocol().getDisplayName());
        StandinDongle.advance(2000);
        assertEquals(verbunden_motor_an, state());
        assertEquals(R.drawable.connectionEngineOn, icon(connection));
        assertEquals(Arrays.asList(nur_bluetooth, verbunden_motor_aus), seen.subList(0, 2));
        assertEquals(verbunden_motor_an, seen.get(seen.size() - 1));

        // home button: after a second in the background the link is dropped
        menu.pause().stop();
        // Two seconds in the background is longer than the one second after which the link drops.
        StandinDongle.advance(2000);
        assertFalse(dongle.isLinked());
        assertEquals(keine_verbindung, state());

        // Back in the foreground, a second link is made, so linkCount is 2. The engine is still on
        // because the 4 s row holds until 600 s.
        menu.restart().start().resume();
        StandinDongle.advance(4000);
        assertEquals(2, dongle.linkCount());
        assertEquals(verbunden_motor_an, state());
    }

    @Test
    public void aDongleOnBluetoothLeIsFoundInRangeConnectsOverGattAndAGaugeShowsItsValues() {
        // out of range for the first 6 s and from 20 s to 30 s
        StandinDongle dongle = knownCar("300012345678",
                "0 0 850 away; 6 0 850 on; 7 0 1500 on; 20 0 1500 away; 30 0 1500 on; 600 0 1500 on");
        // The dongle is away until 6 s: there is no link, the CoreDrive tile starts nothing and
        // the toast says not connected.
        MainMenu menu = Phone.openMainMenu();
        StandinDongle.advance(5000);
        assertEquals(0, dongle.linkCount());
        assertEquals(keine_verbindung, state());
        assertNull(Phone.tapTile(menu, menu.getString(R.string.tx_CoreDrive)));
        assertEquals(menu.getString(R.string.msgNotConnected), Toasts.latest());

        // At 11 s the dongle has been in range since 6 s.
        StandinDongle.advance(6000);
        assertEquals(verbunden_motor_an, state());
        DialScale rpm = Phone.coreDriveShowing(menu, 3);
        StandinDongle.advance(3000);
        // The caption shows thousands of rpm. From 7 s the profile gives 1500 rpm, which is shown
        // as 1.5, within 0.05.
        assertEquals(dongle.lastSample(0x0C).value / 1000, Double.parseDouble(rpm.getCaption()), 0.05);

        // Starting from 14 s: 8 s later is 22 s, inside the 20 to 30 s away window; 12 s more is
        // 34 s, back in range.
        dropsAndComesBack(dongle, 8000, 12000);
    }

    /** Out of range after 'away' ms the link is dropped; 'back' ms later it is made again. */
    static void dropsAndComesBack(StandinDongle dongle, long away, long back) {
        // Expects exactly two links, so it only fits a timeline where one link was made before it
        // is called.
        StandinDongle.advance(away);
        assertFalse(dongle.isLinked());
        assertEquals(keine_verbindung, state());
        StandinDongle.advance(back);
        assertEquals(2, dongle.linkCount());
        assertEquals(verbunden_motor_an, state());
    }

    @Test
    public void notActivatedNothingConnects() {
        StandinDongle dongle = knownCar("0 0 850 on");
        // Cleared before MainMenu is built. With the flag off, ten seconds pass without a single
        // link, although the car is on.
        Prefs.GeneralPrefs.rdy.setValue(false);
        Robolectric.buildActivity(MainMenu.class).setup();
        StandinDongle.advance(10000);
        assertEquals(0, dongle.linkCount());
        assertEquals(keine_verbindung, state());
    }

    @Test
    public void failedConnectsAreRetriedAndADroppedLinkComesBack() {
        // out of Bluetooth range from 6 s to 20 s
        StandinDongle dongle = knownCar("0 0 850 on; 6 0 850 away; 20 0 850 on; 600 0 850 on");
        Robolectric.buildActivity(MainMenu.class).setup();
        StandinDongle.advance(5000);
        assertEquals(verbunden_motor_an, state());
        // Connected at 5 s. Ten seconds later is 15 s, inside the 6 to 20 s gap; 12 s more is 27
        // s, back in range.
        dropsAndComesBack(dongle, 10000, 12000);
    }

    @Test
    public void watchdogDropsASilentDongleAndTheOrderResumes() {
        // the dongle's firmware hangs from 8 s to 30 s
        StandinDongle dongle = knownCar("0 0 850 on; 8 0 850 mute; 30 0 850 on; 600 0 850 on");
        Robolectric.buildActivity(MainMenu.class).setup();
        StandinDongle.advance(4000);
        // Ordered at 4 s, and streaming at 7 s, before the mute starts at 8 s.
        List<BtPacket> packets = order();
        StandinDongle.advance(3000);
        assertTrue(dongle.isStreaming());

        StandinDongle.advance(8000);   // 3 s without a frame after the order: the link is dropped
        assertEquals(keine_verbindung, state());
        // At least two rather than exactly two, because the test does not fix how many links are
        // made while the dongle is silent.
        assertTrue(dongle.linkCount() >= 2);

        // At 35 s the dongle has been answering again since 30 s.
        StandinDongle.advance(20000);  // the dongle resets itself (ACK), the app identifies again
        assertEquals(verbunden_motor_an, state());
        assertTrue(dongle.isStreaming());
        // The list from order() grows again without a new order being placed, so the order
        // survives the drop and reconnect.
        int before = packets.size();
        StandinDongle.advance(1000);
        assertTrue(packets.size() > before);
    }

    @Test
    public void errorFramesRestartIdentificationAndALostCarComesBack() {
        // the car answers with errors from 8 s to 9 s, does not answer from 14 s to 18 s
        StandinDongle dongle = knownCar("0 0 850 on; 8 0 850 err; 9 0 850 on; 14 0 850 gone; 18 0 850 on; 600 0 850 on");
        Robolectric.buildActivity(MainMenu.class).setup();
        // Ordered at 4 s. At 8.05 s the dongle has sent the E01 error frame from the 8 s row, and
        // 100 ms later the app has answered with a99.
        StandinDongle.advance(4000);
        order();
        StandinDongle.advance(4050);
        assertTrue(dongle.sent().contains("E01"));
        StandinDongle.advance(100);
        assertTrue(dongle.received().contains("a99"));
        StandinDongle.advance(4000);
        // At 12.15 s identification has finished again and the order is streaming.
        assertEquals(verbunden_motor_an, state());
        assertTrue(dongle.isStreaming());

        StandinDongle.advance(2000);   // car lost: B99
        assertEquals(nur_bluetooth, state());
        // At 14.15 s only the car is gone: the Bluetooth link stays up and the state falls back to
        // nur_bluetooth. By 20.15 s the car has been answering again since 18 s.
        assertTrue(dongle.isLinked());
        StandinDongle.advance(6000);
        assertEquals(verbunden_motor_an, state());
        assertTrue(dongle.isStreaming());
    }

    // Covers an ELM adapter chosen while the app runs: the elm flag is on, the adapter's address
    // is stored, and the prefs listener is invoked directly. The adapter's first eight inputs are
    // the ELM327 setup (reset, echo on, linefeeds off, spaces off, headers on, try protocol 6),
    // followed by the standard OBD requests for supported PIDs and the VIN. This VIN is never
    // saved to the vehicle database, and the next activity started is manual entry.
    @Test
    public void elmAdapterChosenWhileTheAppRunsIsConnectedAndTheCarIdentified() {
        StandinElm elm = StandinElm.pair(CarProfile.parse("vin=WVWZZZ1KZAW000123; 0 0 850 on"));
        Prefs.GeneralPrefs.elm.setValue(true);
        Prefs.GeneralPrefs.dongleMac.setValue(StandinElm.DEFAULT_ADDRESS);
        LinkedApp.freshData();
        // what storing the chosen adapter (BTSelect) sets off: the link is stopped and started on it
        ((CarLinkManager) AppBase.getCallbacks()).findekListener.onChanged(Prefs.GeneralPrefs.dongleMac);
        // Time runs through Clock.run here, because the adapter is a StandinElm and not a
        // StandinDongle.
        Clock.run(6000);

        assertEquals(Arrays.asList("ATZ", "ATE1", "ATL0", "ATS0", "ATH1", "ATTP6", "0100", "0902"),
                elm.received().subList(0, 8));
        assertEquals(ManualEntryActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
