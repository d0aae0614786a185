/*
 * Keeps process-wide state in static fields: the application context, the connection controller,
 * the data and settings stores, the unit settings and the background flag. onCreate fills these in
 * order and registers an ActivityTracker, which later calls onForeground and onBackground to start
 * or stop the stores and act on the connection controller. initStorage must run after onCreate,
 * because it reads the stored context. Until initStorage gets past its folder check, the unit
 * settings getters return null.
 */
package app.lifecycle;

import android.app.Application;
import android.content.Context;

import app.car.data.DataStore;
import app.car.data.SettingsStore;
import app.car.logging.Logger;
import app.prefs.Prefs;
import app.prefs.Prefs.GeneralPrefs;
import app.units.prefs.UnitSettings;
import common.ErrorHandler;
import app.ui.logging.AppLog;

import com.valdatia.commons.database.FirmwareUpdater;

import obd.connection.ConnectionController;

public abstract class AppBase extends Application implements ActivityTracker.ForegroundListener {

    /**
     * Unlocked edition of the app.
     */
    public enum Edition {
        LOCKED,
        UNI,
        PRO
    }

    /**
     * Connection controller, set by the concrete application.
     */
    static ConnectionController callbacks;

    public static ConnectionController getCallbacks()
    {
        return callbacks;
    }

    public static ConnectionController getManager() {
        return getCallbacks();
    }

    static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return getAppContext();
    }

    /**
     * Set from onBackground until the next onForeground.
     */
    private static boolean background = false;

    public static boolean isInBackground() {
        return background;
    }

    /**
     * Reads two stored flags. If rdy is false the result is LOCKED, whatever pr holds. If rdy is
     * true, pr true gives PRO and pr false gives UNI.
     */
    public static Edition getEdition() {
        boolean rdy = GeneralPrefs.rdy.getValue();
        boolean pr = GeneralPrefs.pr.getValue();

        if (!rdy)
            return Edition.LOCKED;
        else if (pr)
            return Edition.PRO;
        else
            return Edition.UNI;
    }


    static SettingsStore settingsStore;

    public static SettingsStore getSettingsStore() {
        return settingsStore;
    }

    static DataStore dataStore;

    public static DataStore getDataStore()
    {
        return dataStore;
    }

    /**
     * Sets up the storage folders and the unit settings.
     * @return Whether the storage folders could be initialized. */
    public static boolean initStorage(boolean deleteDefaults)
    {
        storage = new StorageManager(appContext);
        // A failed folder check returns before the unit settings are created, so a failure on the
        // first call leaves them null.
        if (!storage.ensureFolders(appContext))
            return false;

        prefs = new UnitSettings(appContext, deleteDefaults);

        FirmwareUpdater.create(appContext).downloadFirmware();
        return true;
    }

    private static StorageManager storage;
    private static UnitSettings prefs;

    /**
     * This getter and the three below all return the same field.
     */
    public static UnitSettings getPrefs()
    {
        return prefs;
    }

    public static UnitSettings get()
    {
        return prefs;
    }

    public static UnitSettings getUnits()
    {
        return prefs;
    }

    public static UnitSettings getUnitPrefs()
    {
        return prefs;
    }

    private static ActivityTracker activityTracker;

    /**
     * While set, going to background stops nothing.
     */
    static boolean debugMode = false;

    public static void setDebugMode(boolean debugMode) {
        AppBase.debugMode = debugMode;
    }

    protected static void setCallbacks(ConnectionController callbacks) {
        AppBase.callbacks = callbacks;
    }

    public abstract void initModules();

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The context is stored first because every preference entry reads the default shared
        // preferences through getAppContext, and Prefs.initAll below builds those entries.
        appContext = this;
        AppLog.enabled = false;
        Prefs.initAll();
        initModules();
        new ErrorHandler(this);
        new Logger(appContext);

        // Activities start only after Application.onCreate returns, so the stores created below
        // already exist when the tracker's first started activity triggers onForeground.
        activityTracker = new ActivityTracker(this);
        registerActivityLifecycleCallbacks(activityTracker);

        dataStore = new DataStore(this);
        settingsStore = new SettingsStore(this);
    }

    @Override
    public void onForeground() {
        background = false;
        this.dataStore.start();
        this.settingsStore.start();

        // Acts on the controller only when one has been set through setCallbacks.
        if (this.callbacks != null)
            this.callbacks.close();
    }

    @Override
    public void onBackground() {
        background = true;
        // In debug mode the flag still switches to background, but the controller and the stores
        // keep running.
        if (debugMode)
            return;
        if (this.callbacks != null) {
            // The controller is disconnected and then initialised again, and only after that are
            // the stores stopped.
            this.callbacks.disconnect();
            this.callbacks.init();
        }

        this.dataStore.stop();
        this.settingsStore.stop();
    }
}
