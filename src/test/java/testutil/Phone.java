/*
 * Imitates the phone and its user around the app. grantPermissionsAndInit grants four runtime
 * permissions before the app's data set-up, and tap sends a down and an up touch event straight to
 * a view. tapTile finds a main-menu tile by its content description and clicks it;
 * coreDriveShowing uses it to open CDActivity and pick a gauge from its list.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.valdatia.ddbase.AppBaseActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.coredrive.CDActivity;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

/** The phone's part for the screen tests: permissions granted, main-menu tiles tapped. */
public final class Phone {

    private Phone() {
    }

    /** The user grants the four permissions; the app then sets up its data (Disclaimer.onResume). */
    public static void grantPermissionsAndInit() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        AppBaseActivity.initializeData(app);
    }

    public static MainMenu openMainMenu() {
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    /** A finger taps the view at (x, y), in the view's own coordinates. */
    public static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Both events share the down time t, and the up is stamped 50 ms later. Since they go
        // straight to the view, x and y are not shifted by the view's place on screen.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Opens CoreDrive from the main menu and picks the type in its list; the gauge of that type. */
    public static DialScale coreDriveShowing(MainMenu menu, int type) {
        Intent started = tapTile(menu, menu.getString(R.string.tx_CoreDrive));
        CDActivity cd = Robolectric.buildActivity(CDActivity.class, started).setup().get();
        ListView types = cd.findViewById(android.R.id.list);
        int row = 0;
        // Walks the list until a DialScale of the type is found; the row number also serves as the
        // item id passed to performItemClick.
        while (((DialScale) types.getItemAtPosition(row)).getType() != type)
            row++;
        types.performItemClick(null, row, row);
        return (DialScale) types.getItemAtPosition(row);
    }

    /** Taps the main-menu tile with this label and returns the intent the app then started, or null. */
    public static Intent tapTile(Activity menu, String label) {
        ArrayList<View> found = new ArrayList<View>();
        // Only content descriptions are searched, and the platform matches them as
        // case-insensitive substrings. The first view in tree order whose description contains the
        // label is the one clicked.
        menu.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty())
            throw new AssertionError("no tile " + label);
        found.get(0).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
