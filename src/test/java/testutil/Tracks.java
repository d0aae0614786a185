package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.valdatia.commons.database.DatabaseUtils;
import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.TrackTable;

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
        int blocks = (int) (mb * 256);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    public static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The phone's back camera, which films 720p (a minute at most). */
    public static void backCamera() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_720P,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(60, android.media.CamcorderProfile.QUALITY_720P,
                        android.media.MediaRecorder.OutputFormat.MPEG_4, android.media.MediaRecorder.VideoEncoder.H264,
                        8000000, 30, 1280, 720, android.media.MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        reset(DatabaseUtils.class, "database", null);
        reset(TrackTable.class, "tableCreated", false);
        reset(MarkerDatabase.class, "database", null);
        reset(MarkerDatabase.class, "tablesCreated", false);
    }

    /** A finger taps button 0 (drive), 1 (drive with video) or 2 (archive) of the welcome screen. */
    public static void tapMenu(Activity welcome, int button) {
        View panel = welcome.findViewById(R.id.menu_panel);
        Object[] buttons = ReflectionHelpers.getField(panel, "buttons");
        Rect r = ReflectionHelpers.getField(buttons[button], "bounds");
        Phone.tap(panel, r.exactCenterX(), r.top + 5);
    }

    private static void reset(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
