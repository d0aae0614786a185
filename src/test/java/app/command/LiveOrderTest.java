/*
 * Places an order the way the gauge screens do, through onPermissionResult, then checks both
 * sides: the a17 command and PID list the simulated dongle received, and the values in the
 * snapshot packets. Calling connectDevice at the end must send a16 and stop the stream.
 */
package app.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import obd.connection.ObdCallback;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.LinkedApp;

/** A screen's order goes out as a17 and the packets carry the car's values. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class LiveOrderTest {

    @Test
    public void orderedRpmSpeedAndMafArriveAsTheCarHasThem() {
        // The car drives at 50 km/h and 2000 rpm from 4 s; by 5 s it is linked and identified.
        StandinDongle dongle = LinkedApp.start("0 0 850 on; 4 50 2000 on; 600 50 2000 on", false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        Robolectric.buildActivity(MainMenu.class).setup();
        StandinDongle.advance(5000);

        final List<BtPacket> packets = new ArrayList<>();
        // rpm, speed and MAF, as the gauge screens order them
        AppBase.getCallbacks().onPermissionResult(new ObdCallback() {
            public void onUpdate(BtPacket p) { }
            public void onSnapshot(BtPacket p) { packets.add(p); }
        }, new int[]{1, 3, 4}, null);
        StandinDongle.advance(3000);

        String a17 = null;
        // Keeps the last a17 seen, in case the order was sent more than once.
        for (String c : dongle.received()) if (c.startsWith("a17")) a17 = c;
        // Each byte after a17 is a PID plus 13: 0x0C gives 25, 0x0D gives 26 and 0x10 gives 29.
        assertArrayEquals(new byte[]{'a', '1', '7', 0x0C + 13, 0x0D + 13, 0x10 + 13},
                a17.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(Arrays.asList(0x0C, 0x0D, 0x10), dongle.orderedPids());
        // More than 50 snapshots in 3 s, that is, more than about 17 per second.
        assertTrue(packets.size() > 50);
        BtPacket last = packets.get(packets.size() - 1);
        assertEquals(2000, last.getRpm(), 0.01);
        assertEquals(50, last.getSpeedKmh(), 0.01);
        // MAF (PID 0x10, frame B42) lands in the MAF series: the order's bit 0x40 pairs with it
        assertEquals(dongle.lastSample(0x10).value, last.getMaf(), 0.05);
        assertEquals(dongle.valuesNow().mafGs, last.getMaf(), 0.1);

        AppBase.getCallbacks().connectDevice();   // the screen closes: a16
        // Half a second is enough for a16 to reach the dongle and for the stream to stop.
        StandinDongle.advance(500);
        assertTrue(dongle.received().contains("a16"));
        assertFalse(dongle.isStreaming());
    }
}
