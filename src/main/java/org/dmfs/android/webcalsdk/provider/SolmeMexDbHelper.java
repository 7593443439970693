package org.dmfs.android.webcalsdk.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite DB helper for SolmeMex Feeds.<br/>
 * <br/>
 * This is an internal class.
 * 
 * 
 */
public class SolmeMexDbHelper extends SQLiteOpenHelper
{

	public SolmeMexDbHelper(Context context)
	{
		super(context, "org.dmfs.solmemex-sdk.db", null, 1);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE subscribed_calendars ( _id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, last_sync INTEGER, interval INTEGER, calendar_color INTEGER, calendar_name TEXT, auth_token TEXT, auth_token_type TEXT, calendar_enabled INTEGER,sync_enabled INTEGER);");

		// The provider's insert relies on this unique index to detect a feed that is already
		// subscribed. SQLite still lets several rows with a NULL url coexist.
		db.execSQL("CREATE UNIQUE INDEX SOLMEMEX_FEEDS_INDEX ON subscribed_calendars ( url )");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// single schema version, nothing to upgrade
	}

}
