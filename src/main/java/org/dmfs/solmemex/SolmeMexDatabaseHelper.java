/*
 * Creates and migrates the SQLite table that stores one row of cache metadata per calendar feed,
 * currently at schema version 3.
 */
package org.dmfs.solmemex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SolmeMexDatabaseHelper extends SQLiteOpenHelper
{

	SolmeMexDatabaseHelper(Context context)
	{
		super(context, "SolmeMexDatabase.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE webcals ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + "account_name TEXT," + "account_type TEXT," + "uri TEXT,"
			+ "data_file TEXT," + "display_name TEXT," + "data_file_etag TEXT," + "last_download INTEGER," + "last_head INTEGER," + "expiry_time INTEGER,"
			+ "refresh_rate INTEGER," + "managed INTEGER," + "isDiff INTEGER);");
		// The unique index on uri makes the database reject a second row for the same feed URI.
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON webcals ( uri )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A fresh database already has both columns, so each step adds only the columns newer than
		// oldVersion; a version 1 database runs both.
		if (oldVersion < 2)
		{
			db.execSQL("alter table webcals add column managed INTEGER;");
		}
		if(oldVersion < 3)
		{
			db.execSQL("alter table webcals add column isDiff INTEGER;");
		}
	}

}
