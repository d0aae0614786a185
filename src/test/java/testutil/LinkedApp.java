package testutil;

import java.lang.reflect.Field;

import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.ddbase.AppBaseActivity;

import app.prefs.Prefs;
import standin.dongle.CarProfile;
import standin.dongle.StandinDongle;

/**
 * An app activated with the stand-in dongle (the prefs a person's activation leaves, set here in
 * the test): the dongle is paired, rdy and dongle_mac are set, the permissions granted and the
 * app's data set up again (CarLinkManager made for this test's application).
 * Test classes using it need @Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}).
 */
public final class LinkedApp {

    private LinkedApp() {
    }

    public static StandinDongle start(String profile, boolean pro) {
        return start(StandinDongle.DEFAULT_MAC, profile, pro);
    }

    /** The same with the dongle at mac (at 3000…/2000… one on Bluetooth LE, which needs ShadowStandinGatt too). */
    public static StandinDongle start(String mac, String profile, boolean pro) {
        StandinDongle dongle = StandinDongle.pair(mac, CarProfile.parse(profile));
        Prefs.GeneralPrefs.rdy.setValue(true);
        Prefs.GeneralPrefs.pr.setValue(pro);
        Prefs.GeneralPrefs.dongleMac.setValue(mac);
        freshData();
        return dongle;
    }

    /**
     * Statics outlive a test's application: AppBaseActivity's "data set up" flag and the open
     * vehicle database (a file of the previous test's storage).
     */
    public static void freshData() {
        try {
            // Both fields are static, so null is passed as the target. A renamed or missing field
            // raises NoSuchFieldException, which the catch turns into an AssertionError that fails
            // the test.
            Field f = AppBaseActivity.class.getDeclaredField("dataInitialized");
            f.setAccessible(true);
            f.setBoolean(null, false);
            Field db = VehicleDatabase.class.getDeclaredField("database");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs after the reset, so the data set-up starts from the cleared flag and the cleared
        // database field.
        Phone.grantPermissionsAndInit();
    }
}
