/*
 * Looks up makers, their models and engines, per-engine ratio and rpm tables, gear ratios and 11×8
 * comparison tables in the installed engine database. Every query goes through openDatabase, which
 * lazily opens one static handle on the file that the resource-configured FirmwareUpdater finds in
 * the app data directory, so that file must be installed before any call. Results come back as
 * maps, arrays or ContentValues rows built by DatabaseUtils.cursorToValues, or are pushed into a
 * CarObject builder. Each method closes its own cursors but leaves the handle open until
 * closeDatabase.
 */
package com.valdatia.commons.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.car.model.CarObject;
import app.car.model.GearRatios;
import app.car.model.GearTable;
import app.lifecycle.AppBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public final class EngineDatabase
{
	private static String DB_PATH = File.separator + "databases" + File.separator;
	private static SQLiteDatabase database = null;

	public static void closeDatabase()
	{
		// The field keeps its reference, and a later openDatabase sees isOpen false and reopens
		// the file.
		if (database != null && database.isOpen())
			database.close();
	}

	private static SQLiteDatabase openDatabase()
	{
		if ((database == null) || (database.isOpen() == false))
		{
			final FirmwareUpdater fu = FirmwareUpdater.create(AppBase.getAppContext());
			// This is the first data-directory file with the resource prefix whose name ends in
			// db. If there is none, the method throws instead of returning null.
			final File file = fu.findInstalledFile();
			if (file != null)
				database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			else
				throw new IllegalArgumentException("No fzdb file present!");
		}
		return database;
	}

	/**
	 * Liest eine Comparison-Tabelle aus der Datenbank.
	 *
	 * @param id primary key (ID) in table cmp
	 */
	public static int[][] getComparisonTable(final int id)
	{
		// The table stays all zeros when no cmp row has this ID.
		int[][] comp = new int[11][8];
		SQLiteDatabase db = EngineDatabase.openDatabase();
		Cursor c = db.query("cmp", null, "ID = ?", new String[]{String.valueOf(id)}, null, null, null);
		if (c.moveToFirst())
		{
			// Transform the row into a ContentValues object
			ContentValues value = DatabaseUtils.cursorToValues(c);
			int gi = 1;
			int v;
			// Values are read row-major: a1..a8 fill comp[0] and a9..a16 fill comp[1], so
			// comp[2][3] comes from a(2*8+3+1) = a20 and a88 lands in comp[10][7].
			for (int v2 = 0; v2 < 11; v2++)
				for (int t2 = 0; t2 < 8; t2++)
				{// Go through the elements
					// Columns are named a1 - a88
					v = value.getAsInteger("a" + Integer.toString(gi++));
					comp[v2][t2] = v;
				}
		}
		c.close();
		return comp;
	}

	/**
	 * Count amount of gas and diesel engines for OEM
	 *
	 * @param oem oem primary key
	 * @return entry count
	 */
	public static int[] getOemCounts(int oem)
	{
		int[] count = new int[2];
		// count[0] takes rows with Kraftstoff 1 and count[1] rows with Kraftstoff 2. A count(*)
		// query always yields one row, so the else branches only restate the zero default.
		Cursor c = EngineDatabase.openDatabase().rawQuery("select count(*) from OEM where OEM_ID = ? AND Kraftstoff = ?", new String[]{String.valueOf(oem), String.valueOf(1)});
		if (c.moveToFirst())
		{
			count[0] = c.getInt(0);
		} else
			count[0] = 0;
		c.close();
		c = EngineDatabase.openDatabase().rawQuery("select count(*) from OEM where OEM_ID = ? AND Kraftstoff = ?", new String[]{String.valueOf(oem), String.valueOf(2)});
		if (c.moveToFirst())
		{
			count[1] = c.getInt(0);
		} else
			count[1] = 0;
		c.close();
		return count;
	}

	/**
	 * Get all OEMs (oem, oem_id)
	 */
	public static LinkedHashMap<String, Integer> getOemNames()
	{
		String table = "OEM";
		String[] columns =
				{"OEM", "OEM_ID"};
		String sort = "OEM";
		String limit = null;
		SQLiteDatabase db = EngineDatabase.openDatabase();
		// Distinct (OEM, OEM_ID) pairs come back sorted by name, and the LinkedHashMap keeps that
		// order. If one name appears with two IDs, the later row's ID overwrites the earlier one.
		Cursor c = db.query(true, table, columns, null, null, null, null, sort, limit);

		LinkedHashMap<String, Integer> models = new LinkedHashMap<String, Integer>();
		if (!c.moveToFirst())
		{
			c.close();
			return models;
		}

		int col_oem = c.getColumnIndexOrThrow("OEM");
		int col_id = c.getColumnIndexOrThrow("OEM_ID");

		do
		{
			String oem = c.getString(col_oem);
			int id = c.getInt(col_id);
			if ((oem != null) && (id > 0))
			{
				models.put(oem, id);
			}
		} while (c.moveToNext());
		c.close();
		return models;
	}

	/**
	 * Returns the engine rows referenced by the OEM entry, sorted by Ps
	 */
	public static ArrayList<ContentValues> getEnginesForOem(int modelId)
	{
		String table = "OEM";
		String where = "ID = ?";
		String[] whereArgs = new String[]{String.valueOf(modelId)};
		String group = null;
		String having = null;
		String order = null;

		SQLiteDatabase db = EngineDatabase.openDatabase();
		// modelId is matched against OEM.ID, a single model row, not OEM_ID. The method returns
		// null when that row is missing; otherwise the list may still be empty.
		Cursor c = db.query(table, null, where, whereArgs, group, having, order);

		if (!c.moveToFirst())
		{
			c.close();
			return null;
		}
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		int i;

		// Columns 4 to 98 are read by position as Motoren IDs, with position 14 passed over. A -1
		// ends the scan, so IDs in columns 4 and 5 followed by -1 in column 6 give at most two
		// engines.
		for (i = 4; i < 99; i++)
		{// Skip column 14
			if ((i == 14))
				continue;
			int j = c.getInt(i);
			if (j == -1)
				break; // stop at the first empty entry
			table = "Motoren";
			where = "ID = ?";
			whereArgs = new String[]{String.valueOf(j)};
			Cursor c2 = EngineDatabase.openDatabase().query(table, null, where, whereArgs, group, having, order);
			// An ID with no Motoren row is left out silently.
			if (!c2.moveToFirst())
			{// No entry for Engine found
				c2.close();
			} else
			{// Engine found
				ContentValues cv = DatabaseUtils.cursorToValues(c2);
				c2.close();
				values.add(cv);
			}
		}

		c.close();

		// The sort is ascending by Ps, so the lowest-powered engine comes first.
		Collections.sort(values, new Comparator<ContentValues>()
		{
			@Override
			public int compare(ContentValues f1, ContentValues f2)
			{
				return f1.getAsInteger("Ps").compareTo(f2.getAsInteger("Ps"));
			}
		});
		return values;
	}

	public static GearTable getEngineSpec(int engineId)
	{
		// The spec is returned without tables or comparison ID when no Motoren row matches.
		GearTable engineSpec = new GearTable();
		SQLiteDatabase db = EngineDatabase.openDatabase();

		Cursor c = db.query("Motoren", null, "ID = ?", new String[]{String.valueOf(engineId)}, null, null, null);
		if (c.moveToFirst())
		{
			// Transform the row into a ContentValues object
			ContentValues value = DatabaseUtils.cursorToValues(c);
			int a, d, i;
			int[] rT = new int[15];
			int[] rP = new int[15];
			for (i = 0; i < 15; i++)
			{ // Read columns D1 - D15 and P1 - P15
				d = value.getAsInteger("D" + (i + 1));
				a = value.getAsInteger("P" + (i + 1));
				rT[i] = d;
				rP[i] = a;
			}

			// The D values become the ratio table, the P values the rpm table, and CID the
			// comparison ID.
			engineSpec.setComparisonId(value.getAsInteger("CID"));
			engineSpec.setRatioTable(rT);
			engineSpec.setRpmTable(rP);
		}
		c.close();
		return engineSpec;
	}

	/**
	 * Get all models for one individual OEM-Id (model, id)
	 */
	public static LinkedHashMap<String, Integer> getModelNames(int oemId, int fuelType)
	{
		String table = "OEM";
		String[] columns =
				{"Modell", "ID"};
		String selection = "OEM_ID = ? AND Kraftstoff = ?";
		String group = "Modell";
		// "Modell" is passed in the orderBy position, so rows are sorted by model name, not
		// grouped. When a name occurs in several rows, the map keeps its first position but ends
		// up holding the ID of the last such row.
		Cursor allModelsCursor = EngineDatabase.openDatabase().query(table, columns, selection, new String[]{String.valueOf(oemId), String.valueOf(fuelType)}, null, null, group, null);

		LinkedHashMap<String, Integer> models = new LinkedHashMap<String, Integer>();
		if (!allModelsCursor.moveToFirst())
		{
			allModelsCursor.close();
			return models;
		}

		int col_model = allModelsCursor.getColumnIndexOrThrow("Modell");
		int col_id = allModelsCursor.getColumnIndexOrThrow("ID");

		do
		{
			String model = allModelsCursor.getString(col_model);
			int id = allModelsCursor.getInt(col_id);
			if ((model != null) && (id > 0))
			{
				models.put(model, id);
			}
		} while (allModelsCursor.moveToNext());
		allModelsCursor.close();
		return models;
	}

	public static void loadEngineInfo(int engineId, int gearbox, CarObject.CarObjectBuilder builder)
	{
		SQLiteDatabase db = EngineDatabase.openDatabase();
		Cursor c = db.query("Motoren", null, "ID = ?", new String[]{String.valueOf(engineId)}, null, null, null);
		// The builder is left untouched when no Motoren row has this ID.
		if (c.moveToFirst())
		{
			builder.setPs(c.getInt(c.getColumnIndex("Ps")));
			builder.setMaxTorque(c.getInt(c.getColumnIndex("Nm")));
			builder.setMaxRpm(c.getInt(c.getColumnIndex("PsRpm")));
			builder.setDisplacement(c.getInt(c.getColumnIndex("Hubraum")));
			builder.setCylinders(c.getString(c.getColumnIndex("Zylinder")));
			builder.setInjection(c.getString(c.getColumnIndex("Gemisch")));
			builder.setAspiration(c.getString(c.getColumnIndex("Aufladung")));
			builder.setOemId(c.getInt(c.getColumnIndex("OEM_ID")));

			GearRatios gearRatios;
			int i;
			// getriebe 1 (automatic, as Erkennung saves it): the A columns; GearRatios reads 8
			// automatic or 9 manual gears
			if (gearbox == 1)
			{
				float[] gear = new float[8];
				for (i = 0; i < 8; i++)
				{
					gear[i] = c.getFloat(c.getColumnIndex("A" + Integer.toString(i + 1)));
				}
				gearRatios = new GearRatios(gear, true, false);
			} else
			{
				float[] gear = new float[9];
				for (i = 0; i < 9; i++)
					gear[i] = c.getFloat(c.getColumnIndex("M" + Integer.toString(i + 1)));
				gearRatios = new GearRatios(gear, false, false);
			}
			builder.setGears(gearRatios);
		}
		c.close();
	}
}
