/*
 * Keeps subscribed feeds in the subscribed_calendars table and mirrors each enabled feed as a
 * calendar through CalendarDataSource, using the feed's item URI as the calendar's sync id.
 * Insert, update and delete first change the table, then call refreshCalendar to bring that one
 * feed's calendar in line and schedule a periodic sync, then notify observers. onCreate opens the
 * database, registers matcher codes 1 for the feed directory and 2 for a single feed, and makes
 * the account syncable. When getOrCreateAccount returns null, it also runs reconcileCalendars over
 * all feeds. The database and account fields are set in onCreate and used by every later call.
 */
package org.dmfs.android.webcalsdk.provider;

import static org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals.CALENDAR_COLOR;
import static org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals.CALENDAR_ENABLED;
import static org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals.CALENDAR_NAME;
import static org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals.SYNC_ENABLED;
import static org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals.SOLMEMEX_URL;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import provider.CalendarContract;
import calendar.sync.CalendarDataSource;
import calendar.sync.CalendarDataSource.CalendarInfo;
import account.SolmemexAccount;
import sync.PeriodicSync;
import logging.Log;

import org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ContentProvider} that manages the calendar web links.
 * 
 * 
 */
public final class SolmeMexProvider extends ContentProvider
{

	private final static String TAG = "SolmeMexSDKProvider";

	private final static String TABLE = "subscribed_calendars";

	private final static String PK = "_id";

	/**
	 * Both refreshCalendar and reconcileCalendars pass this period to PeriodicSync.schedule.
	 */
	private final static long SLOW_SYNC_PERIOD = 7200000L;

	private final static String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.org.dmfs.webcalsdk.item";

	private final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.org.dmfs.webcalsdk.item";

	/**
	 * Compared through ENABLED.equals(getInt(...)), so only a stored 1 counts as sync enabled,
	 * while calendar_enabled is tested with > 0 and accepts any positive value.
	 */
	private final static Integer ENABLED = Integer.valueOf(1);

	private SQLiteDatabase database;
	private SolmeMexDbHelper dbHelper;
	private UriMatcher uriMatcher;

	private UriProvider uriProvider;

	/**
	 * Account that owns the mirrored calendars and their sync; it must be set before any refresh
	 * or reconcile runs.
	 */
	private Account account;


	/**
	 * Creates, updates or removes the calendar of the given feed and schedules a sync.
	 * 
	 * @param id
	 *            The id of the feed.
	 */
	private void refreshCalendar(long id)
	{

		final Context context = getContext();
		// After a delete the row is already gone, so this cursor is empty and the calendar-removal
		// branch below is taken.
		Cursor calendar = database.query(TABLE, null, PK + "=" + id, null, null, null, null);
		try
		{
			final CalendarDataSource calendarDataSource = new CalendarDataSource(context, account.name, account.type);
			boolean changed = false;
			int enabledIdx = calendar.getColumnIndex(CALENDAR_ENABLED);
			int syncEventsIdx = calendar.getColumnIndex(SYNC_ENABLED);
			int calendarColorIdx = calendar.getColumnIndex(CALENDAR_COLOR);
			int calendarNameIdx = calendar.getColumnIndex(CALENDAR_NAME);
			Uri solmemexUri = WebCals.getItemContentUri(context, id);


			CalendarInfo calenderInfo = calendarDataSource.getCalendarBySyncId(solmemexUri.toString());
			// Three cases: an enabled row creates or updates the calendar, a disabled row deletes
			// it, and a missing row deletes it.
			if (calendar.moveToFirst())
			{
				if (calendar.getInt(enabledIdx) > 0)
				{
					// create, update or leave the calendar
					if (calenderInfo == null)
					{
						calendarDataSource.insertCalendar(calendar.getString(calendarNameIdx), solmemexUri.toString(), calendar.getInt(calendarColorIdx), ENABLED.equals(calendar.getInt(syncEventsIdx)), true, null);
						changed = true;
					}
					else
					{
						// something has changed, update the calendar
						if (!TextUtils.equals(calenderInfo.name, calendar.getString(calendarNameIdx)))
						{
							calendarDataSource.updateTitle(calenderInfo.id, calendar.getString(calendarNameIdx));
							changed = true;
						}
						// Boxes the stored color so it can be compared with equals against the
						// autoboxed column value.
						if (!new Integer(calenderInfo.color).equals(calendar.getInt(calendarColorIdx)))
						{
							calendarDataSource.updateColor(calenderInfo.id, calendar.getInt(calendarColorIdx));
							changed = true;
						}
						if (calenderInfo.syncEvents != ENABLED.equals(calendar.getInt(syncEventsIdx)))
						{
							calendarDataSource.updateSyncEvents(calenderInfo.id, ENABLED.equals(calendar.getInt(syncEventsIdx)));
							changed = true;
						}
					}
				}
				else if (calenderInfo != null)
				{
					calendarDataSource.deleteCalendar(calenderInfo.id);
					changed = true;
				}
			}
			else if (calenderInfo != null)
			{
				calendarDataSource.deleteCalendar(calenderInfo.id);
				changed = true;
			}

			// Batched calendar changes are flushed only when something was queued, but a sync is
			// scheduled in every case.
			if (changed)
			{
				Log.info(TAG, "recreating removed calendars");
				calendarDataSource.flushBatches();
			}
			Log.info(TAG, "scheduling sync");
			PeriodicSync.schedule(account, SLOW_SYNC_PERIOD, new Bundle());
		}
		finally
		{
			calendar.close();
		}

	}


	/**
	 * Creates the calendars of all enabled feeds that are missing and removes calendars that have no enabled feed.
	 */
	private void reconcileCalendars()
	{
		final Context context = getContext();

		// Only enabled feeds are read, so the check inside the loop holds for every returned row.
		Cursor feeds = database.query(TABLE, null, CALENDAR_ENABLED + ">0", null, null, null, null);
		try
		{
			final CalendarDataSource calendarDataSource = new CalendarDataSource(context, account.name, account.type);
			boolean changed = false;
			// Sync ids of enabled feeds; any calendar of the account whose sync id is not here is
			// deleted below.
			final List<String> checked = new ArrayList<String>(32);
			int idIdx = feeds.getColumnIndex(PK);
			int enabledIdx = feeds.getColumnIndex(CALENDAR_ENABLED);
			int calendarColorIdx = feeds.getColumnIndex(CALENDAR_COLOR);
			int calendarNameIdx = feeds.getColumnIndex(CALENDAR_NAME);
			while (feeds.moveToNext())
			{
				if (feeds.getInt(enabledIdx) > 0)
				{
					Uri solmemexUri = WebCals.getItemContentUri(getContext(), feeds.getLong(idIdx));
					CalendarInfo calenderInfo = calendarDataSource.getCalendarBySyncId(solmemexUri.toString());
					if (calenderInfo == null)
					{
						// Calendars created here always get sync events on, because this query's
						// columns are not read for sync_enabled.
						calendarDataSource.insertCalendar(feeds.getString(calendarNameIdx), solmemexUri.toString(), feeds.getInt(calendarColorIdx), true, true, null);
						changed = true;
					}

					checked.add(solmemexUri.toString());
				}
			}
			for (CalendarInfo calendarInfo : calendarDataSource.getCalendars())
			{
				if (!checked.contains(calendarInfo.syncId))
				{
					// delete the calendar
					changed = true;
					calendarDataSource.deleteCalendar(calendarInfo.id);
				}
				else
				{
					// Removing the id on its first match means a second calendar with the same
					// sync id is not found again and is deleted, so duplicates collapse to one.
					checked.remove(calendarInfo.syncId);
				}
			}

			if (changed)
			{
				Log.info(TAG, "recreating removed calendars");
				calendarDataSource.flushBatches();
			}
			PeriodicSync.schedule(account, SLOW_SYNC_PERIOD, new Bundle());
		}
		finally
		{
			feeds.close();
		}

	}


	@Override
	public boolean onCreate()
	{
		Context context = getContext();

		dbHelper = new SolmeMexDbHelper(context);
		// The first call creates the table and its unique url index through
		// SolmeMexDbHelper.onCreate.
		database = dbHelper.getWritableDatabase();
		uriProvider = SolmeMexContract.getUriProvider(context);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// matches the directory of all feeds
		uriMatcher.addURI(uriProvider.authority, SolmeMexContract.WebCals.CONTENT_URI_PATH, 1);
		// matches a single feed
		uriMatcher.addURI(uriProvider.authority, SolmeMexContract.WebCals.CONTENT_URI_PATH + "/#", 2);

		// Passing false is the only argument shown here. A null result triggers a full reconcile
		// once the account is syncable.
		Account acc = SolmemexAccount.getOrCreateAccount(context, false);

		if (acc == null)
		{
			Log.info(TAG, "no account found, checking calendars");
			account = SolmemexAccount.getAccount(context);
		}
		else
		{
			account = SolmemexAccount.getAccount(context);
		}

		// set the account to be syncable
		ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
		// Both steps must run before reconcileCalendars, which schedules a sync on this account.
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);

		// reconciling schedules the sync, which needs the account to be syncable first
		if (acc == null)
		{
			reconcileCalendars();
		}

		// Reports success as long as a writable database was opened.
		return database != null;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{

		switch (this.uriMatcher.match(uri))
		{
			case 1:
				break;
			case 2:
				// The "/#" pattern only matches digits, so parseLong gets a numeric segment.
				long feedId = Long.parseLong(uri.getLastPathSegment());
				if (selection != null)
				{
					// Parentheses keep an OR in the caller's selection from widening the match,
					// e.g. "a=1 or b=2" with id 5 becomes "(a=1 or b=2) and _id=5".
					selection = "(" + selection + ") and " + PK + "=" + feedId; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				}
				else
				{
					selection = PK + "=" + feedId;//$NON-NLS-1$
				}
				break;
			default:
				throw new UnsupportedOperationException("query not allowed on " + uri); //$NON-NLS-1$
		}

		Cursor result = database.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		if (result != null)
		{
			// Lets the cursor observe notifyChange calls made on this URI by insert, update and
			// delete.
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return result;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		switch (this.uriMatcher.match(uri))
		{
			case 2:
				long feedId = Long.parseLong(uri.getLastPathSegment());
				if (selection != null)
				{
					selection = "(" + selection + ") and " + PK + "=" + feedId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				else
				{
					selection = PK + "=" + feedId; //$NON-NLS-1$
				}
				// The caller's selection can further narrow the row, so zero changes is possible
				// even for an existing id.
				int changes = database.delete(TABLE, selection, selectionArgs);
				if (changes > 0)
				{
					// schedule a sync
					refreshCalendar(feedId);
				}
				if (changes > 0)
				{
					// False tells the resolver not to request a network sync for this
					// notification.
					getContext().getContentResolver().notifyChange(uri, null, false);
				}
				return changes;

			default:
				throw new UnsupportedOperationException("delete not allowed for this uri"); //$NON-NLS-1$
		}
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Only the directory URI may insert; an item URI or an unknown URI throws.
		if (this.uriMatcher.match(uri) == 1)
		{
			String name = values.getAsString(CALENDAR_NAME);
			Integer color = values.getAsInteger(CALENDAR_COLOR);

			// A duplicate url violates the unique index, and CONFLICT_IGNORE then returns -1
			// instead of throwing.
			long id = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			Uri created = null;
			if (id >= 0)
			{
				// For example, id 7 gives the directory URI with "/7" appended.
				created = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
			}
			else
			{
				// Without a url the conflict cannot be resolved here, so created stays null.
				String solmemex_url = values.getAsString(SOLMEMEX_URL);
				if (solmemex_url != null)
				{
					// the solmemex already exists, but maybe with different values.
					Cursor dup = database.query(TABLE, new String[] { PK, CALENDAR_NAME, CALENDAR_COLOR }, SOLMEMEX_URL + "=?", new String[] { solmemex_url }, null, null, null); //$NON-NLS-1$
					try
					{
						if (dup.moveToFirst())
						{
							// we can overwrite an existing record
							id = dup.getLong(0);

							ContentValues modvalues = new ContentValues(4);
							// Values the caller left out keep their stored ones, and the feed is
							// enabled again for display and sync.
							modvalues.put(CALENDAR_NAME, name != null ? name : dup.getString(1));
							modvalues.put(CALENDAR_COLOR, color != null ? color : dup.getInt(2));
							modvalues.put(CALENDAR_ENABLED, ENABLED);
							modvalues.put(SYNC_ENABLED, ENABLED);

							if (database.update(TABLE, modvalues, PK + "=" + id, null) > 0)
							{
								created = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
							}
						}
					}
					finally
					{
						dup.close();
					}
				}
			}
			// A null result means nothing was written, so neither refresh nor notification
			// happens.
			if (created != null)
			{
				// bring the calendar of the feed up to date
				refreshCalendar(id);

				// Notifies on the directory URI passed in, not on the new item URI.
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return created;
		}
		else
		{
			throw new UnsupportedOperationException("insert not allowed for this uri"); //$NON-NLS-1$
		}

	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		switch (this.uriMatcher.match(uri))
		{
			case 2:
				long feedId = Long.parseLong(uri.getLastPathSegment());
				if (selection != null)
				{
					selection = "(" + selection + ") and " + PK + "=" + feedId; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				}
				else
				{
					selection = PK + "=" + feedId; //$NON-NLS-1$
				}
				// Only the row with this id can change, whatever the caller's selection says.
				int changes = database.update(TABLE, values, selection, selectionArgs);
				if (changes > 0)
				{
					refreshCalendar(feedId);
				}
				if (changes > 0)
				{
					getContext().getContentResolver().notifyChange(uri, null, false);
				}
				return changes;

			default:
				// Updates through the directory URI are rejected, so each change names a single
				// feed.
				throw new UnsupportedOperationException("update not allowed, always specify a specific id"); //$NON-NLS-1$
		}

	}


	@Override
	public String getType(Uri uri)
	{
		// Uses the same matcher codes as query, so any URI that query accepts has a MIME type.
		switch (this.uriMatcher.match(uri))
		{
			case 1:
				return CONTENT_TYPE_DIR;

			case 2:
				return CONTENT_TYPE_ITEM;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri); //$NON-NLS-1$
		}
	}
}
