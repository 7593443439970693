/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric does not have. A plain
 * ContentProvider on real SQLite tables with Android's CalendarContract column names: calendars, events, reminders and
 * attendees, and instances read from the events. Register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY).
 * 
 * As in Android: a call whose URI carries caller_is_syncadapter=true changes rows as given; any other caller's
 * insert or update of an event marks it dirty and its delete only marks the event deleted and dirty. Deleting an
 * event removes its reminders and attendees, deleting a calendar removes its events. applyBatch runs in one
 * transaction, with back references.
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;


public class CalendarProviderStandIn extends ContentProvider
{
	public final static String AUTHORITY = "com.android.calendar";

	private final static String SYNC_COLUMNS = ", _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0";

	private final static String CALENDARS = "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT"
		+ SYNC_COLUMNS + ", name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1, "
		+ "sync_events INTEGER NOT NULL DEFAULT 0, ownerAccount TEXT, calendar_timezone TEXT, cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, "
		+ "cal_sync5 TEXT, cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT)";

	private final static String EVENTS = "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, account_name TEXT, "
		+ "account_type TEXT" + SYNC_COLUMNS + ", title TEXT, description TEXT, eventLocation TEXT, eventStatus INTEGER, dtstart INTEGER, dtend INTEGER, "
		+ "duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, "
		+ "lastDate INTEGER, hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0, organizer TEXT, original_id INTEGER, "
		+ "original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, accessLevel INTEGER NOT NULL DEFAULT 0, "
		+ "availability INTEGER NOT NULL DEFAULT 0, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, uid2445 TEXT, sync_data1 TEXT, sync_data2 TEXT, "
		+ "sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT, sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, sync_data10 TEXT)";

	private final static String REMINDERS = "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER, "
		+ "method INTEGER NOT NULL DEFAULT 0)";

	private final static String ATTENDEES = "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT, "
		+ "attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)";

	/**
	 * One instance for each event that is not deleted and may take place between the two parameters (begin, end):
	 * a single event when it overlaps them, a recurring one when it starts before the end and its lastDate (if any)
	 * is not before the begin. Recurrences are not expanded.
	 */
	private final static String INSTANCES = "(SELECT Events.*, Events._id AS event_id, dtstart AS \"begin\", COALESCE(dtend, dtstart) AS \"end\" FROM Events "
		+ "WHERE deleted=0 AND dtstart<CAST(?2 AS INTEGER) AND (CASE WHEN rrule IS NULL AND rdate IS NULL THEN COALESCE(dtend, dtstart)>=CAST(?1 AS INTEGER) "
		+ "ELSE lastDate IS NULL OR lastDate>=CAST(?1 AS INTEGER) END))";

	private final static String[] TABLES = { "Calendars", "Events", "Reminders", "Attendees" };

	private final static int INSTANCES_WHEN = 8;

	private final static UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		// even codes match a table, odd codes one row of it
		for (int i = 0; i < TABLES.length; ++i)
		{
			MATCHER.addURI(AUTHORITY, TABLES[i].toLowerCase(), 2 * i);
			MATCHER.addURI(AUTHORITY, TABLES[i].toLowerCase() + "/#", 2 * i + 1);
		}
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
	}

	private SQLiteOpenHelper helper;


	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL(CALENDARS);
				db.execSQL(EVENTS);
				db.execSQL(REMINDERS);
				db.execSQL(ATTENDEES);
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static int match(Uri uri)
	{
		int code = MATCHER.match(uri);
		if (code < 0)
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		return code;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return "true".equalsIgnoreCase(uri.getQueryParameter("caller_is_syncadapter"));
	}


	/**
	 * Adds the row id of a row URI to the selection, as a parameter.
	 */
	private static String where(Uri uri, int code, String selection)
	{
		return code % 2 == 0 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
	}


	/**
	 * Adds the row id of a row URI to the selection arguments, for the parameter that {@link #where} adds.
	 */
	private static String[] whereArgs(Uri uri, int code, String[] selectionArgs)
	{
		return code % 2 == 0 ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) });
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int code = match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (code == INSTANCES_WHEN)
		{
			// the window goes first among the arguments, as ?1 and ?2
			String[] args = new String[2 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = uri.getPathSegments().get(2);
			args[1] = uri.getPathSegments().get(3);
			if (selectionArgs != null)
			{
				System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
			}
			String sql = SQLiteQueryBuilder.buildQueryString(false, INSTANCES, projection, selection, null, null, sortOrder, null);
			return db.rawQuery(sql, args);
		}
		return db.query(TABLES[code / 2], projection, where(uri, code, selection), whereArgs(uri, code, selectionArgs), null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int code = match(uri);
		if (code % 2 != 0 || code == INSTANCES_WHEN)
		{
			throw new IllegalArgumentException("can not insert into " + uri);
		}
		ContentValues row = new ContentValues(values);
		if (code == 2 && !isSyncAdapter(uri))
		{
			row.put("dirty", 1);
		}
		long id = helper.getWritableDatabase().insertOrThrow(TABLES[code / 2], null, row);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int code = match(uri);
		if (code == INSTANCES_WHEN)
		{
			throw new IllegalArgumentException("can not update " + uri);
		}
		ContentValues row = new ContentValues(values);
		if (code / 2 == 1 && !isSyncAdapter(uri))
		{
			row.put("dirty", 1);
		}
		return helper.getWritableDatabase().update(TABLES[code / 2], row, where(uri, code, selection), whereArgs(uri, code, selectionArgs));
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int code = match(uri);
		if (code == INSTANCES_WHEN)
		{
			throw new IllegalArgumentException("can not delete " + uri);
		}
		String table = TABLES[code / 2];
		String where = where(uri, code, selection);
		String[] args = whereArgs(uri, code, selectionArgs);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (code / 2 == 1 && !isSyncAdapter(uri))
		{
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			deleted.put("dirty", 1);
			return db.update(table, deleted, where, args);
		}
		db.beginTransaction();
		try
		{
			if (code / 2 == 0)
			{
				// the events of deleted calendars go with them
				db.execSQL("DELETE FROM Events WHERE calendar_id IN (SELECT _id FROM Calendars WHERE " + (where == null ? "1" : where) + ")",
					args == null ? new String[0] : args);
			}
			int count = db.delete(table, where, args);
			// reminders and attendees of events that are gone
			db.execSQL("DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)");
			db.execSQL("DELETE FROM Attendees WHERE event_id NOT IN (SELECT _id FROM Events)");
			db.setTransactionSuccessful();
			return count;
		}
		finally
		{
			db.endTransaction();
		}
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
