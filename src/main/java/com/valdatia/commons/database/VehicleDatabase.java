/*
 * Static store for per-vehicle data in one SQLite file on external storage, keyed by the VIN
 * string. openDatabase lazily opens or reopens the shared connection and brings the schema up to
 * date, and the other methods call it before each query. Table BekannteFz holds a vehicle's
 * identifiers, name, fuel and engine data, and Gaenge holds nine gear values per VIN. Saves update
 * the VIN's row and insert only when no row matched. loadVehicle combines both tables and the
 * engine lookup into a CarObject.
 */
package com.valdatia.commons.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import app.lifecycle.StorageManager;
import app.car.model.CarObject;
import app.car.model.GearRatios;
import app.prefs.Prefs;

import java.io.File;

public class VehicleDatabase {
    /**
     * Column names in Gaenge for gears one to nine. The array index is the gear position in the
     * arrays used by saveGearTimes and loadGearTimes.
     */
    public static final String[] gearNames = new String[]{"eins",
            "zwei", "drei", "vier", "fuenf", "sechs", "sieben", "acht",
            "neun"};

    /**
     * One connection shared by all static methods and kept open between calls.
     */
    private static SQLiteDatabase database = null;
    private static final String createGearsTableSql = "CREATE TABLE IF NOT EXISTS Gaenge (_id INTEGER PRIMARY KEY AUTOINCREMENT, VIN SMALLINT, "
            + gearNames[0] + " REAL, "
            + gearNames[1] + " REAL, "
            + gearNames[2] + " REAL, "
            + gearNames[3] + " REAL, "
            + gearNames[4] + " REAL, "
            + gearNames[5] + " REAL, "
            + gearNames[6] + " REAL, "
            + gearNames[7] + " REAL, "
            + gearNames[8] + " REAL)";

    /**
     * Probes for the column by selecting it: SQLite rejects an unknown column with an
     * SQLException, which triggers the ALTER TABLE. columnType is appended directly, so it must
     * carry its own leading space. A failed ALTER is ignored.
     */
    private static void addColumnIfMissing(SQLiteDatabase db, String columnName, String columnType) {
        try {
            db.query("BekannteFz", new String[]{columnName}, null, null, null, null, null);
        } catch (SQLException e) {
            try {
                db.execSQL("ALTER TABLE BekannteFz ADD COLUMN " + columnName + columnType);
            } catch (SQLException e2) {
            }
        }
    }

    /**
     * Absent or null values come back as -1, the same marker saveGearTimes writes for unused
     * gears.
     */
    private static float getFloatOrDefault(ContentValues values, String key) {
        Float f = values.getAsFloat(key);
        return f != null ? f : -1;
    }

    private static SQLiteDatabase openDatabase() {
        // Also reopens a connection that was closed. Every open or reopen runs the CREATE
        // statements and column checks, which lets an older file gain the newer BekannteFz
        // columns.
        if (database == null || !database.isOpen()) {
            File file = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName(),
                    "Fahrzeugdatenbank.db");
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS BekannteFz (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "VIN INTEGER, OEM_ID_E INTEGER, MotorID INTEGER, getriebe INTEGER, fahrzeugname TEXT, "
                            + "benzin INTEGER, benzinkorrektur REAL, hubraum REAL, pids1 INTEGER, pids2 INTEGER, pids3 INTEGER)");
            addColumnIfMissing(database, "benzinkorrektur", " REAL");
            addColumnIfMissing(database, "hubraum", " REAL");
            addColumnIfMissing(database, "pids1", " INTEGER");
            addColumnIfMissing(database, "pids2", " INTEGER");
            addColumnIfMissing(database, "pids3", " INTEGER");
            database.execSQL(createGearsTableSql);
        }

        return database;
    }

    /**
     * Returns null when the VIN has no Gaenge row. Otherwise it returns the first row's nine
     * values as stored, with -1 for missing or unused gears.
     */
    public static float[] loadGearTimes(String vin) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query("Gaenge", null, "VIN = ?", new String[]{vin}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        ContentValues values = DatabaseUtils.cursorToValues(cursor);
        cursor.close();

        float[] times = new float[9];

        for (int i = 0; i < 9; i++) {
            times[i] = getFloatOrDefault(values, gearNames[i]);
        }

        return times;
    }

    /**
     * Opens only when no connection was ever made. A closed one is left for openDatabase to reopen
     * on the next query.
     */
    public static void ensureOpen() {
        if (database == null) {
            database = openDatabase();
        }
    }

    public static boolean hasVehicle(String vin) {
        if (vin == null) {
            return false;
        }

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(
                "BekannteFz",
                new String[]{"VIN"},
                "VIN = ?",
                new String[]{vin},
                null,
                null,
                null
        );
        // count is the number of rows with this VIN, so duplicate rows still give true.
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public static CarObject loadVehicle(String vin, Context context) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query("BekannteFz", null, "VIN = ?", new String[]{vin}, null, null, null);
        cursor.moveToFirst();

        CarObject.CarObjectBuilder builder = new CarObject.CarObjectBuilder();

        // An unknown VIN yields the builder's test car rather than null.
        if (cursor.getCount() == 0) {
            cursor.close();
            return builder.buildTest();
        }

        ContentValues values = DatabaseUtils.cursorToValues(cursor);
        cursor.close();

        builder.setName(vin);

        if (values.getAsString("fahrzeugname") != null) {
            builder.setDisplayName(values.getAsString("fahrzeugname"));
        }

        // hubraum is declared REAL in the table but read here as an integer.
        if (values.getAsInteger("hubraum") != null) {
            builder.setDisplacement(values.getAsInteger("hubraum"));
        }

        if (values.getAsInteger("benzin") != null) {
            builder.setFuelType(values.getAsInteger("benzin"));
        }

        // A missing MotorID, OEM_ID_E or getriebe reads as 0. A motorId of 0 skips the engine
        // lookup and keeps the builder's default connection mode.
        int motorId = values.getAsInteger("MotorID") != null ? values.getAsInteger("MotorID") : 0;
        builder.setMotorId(motorId);

        int oemId = values.getAsInteger("OEM_ID_E") != null ? values.getAsInteger("OEM_ID_E") : 0;
        builder.setOemId(oemId);

        int getriebe = values.getAsInteger("getriebe") != null ? values.getAsInteger("getriebe") : 0;

        if (motorId > 0) {
            EngineDatabase.loadEngineInfo(motorId, getriebe, builder);
            builder.setConnectionMode(CarObject.AdapterType.PRO);
        }

        // Checked after the motor branch, so the elm preference overrides PRO.
        if (Prefs.GeneralPrefs.elm.get()) {
            builder.setConnectionMode(CarObject.AdapterType.ELM);
        }

        float[] gears = loadGearTimes(vin);

        if (gears != null) {
            GearRatios ratios;

            // getriebe 1 (automatic, as Erkennung saves it) passes true as the first flag. Any
            // other value, including a missing one read as 0, passes false.
            if (getriebe == 1) {
                ratios = new GearRatios(gears, true, true);
            } else {
                ratios = new GearRatios(gears, false, true);
            }

            builder.setGears(ratios);
        }

        CarObject car = builder.build();

        // Applied to the built car rather than the builder, and only when a correction was saved.
        if (values.getAsFloat("benzinkorrektur") != null) {
            car.setScaleFactor(values.getAsFloat("benzinkorrektur"));
        }

        return car;
    }

    /**
     * Updates an existing row only, so for a VIN with no BekannteFz row nothing is stored.
     */
    public static void setFuelCorrection(String vin, float value) {
        ContentValues values = new ContentValues();
        values.put("VIN", vin);
        values.put("benzinkorrektur", value);
        SQLiteDatabase db = openDatabase();
        db.update("BekannteFz", values, "VIN = ?", new String[]{vin});
    }

    public static void saveGearTimes(String vin, float[] gears) {
        ContentValues values = new ContentValues();
        values.put("VIN", vin);

        for (int i = 0; i < 9; i++) {
            String gearName;
            float gearValue;

            if (i < gears.length) {
                gearName = gearNames[i];
                // Stored as 1000 divided by the input: for example, 250 becomes 4.0. Positions
                // past gears.length get -1, and entries beyond the ninth are ignored.
                gearValue = 1000.0F / gears[i];
            } else {
                gearName = gearNames[i];
                gearValue = -1.0F;
            }

            values.put(gearName, gearValue);
        }

        SQLiteDatabase db = openDatabase();

        // Update first and insert only when no row matched. The exception is thrown only when both
        // the update and the insert fail.
        if (db.update("Gaenge", values, "VIN = ?", new String[]{vin}) < 1
                && db.insert("Gaenge", null, values) == -1L) {

            throw new SQLException("Error insert/updating Gaenge");
        }
    }

    public static void saveVehicle(
            String vin,
            int oem,
            int motor,
            int getriebe,
            String name,
            int benzin,
            int hubraum
    ) {
        ContentValues values = new ContentValues();

        // An empty VIN is stored under the fixed key fz1. A null VIN is not replaced.
        if ("".equals(vin)) {
            vin = "fz1";
        }

        values.put("VIN", vin);

        // Omitted columns keep their stored values on update and stay null on insert, which
        // loadVehicle reads as 0.
        if (oem >= 0) {
            values.put("OEM_ID_E", oem);
        }

        // A negative motor or getriebe is left out too (the vehicle screen keeps the stored ones).
        if (motor >= 0) values.put("MotorID", motor);
        if (getriebe >= 0) values.put("getriebe", getriebe);
        values.put("fahrzeugname", name);
        values.put("benzin", benzin);
        values.put("hubraum", hubraum);

        SQLiteDatabase db = openDatabase();

        if (db.update("BekannteFz", values, "VIN = ?", new String[]{vin}) < 1
                && db.insert("BekannteFz", null, values) == -1L) {

            throw new SQLException("Error insert/updating BekanntesFz");
        }
    }
}
