/*
 * Keeps one row per recorded track, holding its summary figures, in the TD_Tracks table of the
 * database opened by openDriveDeckDatabase. Each public method calls ensureTable first, which
 * creates the table on first use, so callers need no set-up step. Rows go in and come out as
 * ContentValues keyed by column name.
 */
package com.valdatia.trackdrive;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatia.commons.database.DatabaseUtils;

import java.util.ArrayList;

public final class TrackTable extends DatabaseUtils {


    /**
     * Becomes true only after the CREATE statement returns; if execSQL throws, it stays false and
     * the next call tries again.
     */
    private static boolean tableCreated;

     /**
      * Keys of contentValues must name columns of TD_Tracks; when _id is left out, SQLite assigns
      * the next key.
      */
     public static void insertTrack(ContentValues contentValues) {
         ensureTable();
         openDriveDeckDatabase().insert("TD_Tracks", null, contentValues);
     }

    /**
     * Matches the string against the integer _id column, so "12" removes row 12; a value that
     * matches no row deletes nothing.
     */
    public static void deleteTrack(String trackName) {
        ensureTable();
        openDriveDeckDatabase().delete("TD_Tracks", "_id=?", new String[]{trackName});
    }

    public static ArrayList<ContentValues> loadTracks() {
        ensureTable();

        ArrayList<ContentValues> trackList = new ArrayList<ContentValues>();
        // Selects all columns and orders newest first by timestamp; rows with equal timestamps
        // come back in no set order.
        Cursor myCursor = openDriveDeckDatabase().query("TD_Tracks", null, null, null, null, null, "timestamp DESC");
        // moveToFirst is false for an empty table, so an empty list is returned without entering
        // the loop.
        if (myCursor.moveToFirst()) {
            do {
                trackList.add(cursorToValues(myCursor));
            } while (myCursor.moveToNext());
        }
        myCursor.close();
        return trackList;
    }

    public static void ensureTable() {
        if (!tableCreated) { // Tabelle nur einmal anlegen
            // IF NOT EXISTS keeps this harmless when the table is already on disk, e.g. after a
            // process restart, when the static flag starts false again.
            openDriveDeckDatabase().execSQL("CREATE TABLE IF NOT EXISTS TD_Tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INT, filename TEXT, filelength INT, trackfin TEXT, strecke INT, zeit INT, speedMax FLOAT, speedAvg FLOAT, rpmMax INT, rpmAvg INT, leistungMax INT, leistungAvg INT, drehmoMax INT, drehmoAvg INT, gquerMax FLOAT, gquerAvg FLOAT, gAccMax FLOAT, gAccAvg FLOAT, gBremsMax FLOAT, gBremsAvg FLOAT, vollgas FLOAT, gangwechsel INT, kurvenL INT, kurvenR INT, gerade INT, hoheMin INT, hoheMax INT, hoheSumme INT, temperatur FLOAT, wetter TEXT, benzinMax DOUBLE, benzinAvg DOUBLE, benzinAbs DOUBLE, co2Max DOUBLE, co2Avg DOUBLE, co2Abs DOUBLE, benzinKosten DOUBLE, energieVerbrauch FLOAT, wirkungsgrad FLOAT, motorenergie DOUBLE, startpunkt TEXT, videoName TEXT, videoStart DOUBLE )");
            tableCreated = true;
        }
    }



}
