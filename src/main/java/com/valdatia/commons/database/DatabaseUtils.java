/*
 * Static SQLite helpers: cursorToValues copies the current cursor row into a ContentValues map,
 * and openDriveDeckDatabase lazily opens one shared database handle that subclasses reuse.
 */
package com.valdatia.commons.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import app.lifecycle.StorageManager;

import java.io.File;

public abstract class DatabaseUtils
{
	private static SQLiteDatabase database;

	/**
	 * The cursor must already sit on a row. Each column is stored under its name, with the Java
	 * type chosen from its SQLite storage type, and NULL columns fall through to putNull.
	 */
	public static final ContentValues cursorToValues(Cursor cursor)
	{
		ContentValues values = new ContentValues();

		String[] columnNames = cursor.getColumnNames();
		int length = columnNames.length;
		for (int i = 0; i < length; i++)
		{
			switch (cursor.getType(i))
			{
				case Cursor.FIELD_TYPE_FLOAT:
					values.put(columnNames[i], cursor.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					values.put(columnNames[i], cursor.getLong(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					values.put(columnNames[i], cursor.getString(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					values.put(columnNames[i], cursor.getBlob(i));
					break;
				default:
					values.putNull(columnNames[i]);
			}
		}
		return values;
	}

	protected static SQLiteDatabase openDriveDeckDatabase()
	{
		// A closed handle is replaced, so callers may close it and call again.
		if ((database == null) || (database.isOpen() == false))
		{
			File file = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName(), "DriveDeck.db");
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		}

		return database;
	}
}
