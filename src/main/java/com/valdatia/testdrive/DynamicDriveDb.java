/*
 * Stores drive measurements in two SQLite tables on the database returned by
 * openDriveDeckDatabase: one summary row per run in DynamicDrive_Messung and many sample rows per
 * run in DynamicDrive_Verlauf. Samples are tied to their run through messung_id, which holds the
 * run's datum value rather than its _id, so reads and deletes of samples key on datum. Every
 * public method first calls ensureTables, which creates both tables once per process. Readers
 * return rows as ContentValues keyed by column name, or as RunInfo objects for loadMeasurements.
 * The insert methods take ContentValues whose keys must match the column names declared in
 * ensureTables.
 */
package com.valdatia.testdrive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatia.commons.database.DatabaseUtils;

import java.util.ArrayList;

public class DynamicDriveDb extends DatabaseUtils {

	
	/**
	 * Set after both CREATE statements have run, so later calls in the same process skip the SQL;
	 * being static, it resets only when the class is loaded again.
	 */
	private static boolean tablesCreated=false;

	private static SQLiteDatabase openDatabase(){
		return openDriveDeckDatabase();
	}

	/**
	 * loesche eine messung und ihren verlauf
	 * @param datum
	 * @param id
	 */
	public static void deleteMeasurement(long datum,int id){
		// Needs both keys because the summary row is found by _id while its samples are found by
		// datum; a datum that differs from the row's own leaves that run's samples in place.
		ensureTables();
		openDatabase().delete("DynamicDrive_Messung", "_id = ?", new String[]{id+""});
		openDatabase().delete("DynamicDrive_Verlauf", "messung_id = ?", new String[]{datum+""});
	}

	/**
	 * Alle Messungen holen
	 */
	public static ArrayList<ContentValues> getAllMeasurements(){
		ensureTables();
		Cursor cursor = openDatabase().query(
				"DynamicDrive_Messung", null, null, null, null, null, "datum DESC");
		// Stays null when the table is empty, so callers get null rather than an empty list.
		ArrayList<ContentValues> list=null;
		if(cursor.moveToFirst()){
			list=new ArrayList<>(cursor.getCount());
			do{
				ContentValues values=cursorToValues(cursor);
				list.add(values);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Laedt die Kerndaten aller Messungen in die Liste.
	 * @param list
	 */
	public static void loadMeasurements(ArrayList<RunInfo> list){
		ensureTables();
		// The caller's list is cleared first, so afterwards it holds exactly the stored runs,
		// newest datum first.
		list.clear();
		Cursor cursor = openDatabase().query(
				"DynamicDrive_Messung", null, null, null, null, null, "datum DESC");
		if(cursor.moveToFirst()){
			do{
				RunInfo result=new RunInfo();
				// Columns are read by position in the order declared in ensureTables, for example
				// 13 is resultTime, 18 locality, 22 VIN and 23 carName, so adding or reordering
				// columns there shifts every index used here.
				result.setDistanceM(cursor.getInt(0));
				result.setSpeedKmh(cursor.getInt(2));
				result.setTimeMs(cursor.getLong(1));
				result.setIndex(cursor.getInt(13));
				result.setRpm(cursor.getInt(14));
				result.setGear(cursor.getInt(15));
				// A NULL text column leaves the RunInfo's default in place instead of passing null
				// to the setter.
				if(cursor.getString(18)!=null){
					result.setNote(cursor.getString(18));
				}
				if(cursor.getString(22)!=null){
					result.setLabel(cursor.getString(22));
				}
				if(cursor.getString(23)!=null){
					result.setUnit(cursor.getString(23));
				}
				list.add(result);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}


	/**
	 * Erstellt die benoetigten Tabellen, falls noch nicht geschehen.
	 */
	private static void ensureTables(){
		// Both statements use IF NOT EXISTS, so running them again after a restart keeps existing
		// data; the flag only spares the repeated SQL within one process.
		if(!tablesCreated){
			openDatabase().execSQL(
					"CREATE TABLE IF NOT EXISTS DynamicDrive_Messung ("+
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"datum LONG, "+
					"modus INTEGER, "+
					"ampelStartTS LONG, "+

					"maxRPM FLOAT, "+
					"avgRPM FLOAT, "+

					"maxAcc FLOAT, "+
					"avgAcc FLOAT, "+

					"maxP FLOAT, "+
					"avgP FLOAT, "+

					"maxTorque FLOAT, "+
					"avgTorque FLOAT, "+

					"strecke SMALLINT, "+
					"resultTime LONG, "+

					"borderLeft TINYINT, "+
					"borderRight TINYINT, "+


					"height FLOAT, "+
					"distanz FLOAT, " + 		// Messstrecke
					"locality TEXT, " + 		// Ort der Messung
					"temperatur SMALLINT, " +
					"Wind TEXT, " +
					"WCondition TEXT, " + 			// Wetter
					"VIN TEXT, " +
					"carName TEXT, " +
					"driverName SMALLINT)"
			);

			openDatabase().execSQL(
					"CREATE TABLE IF NOT EXISTS DynamicDrive_Verlauf ("+
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"messung_id INTEGER, "+ 		// datum der zugehoerigen Messung
					"btModus TINYINT, "+
					"abfrageAnzahl TINYINT, "+

					"timestamp LONG, "+
					"delay INTEGER, "+
					"status TINYINT, " +

					"lambda FLOAT, " +
					"throttle FLOAT, " +
					"kmh FLOAT, " +
					"rpm FLOAT, " +
					"maf FLOAT, "+

					"g_quer FLOAT, "+
					"g_laengst FLOAT)");
			tablesCreated=true;
		}
	}


	/**
	 * get the latest 5 measurements for the border configuration
	 * and mode, oldest first.
	 *
	 * @param bLeft
	 * @param bRight
	 * @param modus
	 */
	public static ArrayList<ContentValues> getRecentMeasurements(int bLeft,int bRight, int modus){
		ensureTables();

		String m=""+modus;
		ContentValues values=new ContentValues();
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		// Ordering by datum DESC with a limit of 5 keeps the five newest runs for these borders
		// and mode, and walking the cursor backwards from its last row yields them oldest first:
		// for datums 10 to 60 the query returns 60, 50, 40, 30, 20 and the list becomes 20, 30,
		// 40, 50, 60.
		Cursor cursor = openDatabase().query(
				"DynamicDrive_Messung",null,"borderLeft = ? AND borderRight = ? AND modus = ?", 
				new String[]{bLeft+"",bRight+"",m}, null, null, 
				"datum DESC", "5");  // limit to 5 rows

		// With no match the list comes back empty, not null; every column is stored in its string
		// form, so callers convert types through the ContentValues getters.
		if(cursor.moveToLast()){
			for(int i=0;i<cursor.getCount();i++){
				values.clear();
				for(int j=0;j<cursor.getColumnCount();j++){
					values.put(cursor.getColumnName(j),
							cursor.getString(cursor.getColumnIndex(cursor.getColumnName(j))));
				}
				// The single scratch object is refilled for each row, so it is copied here to keep
				// each list entry independent.
				list.add(new ContentValues(values));
				cursor.moveToPrevious();
			}
		}
		cursor.close();

		return list;
	}
	
	/**
	 * get the measurement with the shortest result time
	 * for the border configuration, mode and VIN.
	 *
	 * @param bLeft
	 * @param bRight
	 * @param modus
	 * @param vin
	 */
	public static ContentValues getBestMeasurement(int bLeft,int bRight, int modus,String vin){
		ensureTables();
		
		ContentValues values = null;
		String m=""+modus;
		// Sorting by resultTime descending and taking the last row picks the smallest time: 5.2,
		// 4.8 and 6.1 sort to 6.1, 5.2, 4.8 and 4.8 is returned. Only runs whose VIN equals vin
		// exactly count, and null is returned when none match.
		Cursor cursor = openDatabase().query(
				"DynamicDrive_Messung",null,"borderLeft = ? AND borderRight = ? AND modus = ? AND VIN = ?", 
				new String[]{bLeft+"",bRight+"",m,vin}, null, null, 
				"resultTime DESC");

		if(cursor.moveToLast()){
			values=new ContentValues();
			for(int j=0;j<cursor.getColumnCount();j++){
				values.put(cursor.getColumnName(j), 
						cursor.getString(cursor.getColumnIndex(cursor.getColumnName(j))));
			}
		}
		
		cursor.close();
		return values;
	}

	/**
	 * holt alle samples einer messung
	 *
	 * @param messungId
	 */
	public static ArrayList<ContentValues> getSamples(Long messungId){
		ensureTables();

		ContentValues values=new ContentValues();
		// Stays null when the run has no samples, unlike getRecentMeasurements, which returns an
		// empty list.
		ArrayList<ContentValues> list=null;
		// messungId is the run's datum, the same value toSampleValues writes into messung_id; a
		// null argument throws here.
		String datum=messungId.toString();
		Cursor cursor = openDatabase().query(
				"DynamicDrive_Verlauf",null,"messung_id = ?", new String[]{datum}, null, null, null);

		if(cursor.moveToFirst()){
			list = new ArrayList<ContentValues>();
			for(int i=0;i<cursor.getCount();i++){
				values.clear();
				for(int j=0;j<cursor.getColumnCount();j++){
					values.put(cursor.getColumnName(j), 
							cursor.getString(cursor.getColumnIndex(cursor.getColumnName(j))));
				}
				list.add(new ContentValues(values));
				cursor.moveToNext();
			}
		}
		cursor.close();

		return list;
	}
	
	/**
	 * holt die messung mit dem angegebenen datum
	 *
	 * @param datum
	 */
	public static ContentValues getMeasurementByDatum(Long datum){
		ensureTables();
		String m = datum.toString();
		Cursor cursor = openDatabase().query("DynamicDrive_Messung",
				null, "datum = ?", new String[]{m}, null,null,null);

		// An empty ContentValues, not null, comes back when no run has this datum; if several
		// share it, the last row in cursor order wins.
		ContentValues values=new ContentValues();
		if(cursor.moveToLast()){
			for(int j=0;j<cursor.getColumnCount();j++){
				values.put(cursor.getColumnName(j), 
						cursor.getString(cursor.getColumnIndex(cursor.getColumnName(j))));
			}
		}
		cursor.close();
		return values;
	}

	/**
	 * persistiere die messwerte
	 */
	public static void insertSamples(ArrayList<ContentValues> values){
		ensureTables();
		
		SQLiteDatabase db = openDatabase();
		try{
			// All sample rows go in one transaction; any exception is swallowed, and because
			// setTransactionSuccessful is then skipped, endTransaction rolls back every row
			// inserted so far.
			db.beginTransaction();
			for(int i=0;i<values.size();i++){
				db.insert("DynamicDrive_Verlauf", null, values.get(i));
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
		}finally{
			db.endTransaction();
		}

	}
	
	public static void insertMeasurement(ContentValues values){
		ensureTables();
		// Expects keys matching DynamicDrive_Messung columns, such as those from
		// MeasurementResult.toContentValues; _id is left to AUTOINCREMENT.
		openDatabase().insert("DynamicDrive_Messung", null, values);
	}
	
}
