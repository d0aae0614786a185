/*
 * Checks what DebugView draws over a MainMenu screen. Before the link comes up it must show the
 * idle text. Once the StandinDongle reports the engine running and a query is ordered, it must
 * show the packet rate. drawnText renders the view into an offscreen bitmap and reads back only
 * the last text Robolectric's shadow canvas recorded, so each assertion sees the newest draw.
 */
package com.valdatia.cardataservice.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.drivedeck.MainMenu;

import app.lifecycle.AppBase;
import obd.connection.DeviceListener.ConnectionStatus;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.StandinDongle;
import testutil.Clock;
import testutil.LinkedApp;

/** A debug view in a screen's layout shows the link state and the rate of the packets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class})
public class DebugViewTest {

    static String drawnText(DebugView view) {
        // The 400 by 40 bitmap matches the layout the test gives the view; if the view draws
        // several strings, only the last one is compared.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(shadowOf(canvas).getTextHistoryCount() - 1).text.toString();
    }

    @Test
    public void linkStateAndPacketRateOfTheOrderShow() {
        StandinDongle dongle = LinkedApp.start("0 0 850 on; 600 0 850 on", false);
        VehicleDatabase.saveVehicle(dongle.car.vin, -1, 0, 0, "Testwagen", 1, 1796);
        MainMenu screen = Robolectric.buildActivity(MainMenu.class).setup().get();
        DebugView view = new DebugView(screen, null);
        screen.addContentView(view, new ViewGroup.LayoutParams(400, 40));
        // Layout is set by hand because the view is drawn directly instead of waiting for a layout
        // pass.
        view.layout(0, 0, 400, 40);
        assertEquals(ConnectionStatus.keine_verbindung, view.connectionState);
        assertEquals("kein Abfrage laufend", drawnText(view));

        // Five seconds of Clock time let the app link to the dongle before the state is checked.
        Clock.run(5000);
        assertEquals(ConnectionStatus.verbunden_motor_an, view.connectionState);
        // The view itself is handed in with the ids 1, 3 and 15; after this call the view draws a
        // rate instead of the idle text.
        AppBase.getCallbacks().onPermissionResult(view, new int[]{1, 3, 15}, null);
        Clock.run(3000);
        // the rate, and in brackets the time between the packets by the dongle's clock: coolant
        // comes every third poll of 25 ms
        String rate = drawnText(view);
        // The first two numbers vary with timing and are matched loosely; only the bracketed 75
        // ms, three polls of 25 ms, is pinned exactly.
        assertTrue(rate, rate.matches("Freq: [0-9.]+ Hz, [0-9]+ ms \\(75 ms\\)"));
    }
}
