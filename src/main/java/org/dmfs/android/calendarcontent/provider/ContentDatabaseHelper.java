/*
 * Creates and migrates the SQLite schema for content items, their sections and subitems, icons and
 * subscribed calendars. onCreate builds the full current schema in one pass, while onUpgrade
 * brings an older database forward through a chain of steps keyed on the stored version. Each step
 * is guarded by a less-than test rather than an exact match, so a database several versions behind
 * runs every later step in ascending order. The two join views are rebuilt last, after the columns
 * they select from have been added.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * {@link SQLiteOpenHelper} to create the content database.
 * 
 */
public class ContentDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            A Context.
	 */
	public ContentDatabaseHelper(Context context)
	{
		// The database name and schema version 21. SQLiteOpenHelper calls onUpgrade with the
		// stored version whenever it is lower than this number.
		super(context, "org.dmfs.calendarcontent.db", null, 21);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// icon_id defaults to -1, the same value upsertIcon returns when it is given an empty URL.
		db.execSQL("CREATE TABLE content_items(_id INTEGER PRIMARY KEY, api_id INTEGER, title TEXT NOT NULL, locale TEXT NOT NULL, atime INTEGER, "
			+ "last_download_time INTEGER, last_fail_time INTEGER, description TEXT, etag TEXT, url TEXT, type TEXT NOT NULL, icon_id INTEGER DEFAULT -1, "
			+ "subtitle TEXT, season TEXT, sport TEXT, country TEXT, starred INTEGER DEFAULT 0, category TEXT , FOREIGN KEY(icon_id) REFERENCES icons(_id))");

		// The UNIQUE constraint allows at most one section per position under each parent item.
		db.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INTEGER NOT NULL, parent_item INTEGER NOT NULL, "
			+ "section_description TEXT, FOREIGN KEY (parent_item) REFERENCES content_items(_id), UNIQUE (parent_item, position))");

		// Each row places a content item at a position inside a section. Uniqueness of
		// (section_id, position) comes from SUBITEMS_INDEX, created below.
		db.execSQL("CREATE TABLE subitem(_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, wcitem_id INTEGER NOT NULL, position INTEGER NOT NULL, "
			+ "FOREIGN KEY(section_id) REFERENCES sections(_id), FOREIGN KEY(wcitem_id) REFERENCES content_items(_id))");

		db.execSQL("CREATE TABLE subscribed_calendars ( _id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_item_id INTEGER, last_sync INTEGER, interval INTEGER, "
			+ "calendar_color INTEGER, calendar_name TEXT, alarm TEXT,calendar_enabled INTEGER,sync_enabled INTEGER);");

		db.execSQL("CREATE TABLE subscribed_calendar_options ( _id INTEGER PRIMARY KEY AUTOINCREMENT,calendar_id INTEGER,option_id INTEGER,option_value TEXT);");

		db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");

		// The left join keeps subscriptions whose content item row is missing. Because both tables
		// have an _id column, select * yields duplicate column names.
		db.execSQL("create view subscribed_calendars_view as select *  from subscribed_calendars left join content_items on ( "
			+ "content_items._id = subscribed_calendars.calendar_item_id)");

		db.execSQL("create view subitem_view as select *  from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");

		// At most one subscription may exist per content item.
		db.execSQL("CREATE UNIQUE INDEX SUBSCRIBED_CALENDARS_INDEX ON subscribed_calendars ( calendar_item_id )");

		db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");

		db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Example: with oldVersion 15, the steps for below 16, 17, 18 and 21 run in that order,
		// and the earlier steps are skipped.
		if (oldVersion < 11)
		{
			db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		}
		if (oldVersion < 12)
		{
			db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");

			// Unlike onCreate, this added column has no -1 default, so existing rows get null.
			db.execSQL("alter table content_items add column icon_id integer;");
		}
		if (oldVersion < 13)
		{
			db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
		}
		if (oldVersion < 14)
		{
			db.execSQL("alter table sections add column section_description text;");
		}
		if (oldVersion < 16)
		{
			db.execSQL("alter table content_items add column category text;");
		}
		if (oldVersion < 17)
		{
			db.execSQL("alter table content_items add column subtitle text;");
			db.execSQL("alter table content_items add column season text;");
			db.execSQL("alter table content_items add column sport text;");
			// Added without the default 0 that onCreate declares, so existing rows hold null.
			db.execSQL("alter table content_items add column starred integer;");
		}
		if (oldVersion < 18)
		{
			db.execSQL("alter table content_items add column country text;");
		}
		// Each drop sits in its own try block, so a missing view or table raises an
		// SQLiteException that is swallowed without stopping the remaining drops.
		if (oldVersion < 21)
		{

			/* drop the old views and table, the views are re-created below */
			try
			{
				db.execSQL("drop view content_item_view");
			}
			catch (SQLiteException ex)
			{
				// ignored
			}
			try
			{
				db.execSQL("drop table product_ids");
			}
			catch (SQLiteException ex)
			{
				// ignored
			}
			try
			{
				db.execSQL("drop view subscribed_calendars_view");
			}
			catch (SQLiteException ex)
			{
				// ignored
			}
			try
			{
				db.execSQL("drop view subitem_view");
			}
			catch (SQLiteException ex)
			{
				// ignored
			}

			// Recreated only after every earlier column addition has run.
			db.execSQL("create view subscribed_calendars_view as select *  from subscribed_calendars left join content_items on ( "
				+ "content_items._id = subscribed_calendars.calendar_item_id)");

			db.execSQL("create view subitem_view as select *  from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");
		}
	}

}
