/*
 * Stores and reads per-track markers in an SQLite file kept in the app's folder on external
 * storage. Both public methods first call ensureTable, which creates the table and index once per
 * process. They then call openDatabase, which reuses one static connection and reopens it if it
 * was closed. insertMarkers writes a list of markers in a single transaction, and loadMarkers
 * reads them back for one track id, rebuilding each marker from its stored columns.
 */
package com.valdatia.trackdrive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import app.lifecycle.StorageManager;
import com.valdatia.trackdrive.map.peaks.PeakMarker;

import java.io.File;
import java.util.ArrayList;

public class MarkerDatabase
{
	/**
	 * Shared static connection; only openDatabase assigns it.
	 */
	private static SQLiteDatabase database;

	/**
	 * One builder shared by both SQL-building methods and cleared with setLength(0) before each
	 * use, so calls must not overlap across threads.
	 */
	private static final StringBuilder sqlBuilder=new StringBuilder();
	/**
	 * Set once the create statements have run, so ensureTable does its DDL only once per process,
	 * even if the connection is later reopened.
	 */
	private static boolean tablesCreated;

	public static void insertMarkers(
			Context context,
			ArrayList<PeakMarker> markers)
	{
		ensureTable();

		final SQLiteDatabase db=openDatabase();

		// All inserts share one transaction: if any statement throws, setTransactionSuccessful is
		// skipped and endTransaction rolls every insert back.
		db.beginTransaction();

		final int size=markers.size();

		try
		{
			for (int i=0;i<size;i++)
			{
				final StringBuilder sql=sqlBuilder;
				sql.setLength(0);
				final PeakMarker marker=markers.get(i);

				// Markers without a position are skipped and not stored.
				if (marker.hasLatLng())
				{
					db.execSQL(sql
							.append("INSERT INTO ")
							.append("markertable")
							.append(" (lat , lon , type , position , wert , datum, trackid) ")
							.append(marker.toSqlValues())
							.toString());
				}
			}
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e)
		{
		}
		finally
		{
			db.endTransaction();
		}

	}

	private static SQLiteDatabase openDatabase()
	{
		// make sure we have a connection
		if (database==null||!database.isOpen())
		{
			// The file sits in the folder StorageManager names under the external storage root;
			// openOrCreateDatabase creates it if it does not exist.
			database=SQLiteDatabase.openOrCreateDatabase(
					new File(Environment.getExternalStorageDirectory()+
							StorageManager.getFolderName(),"TDMarker.db"),
					null);
		}

		return database;
	}

	/**
	 * Returns a ArrayList of markers for a given trackid
	 * 
	 * @param trackId the trackID for the track
	 * @return the markers of the track, or an empty list
	 */
	public static ArrayList<PeakMarker> loadMarkers(
			long trackId)
	{
		ensureTable();

		final SQLiteDatabase db=openDatabase();

		db.beginTransaction();

		final String trackidStr=Long.toString(trackId);

		Cursor cursor=null;

		// Create sql query
		final StringBuilder sql=sqlBuilder;
		sql.setLength(0);
		sql
				.append("SELECT * FROM ")
				.append("markertable")
				.append(" WHERE trackid = ")
				.append(trackidStr)
				.append(" ;");

		try
		{
			cursor=database.rawQuery(sql.toString(),null);
			if (cursor!=null&&cursor.getCount()>0)
			{

				final int latIndex=cursor.getColumnIndex("lat");
				final int lonIndex=cursor.getColumnIndex("lon");
				final int typeIndex=cursor.getColumnIndex("type");
				final int positionIndex=cursor.getColumnIndex("position");
				final int wertIndex=cursor.getColumnIndex("wert");
				final int datumIndex=cursor.getColumnIndex("datum");
				final int trackidIndex=cursor.getColumnIndex("trackid");

				ArrayList<PeakMarker> list=new ArrayList<PeakMarker>(cursor.getCount());
				cursor.moveToFirst();
				do
				{
					// Coordinates are stored as integers and scaled down by 1e6 here, so a stored
					// 48137000 comes back as 48.137; the argument order follows the PeakMarker
					// constructor, not the column order.
					final PeakMarker marker=new PeakMarker(
							cursor.getInt(positionIndex),
							cursor.getInt(latIndex)/1e6,
							cursor.getInt(lonIndex)/1e6,
							cursor.getInt(typeIndex),
							cursor.getFloat(wertIndex),
							cursor.getLong(datumIndex),
							cursor.getLong(trackidIndex));
					list.add(marker);
				}
				while (cursor.moveToNext());

				return list;
			}
		}
		catch (SQLiteException e)
		{
		}
		finally
		{
			db.setTransactionSuccessful();
			if (cursor!=null)
			{
				cursor.close();
			}

			db.endTransaction();
		}
		// Reached when the query finds no rows or throws an SQLiteException, so callers get an
		// empty list rather than null in those cases.
		return new ArrayList<PeakMarker>(0);
	}

	static public void ensureTable()
	{
		if (!tablesCreated)
		{
			openDatabase().execSQL("CREATE TABLE IF NOT EXISTS markertable (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat INTEGER, lon INTEGER, type INTEGER, position INTEGER, wert REAL, datum INTEGER, trackid LONG)  ;");

			openDatabase().execSQL(
					"CREATE INDEX IF NOT EXISTS markertable_index ON markertable(lat, lon);");

			tablesCreated=true;
		}
	}

}
