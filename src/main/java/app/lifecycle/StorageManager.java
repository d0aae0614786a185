/*
 * Creates the app's storage folder on the default path. When the driveSaveSdcard preference is on,
 * it also creates the folder on the SD card path, and turns that preference off with a message if
 * the card or its folder cannot be used. The constructor fills the static locator and folder name
 * that the static getters read, so it must run before them; only isSdReady creates a locator by
 * itself. ensureFolders registers the manager as a weak listener on the preference, and the static
 * instance field keeps the latest manager reachable so its onChanged keeps firing.
 */
package app.lifecycle;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import app.car.AppResourceIds;
import app.prefs.PrefEntry;
import app.prefs.PrefEntry.BoolPref;
import app.prefs.PrefEntry.PrefListener;
import app.prefs.Prefs;
import app.storage.StorageLocator;

import app.ui2.DialogUtils;

import java.io.File;

/**
 * Manages the storage folders on the default storage and on the SD card.
 */
public class StorageManager implements PrefListener {
    private static StorageLocator storageModel;

    /**
     * Folder name with leading and trailing separator.
     */
    private static String folderName;

    /**
     * The manager created last.
     */
    public static StorageManager instance;

    public StorageManager(Context appContext) {
        instance = this;
        storageModel = new StorageLocator();
        // The resource name is wrapped in separators, so a name X becomes "/X/", ready to append
        // to a base path.
        folderName = File.separator + appContext.getString(AppResourceIds.appFolderName) + File.separator;
    }

    /**
     * Folder name with leading and trailing separator.
     */
    public static String getFolderName() {
        return folderName;
    }

    /**
     * Returns the external storage's free space in MB or -1 if not mounted.
     */
    public static long getSdFreeSpace() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return getFreeMb(Environment.getExternalStorageDirectory());
        else
            return -1;
    }

    /**
     * Returns free space in MB or -1 if not available.
     */
    public static long getDriveFreeSpace() {
        // Free space is reported only while saving to the SD card is enabled and the current
        // directory exists; otherwise the result is -1.
        if (!Prefs.GeneralPrefs.driveSaveSdcard.getValue())
            return -1;

        File target = new File(getCurrentDir());
        if (!target.exists())
            return -1;

        return getFreeMb(target);
    }

    @SuppressWarnings("deprecation")
    public static long getFreeMb(File check) {
        StatFs stat = new StatFs(check.getAbsolutePath());
        long megAvailable;

        // Before API 18 only the int-returning StatFs methods exist. Both branches compute the
        // same product of block size and available blocks, which is a byte count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long bytesAvailable = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            megAvailable = bytesAvailable * availableBlocks;
        } else {
            long bytesAvailable = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            megAvailable = bytesAvailable * availableBlocks;
        }

        // The byte count is divided by 1024 twice and then truncated. For example, 4096-byte
        // blocks times 262144 free blocks give 1073741824 bytes, which is 1024 MB.
        return (long) (megAvailable / 1024f / 1024f);
    }

    /**
     * Returns the current storage directory.
     */
    public static String getCurrentDir() {
        return storageModel.getStoragePath();
    }

    /**
     * Checks whether the SD card is ready.
     */
    public static boolean isSdReady() {
        // Creates a locator when none exists, so this check also works before any manager has been
        // constructed.
        if (storageModel == null)
            storageModel = new StorageLocator();

        return storageModel.isCustomDirSet();
    }


    public static void initModel(Context appContext) {
        // Needs the locator set by the constructor. The check below is the same one that onChanged
        // performs.
        storageModel.detectExternalSdCard(appContext);

        BoolPref pref = Prefs.GeneralPrefs.driveSaveSdcard;
        if (pref.getValue() && !isSdReady()) {
            DialogUtils.showMessage(AppBase.getAppContext(), AppResourceIds.sdCardNotReady);
            pref.setValue(false);
        }
    }

    @Override
    public void onChanged(PrefEntry pref) {
        if (pref.equals(Prefs.GeneralPrefs.driveSaveSdcard)) {
            BoolPref dsp = Prefs.GeneralPrefs.driveSaveSdcard;
            // Turning the flag off writes the preference again and calls this method once more.
            // That second call reads false and stops, so no loop arises.
            if (dsp.getValue() && !isSdReady()) {
                DialogUtils.showMessage(AppBase.getAppContext(), AppResourceIds.sdCardNotReady);
                dsp.setValue(false);
            }
        }
    }

    /**
     * Creates the app folders if they are absent. Returns false if the default folder cannot be created.
     */
    boolean ensureFolders(Context context) {
        storageModel.detectExternalSdCard(context);

        BoolPref driveSaveSdcard = Prefs.GeneralPrefs.driveSaveSdcard;
        // Duplicates are not checked, so calling this twice on one manager makes onChanged run
        // twice for each change.
        driveSaveSdcard.addListener(this);

        File folderFile = new File(storageModel.getDefaultPath() + folderName);
        if (!folderFile.exists()) {
            try {
                // Failing to create the default folder, either through the return value or a
                // SecurityException, is the only case in which this method returns false.
                if (!folderFile.mkdirs()) {
                    DialogUtils.showMessage(context, AppResourceIds.folderCreateFailed);
                    return false;
                }
            } catch (SecurityException se) {
                DialogUtils.showMessage(context, AppResourceIds.folderCreateFailed);
                return false;
            }
        }

        // Problems with the SD card only clear the preference and show a message; the method still
        // returns true.
        if (driveSaveSdcard.getValue()) {
            if (!isSdReady()) {
                DialogUtils.showMessage(context, AppResourceIds.sdCardNotReady);
                driveSaveSdcard.setValue(false);
            } else {
                File sdcardfolder = new File(storageModel.getStoragePath() + folderName);
                if (!sdcardfolder.exists()) {
                    try {
                        if (!sdcardfolder.mkdirs()) {
                            DialogUtils.showMessage(context, AppResourceIds.sdFolderCreateFailed);
                            driveSaveSdcard.setValue(false);
                        }
                    } catch (SecurityException se) {
                        DialogUtils.showMessage(context, AppResourceIds.sdFolderCreateFailed);
                        driveSaveSdcard.setValue(false);
                    }
                }
            }
        }
        return true;
    }
}
