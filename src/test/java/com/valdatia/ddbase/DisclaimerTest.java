/*
 * Runs the app's first screen, the notice, as after a new install. newProcess clears statics a new
 * phone process would not have; openAndFindAccept opens the notice and waits for it to be built;
 * answerPermissions plays the system's permission dialog. Accept asks for missing permissions and,
 * once all are granted, sets the app up and opens activation, or the main menu when the app is
 * already activated.
 */
package com.valdatia.ddbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.valdatia.commons.database.FirmwareUpdater;
import com.valdatia.ddbase.aktivierung.AktivierungActivity;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.DD_App;
import com.valdatia.drivedeck.home.R;

import app.command.CarLinkManager;
import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.prefs.Prefs;

/** The app starts, the notice shows, Accept gets the permissions and sets the app up. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openAndFindAccept; answerPermissions reads it, so it must be called after a screen is
     * open.
     */
    private ActivityController<Disclaimer> screen;

    @Before
    public void newProcess() throws Exception {
        // statics that a phone's new process would not have
        Field done = AppBaseActivity.class.getDeclaredField("dataInitialized");
        done.setAccessible(true);
        done.setBoolean(null, false);
        Field link = AppBase.class.getDeclaredField("callbacks");
        link.setAccessible(true);
        link.set(null, null);
    }

    private View openAndFindAccept() {
        screen = Robolectric.buildActivity(Disclaimer.class).setup();
        // the notice is built two seconds after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ArrayList<View> found = new ArrayList<>();
        screen.get().getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.accept),
                View.FIND_VIEWS_WITH_TEXT);
        // Only a Button counts, so the notice text or a label with the same word is skipped.
        for (View v : found)
            if (v instanceof Button)
                return v;
        throw new AssertionError("no Accept button");
    }

    private void answerPermissions(String... granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        // One result per requested permission, in the asked order: granted if named in granted,
        // denied otherwise.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(granted).contains(asked.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Granted in the shadow application too, so later permission checks agree with the result
        // handed to the activity.
        shadowOf(app).grantPermissions(granted);
        // Paused and resumed around the result, as when the system's permission dialog covers the
        // activity.
        screen.pause();
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        screen.resume();
    }

    @Test
    public void acceptGetsThePermissionsSetsTheAppUpAndOpensActivation() {
        View accept = openAndFindAccept();
        assertTrue(screen.get().getApplication() instanceof DD_App);
        TextView notice = screen.get().findViewById(R.id.disclaimerText);
        assertEquals(app.getString(R.string.disclaimerText), notice.getText().toString());

        // API 35 never grants WRITE_EXTERNAL_STORAGE, so Accept asks only for the other three
        accept.performClick();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA), Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));

        // the person denies the location: Accept does not go on, it asks again for what is missing
        answerPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        accept.performClick();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));
        // No callbacks yet: set-up waits until every permission is granted.
        assertNull(AppBase.getCallbacks());
        assertFalse(screen.get().isFinishing());

        answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        accept.performClick();

        // set up: storage folder, unit settings, firmware and engine database copied, car link
        assertTrue(new File(Environment.getExternalStorageDirectory(), StorageManager.getFolderName()).isDirectory());
        assertNotNull(AppBase.getPrefs());
        File data = new File(app.getApplicationInfo().dataDir);
        for (String copied : new String[]{"drivedeck_and_v01.dat", "drivedeck_ios_v01.dat", "drivedeck_cdd_v01.dat"})
            assertTrue(copied, new File(data, copied).isFile());
        // Version 1 is what the copied firmware files give.
        assertEquals(1, FirmwareUpdater.create(app).getInstalledVersion());
        assertTrue(AppBase.getCallbacks() instanceof CarLinkManager);

        // not activated: the activation screen follows and the notice closes
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AktivierungActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void anActivatedAppGoesToTheMainMenu() {
        // rdy marks the app activated; with all three permissions already granted, one Accept sets
        // up and opens the main menu without asking.
        Prefs.GeneralPrefs.rdy.setValue(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        openAndFindAccept().performClick();
        assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
