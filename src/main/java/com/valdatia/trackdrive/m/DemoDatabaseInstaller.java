/*
 * Seeds the app with demo content once, guarded by a demo.ver marker file on external storage.
 * installDemoData copies the three bundled databases from the assets into the app's databases
 * folder and reads the first row of TD_Tracks. It uses that row's filename and timestamp to copy
 * the track's row, its markers and all vehicle and gear rows into the same-named databases on
 * external storage. It then copies every non-database asset into a folder named after the track.
 * transferRows and copyAsset do the row and file copying.
 */
package com.valdatia.trackdrive.m;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import app.lifecycle.StorageManager;

import com.valdatia.commons.database.DatabaseUtils;
import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.TrackTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Installs the demo databases from the assets into the app's database folder
 * and copies the demo track's rows and files to external storage.
 */
public final class DemoDatabaseInstaller {

    /* package */ static final String DATABASE_DIR = File.separator+"databases"+File.separator;
    /* package */ AssetManager assets;
    /* package */ Context context;

    /* package */ final String dataDir;

    public DemoDatabaseInstaller(Context context) {
        this.dataDir = context.getApplicationInfo().dataDir;
        this.assets = context.getAssets();
        this.context = context;
    }

    private void installDemoData() {
        File demover = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName() + "demo.ver");
        if (demover.exists()) return;

        TrackTable.ensureTable();
        MarkerDatabase.ensureTable();
        VehicleDatabase.ensureOpen();

        try {
            // The marker is created before any copying, so a copy that fails later is not retried
            // on the next start.
            demover.createNewFile();
        } catch (IOException e) {
            Log.e("test", "Error beim erschaffen von demo.ver (dir:"+new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName()).exists()+")", e);
        }

        // copy the demo databases into the app's database folder
        File driveDeck = new File(dataDir+DATABASE_DIR+"DriveDeck.db");
        copyAsset("demo/DriveDeck.db",driveDeck);
        copyAsset("demo/TDMarker.db",new File(dataDir+DATABASE_DIR+"TDMarker.db"));
        copyAsset("demo/Fahrzeugdatenbank.db",new File(dataDir+DATABASE_DIR+"Fahrzeugdatenbank.db"));

        // read the first track of the demo database
        SQLiteDatabase dbtmpD = context.openOrCreateDatabase(dataDir+DATABASE_DIR+"DriveDeck.db", 0, null);
        Cursor tracks = dbtmpD.query("TD_Tracks", null, null, null, null, null, null); // all tracks in driveDeck db
        ContentValues track = null;
        if (tracks.moveToFirst())
            track = DatabaseUtils.cursorToValues(tracks);
        tracks.close();
        dbtmpD.close();
        // Only the first track row is used; an empty table ends the install after the marker
        // already exists.
        if (track == null) return;

        String filename = track.getAsString("filename");
        // Markers are keyed by the track's timestamp, so it is turned into text for the trackid
        // match below.
        long timestamp = track.getAsLong("timestamp");

        // copy the demo track's rows to the databases on external storage
        transferRows(dataDir+DATABASE_DIR+"DriveDeck.db",Environment.getExternalStorageDirectory()	+ StorageManager.getFolderName()+"DriveDeck.db","TD_Tracks", "filename", filename);
        transferRows(dataDir+DATABASE_DIR+"TDMarker.db",Environment.getExternalStorageDirectory()	+ StorageManager.getFolderName()+"TDMarker.db","markertable", "trackid", Long.toString(timestamp));
        // vehicle data
        transferRows(dataDir+DATABASE_DIR+"Fahrzeugdatenbank.db",Environment.getExternalStorageDirectory() + StorageManager.getFolderName()+"Fahrzeugdatenbank.db","BekannteFz", null, null);
        transferRows(dataDir+DATABASE_DIR+"Fahrzeugdatenbank.db",Environment.getExternalStorageDirectory() + StorageManager.getFolderName()+"Fahrzeugdatenbank.db","Gaenge", null, null);

        String[] vids;
        // If the assets cannot be listed, the install ends after the databases have been handled.
        try { vids = assets.list("demo"); } catch (IOException e) { return; }
        File destFolder = new File(Environment.getExternalStorageDirectory()	+ StorageManager.getFolderName()+filename);
        destFolder.mkdirs();
        for (String f : vids) {
            // Any asset whose name ends in db is skipped, which covers the three database files
            // copied above.
            if (f.endsWith("db")) continue; // database files were copied above
            File dest = new File(Environment.getExternalStorageDirectory()	+ StorageManager.getFolderName()+filename+File.separator+f);
            copyAsset("demo/"+f,dest);
        }
    }

    /**
     * Replaces dest with the asset's bytes, copied in 1024-byte chunks, and creates parent folders
     * as needed; it logs and returns false on any exception.
     */
    private boolean copyAsset(String file, File dest) {

        if (dest.exists()) dest.delete();

        InputStream in = null;
        OutputStream out = null;
        boolean ret = true;
        try {
            in = assets.open(file);
            dest.getParentFile().mkdirs();
            dest.createNewFile();
            out = new FileOutputStream(dest);
            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("test", "Exception @ copyFile "+dest.toString(), e);
            ret = false;
        } finally {

            // Closing again in finally covers the exception path; a second close after a
            // successful copy has no further effect.
            if (out != null) try {out.close();} catch (IOException e) {}
            if (in != null) try {in.close();} catch (IOException e) {}
        }
        return ret;
    }

    /**
     * Static check that can run before an installer is built; true while the marker file is
     * missing.
     */
    public static boolean needsInstall() {
        return !new File(Environment.getExternalStorageDirectory()	+ StorageManager.getFolderName()+"demo.ver").exists();
    }

    public void installIfNeeded() {
        if (!needsInstall()) return;
        installDemoData();
    }

    /* package */ void transferRows(String olddb, String newdb, String table, String searchKey, String searchVal) {

        // Reads every matching row, or every row when searchKey is null, into memory. It closes
        // the source before opening the destination, then inserts each row.
        SQLiteDatabase dbtmp = context.openOrCreateDatabase(olddb, 0, null);
        ArrayList<ContentValues> gens = null;
        Cursor gen = null;
        if (searchKey != null) gen = dbtmp.query(table, null, searchKey+" = ?", new String[]{searchVal}, null, null, null);
        else gen = dbtmp.query(table, null, null, null, null, null, null);

        if (gen.moveToFirst()) {
            gens = new ArrayList<ContentValues>(gen.getCount());
            do {
                gens.add(DatabaseUtils.cursorToValues(gen));
            } while (gen.moveToNext());
        }
        gen.close();
        dbtmp.close();

        dbtmp = context.openOrCreateDatabase(newdb, 0, null);
        if (gens != null) for (ContentValues g : gens) {
            // Dropping _id and id lets the destination assign its own keys. CONFLICT_IGNORE skips
            // a row that breaks a destination constraint instead of aborting the transfer.
            g.remove("_id");
            g.remove("id");
            dbtmp.insertWithOnConflict(table, null, g, SQLiteDatabase.CONFLICT_IGNORE);
        }
        dbtmp.close();
    }
}
