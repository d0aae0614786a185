package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.commons.database.DatabaseUtils;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.TrackDriveV2;
import com.valdatia.trackdrive.TrackDriveWelcomeScreen;
import com.valdatia.trackdrive.TrackTable;

import standin.dongle.StandinDongle;
import standin.gps.StandinGps;
import standin.video.ShadowStandinCamera;
import standin.video.StandinGpu;

/**
 * The phone's part for the TrackDrive screens: storage with free space, the GPS switch, a camera,
 * and the app's track databases opened again on this test's storage.
 */
public final class Tracks {

    private Tracks() {
    }

    /** Mounted storage with this much free space. */
    public static void freeMb(long mb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available blocks get the same count, so none of the storage is in use.
        // At 256 blocks of 4096 bytes a megabyte, freeMb(2000) gives 512000 blocks.
        int blocks = (int) (mb * 256);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    public static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    public static void camera(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, present);
    }

    /**
     * A phone ready to drive: 2 GB free, GPS on, a camera. The app's track databases (static
     * connections that outlive a test's storage) are opened again, and AsyncTasks run in turn.
     */
    public static void phone() {
        freeMb(2000);
        gps(true);
        camera(true);
        // AsyncTasks now run at once on the thread that executes them, not on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each database field is set to null together with its created flag, since static fields
        // outlive the previous test's storage.
        reset(DatabaseUtils.class, "database", null);
        reset(TrackTable.class, "tableCreated", false);
        reset(MarkerDatabase.class, "database", null);
        reset(MarkerDatabase.class, "tablesCreated", false);
    }

    /**
     * A drive with video begun from TrackDrive's welcome screen, opened from the main menu of an
     * app linked to the stand-in dongle whose car (this profile) is known as "Kombi": the phone is
     * ready to drive with its back camera, the GPS follows the town route and the preview surface
     * is up, so the camera records.
     */
    public static ActivityController<TrackDriveV2> driveWithVideo(String profile) {
        StandinDongle dongle = LinkedApp.start(profile, false);
        MainMenu menu = Cars.identify("Kombi", 1998, true);
        // phone runs after LinkedApp.start and Cars.identify. The database fields are therefore
        // cleared again after those calls, and storage, GPS and camera are set before the track
        // screens open.
        phone();
        ShadowStandinCamera.backCamera();
        // The route file is found relative to the working directory of the test run.
        StandinGps.follow(dongle, Paths.get("stubs/host/standin/gps/town.route"));
        Intent open = Phone.tapTile(menu, RuntimeEnvironment.getApplication().getString(R.string.tx_TrackDrive));
        TrackDriveWelcomeScreen w = Robolectric.buildActivity(TrackDriveWelcomeScreen.class, open).setup().get();
        tapMenu(w, 1);
        // The drive screen is built from the intent the welcome screen started on the tap. Its
        // decor view's surfaces are switched on only after setup.
        ActivityController<TrackDriveV2> c = Robolectric.buildActivity(TrackDriveV2.class, shadowOf(w).getNextStartedActivity()).setup();
        StandinGpu.surfaces(c.get().getWindow().getDecorView(), true);
        return c;
    }

    /** A finger taps button 0 (drive), 1 (drive with video) or 2 (archive) of the welcome screen. */
    public static void tapMenu(Activity welcome, int button) {
        View panel = welcome.findViewById(R.id.menu_panel);
        Object[] buttons = ReflectionHelpers.getField(panel, "buttons");
        // The panel's private buttons array and each button's bounds Rect are read by reflection.
        // The tap lands at the horizontal centre, 5 px below the top edge, in the panel's own
        // coordinates; a button index out of range throws.
        Rect r = ReflectionHelpers.getField(buttons[button], "bounds");
        Phone.tap(panel, r.exactCenterX(), r.top + 5);
    }

    private static void reset(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            // Only static fields can be reset, since null is the target; a missing field fails the
            // test with an AssertionError.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
