/*
 * The one place where the host's stand-ins are started for a run of the app: the start command
 * (standin.StartApp) calls startAll before it opens the launcher activity and stopAll at the end.
 * A stand-in that the app reaches at run time (the dongle, the HUD server, ...) adds its start and
 * stop here, configured from the system properties it documents in STANDINS.md; Robolectric
 * shadows it needs go into StartApp's @Config(shadows = ...).
 */
package standin;

import java.util.Properties;

import standin.dongle.StandinDongle;
import standin.elm.StandinElm;
import standin.gps.StandinGps;
import standin.http.HttpStandin;
import standin.hud.StandinHud;

public final class Standins {

    private Standins() {
    }

    /** Starts every stand-in, each configured from the given properties. */
    public static void startAll(Properties p) {
        HttpStandin.start().configure(p);
        StandinGps.startFrom(p, StandinDongle.startFrom(p));
        StandinElm.advertise(p.getProperty("standin.elm.blemac", StandinElm.BLE_ADDRESS),
                StandinElm.startFrom(p).car.profile);
        StandinHud.startFrom(p);
    }

    public static void stopAll() {
        HttpStandin.stop();
        StandinHud.stop();
        StandinGps.stop();
    }
}
