/*
 * Sets up the application: it installs the fonts supplied by subclasses and creates the app
 * initialiser. If the runtime permissions are already granted, it also prepares storage, starts
 * the firmware downloads and creates the car link callbacks. initializeData is static and guarded
 * by a process-wide flag, so the Disclaimer screen can call it again after permissions are granted
 * and the heavy work still runs at most once per process.
 */
package com.valdatia.ddbase;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.valdatia.commons.database.FirmwareUpdater;

import app.command.CarLinkManager;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui2.AppInitializer;
import app.ui2.ViewUtils;

/**
 * Application base; initialises the shared data once the required permissions are granted.
 */
public abstract class AppBaseActivity extends AppBase {

    /**
     * Set only after initStorage succeeds, so a failed storage setup leaves it false and the next
     * initializeData call tries again.
     */
    private static boolean dataInitialized;

    /**
     * Each entry is filtered through isGrantable before it is checked.
     */
    private static final String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    /** API 33+ never grants WRITE_EXTERNAL_STORAGE, so it is neither asked for nor waited on there. */
    static boolean isGrantable(String perm) {
        // Example: on API 33 with WRITE_EXTERNAL_STORAGE this returns false; every other
        // permission, and every permission below API 33, returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm);
    }

    protected abstract Typeface getTitleFont();
    protected abstract Typeface getBodyFont();
    protected abstract Typeface getNumberFont();

    private boolean hasRequiredPermissions() {
        // Below API 23 permissions are granted at install time, so nothing has to be checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String perm : requiredPermissions) {
            if (!isGrantable(perm)) continue;
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean initializeData(Context context)
    {
        // skip if already initialized
        if (dataInitialized) return true;

        // Returns false without touching the flag, so callers see the failure and a later call
        // retries.
        if (!initStorage(Prefs.GeneralPrefs.oemEdition.getValue())){
            return false;
        }

        // Set before the downloads and setCallbacks, so repeated calls from onResume or the accept
        // button return early instead of starting them again.
        dataInitialized = true;

        // initiate firmware downloads
        FirmwareUpdater.createClassic(context).downloadFirmware();
        FirmwareUpdater.createBtle(context).downloadFirmware();
        FirmwareUpdater.createCypress(context, Prefs.GeneralPrefs.oemEdition.getValue()).downloadFirmware();

        // initialize car link manager
        setCallbacks(new CarLinkManager(getAppContext()));

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ViewUtils.setTypefaces(getTitleFont(), getBodyFont(), getNumberFont());
        new AppInitializer(getApplicationContext());

        // init data
        if (hasRequiredPermissions()) {
            // When a permission is missing, initialisation waits until Disclaimer sees all grants
            // and calls initializeData itself.
            initializeData(this);
        }
    }

}
