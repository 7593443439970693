/*
 * Reads from the calendar content provider and queues writes to it for one account, with every URI
 * scoped to that account and marked as a sync-adapter call. Calendar changes, and the
 * EventOperation objects returned by getEvent and getEventBySourceId, add
 * ContentProviderOperations to a BatchOperations queue. ensureBatch moves a batch holding more
 * than 100 operations into pendingBatches and starts a new one. Nothing reaches the provider until
 * flushBatches runs. Reads go straight to the resolver and pass each row to a caller's observer or
 * handler, closing the cursor in a finally block. setCalendarId and setWindow store state that
 * later calls read.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import provider.CalendarContract;
import provider.CalendarContract.Attendees;
import provider.CalendarContract.CalendarColumns;
import provider.CalendarContract.Calendars;
import provider.CalendarContract.EventColumns;
import provider.CalendarContract.Events;
import provider.CalendarContract.Reminders;
import sync2.BatchOperations;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static provider.CalendarContract.LEGACY;

public class CalendarDataSource implements EventStore
{

	/**
	 * Read-only snapshot of one calendar row. It is a non-static inner class, so each instance
	 * keeps a reference to its enclosing CalendarDataSource.
	 */
	public class CalendarInfo
	{
		public final long id;
		public final String syncId;
		public final String ownerAccount;
		/**
		 * True only when the provider's sync_events column is exactly 1.
		 */
		public final boolean syncEvents;
		public final int color;
		public final String name;
		/**
		 * Comes from the cal_sync2 column, the same column that insertCalendar and updateSyncData
		 * write.
		 */
		public final String syncData;


		CalendarInfo(long id, String syncId, String ownerAccount, boolean syncEvents, int color, String name, String syncData)
		{
			this.id = id;
			this.syncId = syncId;
			this.ownerAccount = ownerAccount;
			this.syncEvents = syncEvents;
			this.color = color;
			this.name = name;
			this.syncData = syncData;
		}
	}


	/**
	 * Full projection used by both queryEvents overloads when LEGACY is off. In LEGACY mode a null
	 * projection is used instead.
	 */
	private final static String[] eventColumns;

	static
	{
		eventColumns = new String[] { CalendarContract.EventColumns.UID_2445, CalendarColumns.ACCOUNT_TYPE,
			CalendarContract.EventColumns.ORIGINAL_SYNC_ID, "rrule", "lastDate", "hasAlarm", "exrule",
			"rdate", CalendarContract.EventColumns.ORIGINAL_ID, "dtstart", "title", "_id", "hasAttendeeData", "_sync_id",
			"description", CalendarColumns.ACCOUNT_NAME, Events.SYNC_DATA, "calendar_id", "eventLocation", "dtend", "allDay", "organizer",
			"originalAllDay", "deleted", "originalInstanceTime", CalendarColumns.DIRTY, "duration", Events.EXTENDED_DATA, "selfAttendeeStatus",
			"exdate", "eventStatus", "eventTimezone", Events.PRIVACY, Events.VISIBILITY
		};

	}

	/**
	 * Smaller projection for lookups and orphan scans. It holds the id, sync id, UID, sync data
	 * and the deleted and dirty flags, which is all the CursorObserver needs to match rows.
	 */
	private final static String[] eventSyncColumns =
		new String[] { CalendarContract.EventColumns.UID_2445, "_id", "_sync_id", Events.SYNC_DATA, "calendar_id", "deleted", CalendarColumns.DIRTY };

	private final static String[] attendeeColumns =
		new String[] { "attendeeEmail", "_id", "attendeeRelationship", "attendeeStatus", "attendeeType", "event_id", "attendeeName" };

	private final static String[] reminderColumns = new String[] { "_id", "event_id", "minutes", "method" };

	private final Uri calendarsUri;
	private final Uri eventsExtendedUri;
	private final Uri remindersUri;
	private final Uri attendeesUri;

	private final ContentResolver resolver;
	private final String accountName;
	private final String accountType;
	private final Context context;

	// current batch of operations, replaced once it holds more than 100 operations
	private BatchOperations batch;

	// pending batches that will be committed
	private Set<BatchOperations> pendingBatches = new HashSet<BatchOperations>();

	/**
	 * The window is used only when both ends are non-null. loadCalendarEvents then reads instances
	 * between them; otherwise it reads every event of the calendar.
	 */
	private Time windowStart;
	private Time windowEnd;
	/**
	 * Set through setCalendarId and copied into every EventOperation, so it must be set before
	 * getEvent or getEventBySourceId is called.
	 */
	private long calendarId;

	/**
	 * Lazily filled by the first hasSource call with the UIDs of deleted or dirty events. No shown
	 * code sets it back to null, so later calls reuse the first result.
	 */
	private Set<String> deletedSyncIds = null;

	/**
	 * OR of every execute() result since the last clearDirty, so one successful flush keeps it
	 * true across later flushes.
	 */
	private boolean dirty = false;


	/**
	 * Create a calendar source
	 * 
	 * @param context
	 *            the {@link Context} used to access the content resolver
	 * @param accountName
	 *            the account name to associate with all sync'ed {@link CalendarContract}.Calendars
	 * @param accountType
	 *            the account type
	 */
	public CalendarDataSource(Context context, String accountName, String accountType)
	{
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;
		this.resolver = context.getContentResolver();

		// This URI points at the calendars table. Calendar inserts, updates and
		// deletes by id all go through it. Every URI here carries the account name, account type
		// and caller_is_syncadapter=true.
		this.calendarsUri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarColumns.ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true")
			.build();
		// Events, reminders and attendees URIs carry the same three query parameters as
		// calendarsUri.
		this.eventsExtendedUri = Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarColumns.ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true")
			.build();
		this.remindersUri = Reminders.CONTENT_URI.buildUpon().appendQueryParameter(CalendarColumns.ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true")
			.build();
		this.attendeesUri = Attendees.CONTENT_URI.buildUpon().appendQueryParameter(CalendarColumns.ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true")
			.build();

		batch = new BatchOperations(resolver, CalendarContract.AUTHORITY);
	}


	/**
	 * Rolls over only when the count is strictly above 100. A batch of 100 is returned as is and
	 * can reach 101 before the next call swaps it out. The calendar-level methods add to batch
	 * directly and skip this check.
	 */
	private BatchOperations ensureBatch()
	{
		if (batch.getOperationCount() > 100)
		{
			pendingBatches.add(batch);
			batch = new BatchOperations(resolver, CalendarContract.AUTHORITY);
		}
		return batch;
	}


	public void insertCalendar(String title, String syncId, int color, boolean syncEvents, boolean readOnly, String syncData)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(calendarsUri);

		op.withValue(CalendarColumns.ACCOUNT_TYPE, accountType);
		op.withValue(CalendarColumns.ACCOUNT_NAME, accountName);
		// ownerAccount starts as the account name. updateSyncId later overwrites this column.
		op.withValue("ownerAccount", accountName);
		op.withValue("sync_events", syncEvents ? 1 : 0);
		// Visibility follows syncEvents, so a calendar that is not synced is also hidden.
		// updateSyncEvents keeps the same pairing.
		op.withValue(CalendarColumns.VISIBLE, syncEvents ? 1 : 0);
		// readOnly maps to 200 and writable to 700. updateAccessLevel uses the same mapping.
		op.withValue(CalendarColumns.ACCESS_LEVEL, readOnly ? 200 : 700);
		op.withValue("_sync_id", syncId);
		// The title goes into both name and the display name, and updateTitle writes both columns
		// again.
		op.withValue("name", title);
		op.withValue(Calendars.CALENDAR_DISPLAY_NAME, title);
		op.withValue(CalendarColumns.CALENDAR_COLOR, color);
		// getCalendars reads this column back as CalendarInfo.syncData.
		op.withValue("cal_sync2", syncData);
		batch.add(op.build());
	}


	public void setWindow(Time windowStart, Time windowEnd)
	{
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}


	/**
	 * Logs and returns, joined by newlines, the column names of the attendees view. It reads only
	 * the first row, so it returns an empty string when there are no attendees. Any exception,
	 * including one from a null cursor, is swallowed.
	 */
	public String dumpAttendeeColumns()
	{
		Log.d("org.dmfs.calendar.CalendarManager", " ------ logging columns from attendees view,"
			+ " create at least one event on your device to make this work ------");
		ArrayList<String> columnNames = new ArrayList<String>();
		Cursor c = null;
		try
		{
			c = resolver.query(attendeesUri, null, null, null, null);
			try
			{
				if (c.moveToFirst())
				{
					for (int i = 0; i < c.getColumnCount(); ++i)
					{
						Log.d("org.dmfs.calendar.CalendarManager", "Attendee Column " + c.getColumnName(i));
						columnNames.add(c.getColumnName(i));
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			// return the columns collected so far
		}

		Log.d("org.dmfs.calendar.CalendarManager", " ------ done ------");
		return TextUtils.join("\n", columnNames);
	}


	/**
	 * Queries with the fixed attendeeColumns projection. Unlike dumpAttendeeColumns, any exception
	 * from the query goes to the caller. A null cursor returns before the closing log line.
	 */
	public void checkAttendeesTable() throws Exception
	{
		Log.d("org.dmfs.calendar.CalendarManager", " ------ checking columns from attendees view,"
			+ " create at least one event on your device to make this work ------");

		Cursor c = resolver.query(attendeesUri, attendeeColumns, null, null, null);
		if (c == null)
		{
			return;
		}

		try
		{
			if (c.moveToFirst())
			{
				Log.d("org.dmfs.calendar.CalendarManager", "attendees table is ok");
			}
		}
		finally
		{
			c.close();
		}
		Log.d("org.dmfs.calendar.CalendarManager", " ------ done ------");
	}


	/**
	 * Delete the calendar with the given Id.
	 * 
	 * @param calendarId
	 */
	public void deleteCalendar(long calendarId)
	{

		// This queues a delete of the row with this id through calendarsUri, which is the calendars
		// table. Nothing runs until flushBatches.
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(calendarUri);
		batch.add(op.build());

	}


	/**
	 * Find all the calendars for this account.
	 * 
	 * @return all the calendars in your calendar source.
	 */
	public CalendarInfo[] getCalendars()
	{
		CalendarInfo[] calendars;
		// Column order matters: the CalendarInfo constructor reads indexes 0 to 5 and 7. Index 6,
		// the dirty flag, is fetched but not used.
		String[] projection = new String[] { "_id", "_sync_id", CalendarColumns.OWNER_ACCOUNT, "sync_events",
			CalendarColumns.CALENDAR_COLOR, "name", CalendarColumns.DIRTY, "cal_sync2" };

		String selection = CalendarColumns.ACCOUNT_NAME + "=? AND " + CalendarColumns.ACCOUNT_TYPE + "=?";
		String selectionArgs[] = new String[] { accountName, accountType };

		Cursor c = resolver.query(calendarsUri, projection, selection, selectionArgs, null);

		if (c == null)
		{
			return new CalendarInfo[0];
		}

		try
		{

			// The array is sized from getCount before iterating, so an account with no calendars
			// gives a zero-length array, just as a null cursor does.
			calendars = new CalendarInfo[c.getCount()];
			int i = 0;
			while (c.moveToNext())
			{
				calendars[i++] = new CalendarInfo(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getInt(4),
					c.getString(5), c.getString(7));
			}
		}
		finally
		{
			c.close();
		}

		return calendars;
	}


	/**
	 * Find the calendar with the given sync id.
	 * 
	 * @param guid
	 *            the sync id of the calendar. See {@link CalendarInfo}.syncId
	 * @return the calendar or <code>null</code> if no such calendar exists
	 */
	public CalendarInfo getCalendarBySyncId(String guid)
	{
		CalendarInfo calendar = null;
		String[] projection = new String[] { "_id", "_sync_id", CalendarColumns.OWNER_ACCOUNT, "sync_events",
			CalendarColumns.CALENDAR_COLOR, "name", CalendarColumns.DIRTY, "cal_sync2" };

		String selection = CalendarColumns.ACCOUNT_NAME + "=? AND " + CalendarColumns.ACCOUNT_TYPE + "=? and " + "_sync_id" + "=?";
		String selectionArgs[] = new String[] { accountName, accountType, guid };

		Cursor c = resolver.query(calendarsUri, projection, selection, selectionArgs, null);

		if (c == null)
		{
			return null;
		}

		try
		{
			// Only the first matching row is used. If several calendars share the sync id, any
			// others are ignored.
			if (c.moveToNext())
			{

				calendar = new CalendarInfo(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getInt(4), c.getString(5),
					c.getString(7));

			}
		}
		finally
		{
			c.close();
		}

		return calendar;
	}


	/**
	 * Update the sync id of the calendar identified by <code>id</code>.
	 * 
	 * @param id
	 *            the Id.
	 * @param syncId
	 *            the sync id.
	 * @param syncEvents
	 *            ignored.
	 */
	public void updateSyncId(long id, String syncId, boolean syncEvents)
	{
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(id)).build();

		// The new syncId is written to the owner-account column, and the syncEvents argument is
		// not used.
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(calendarUri);
		op.withValue(CalendarColumns.OWNER_ACCOUNT, syncId);
		batch.add(op.build());
	}


	/**
	 * Update the title of the calendar identified by <code>id</code>.
	 * 
	 * @param id
	 *            the Id.
	 * @param title
	 *            the title.
	 */
	public void updateTitle(long id, String title)
	{
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(id)).build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(calendarUri);
		op.withValue("name", title);
		op.withValue(Calendars.CALENDAR_DISPLAY_NAME, title);

		batch.add(op.build());
	}


	/**
	 * Write sync data to the given calendar.
	 * 
	 * @param id
	 * @param data
	 */
	public void updateSyncData(long id, String data)
	{
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(id)).build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(calendarUri);
		op.withValue("cal_sync2", data);
		batch.add(op.build());
	}


	/**
	 * Set the calendar color of the given calendar.
	 * 
	 * @param id
	 * @param color
	 */
	public void updateColor(long id, int color)
	{
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(id)).build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(calendarUri);
		op.withValue(CalendarColumns.CALENDAR_COLOR, color);
		batch.add(op.build());
	}


	/**
	 * Update the sync flag of the calendar identified by <code>id</code>.
	 * 
	 * @param id
	 *            the Id.
	 * @param syncEvents
	 *            if we should sync events or not.
	 */
	public void updateSyncEvents(long id, boolean syncEvents)
	{
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(id)).build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(calendarUri);
		op.withValue("sync_events", syncEvents ? 1 : 0);
		op.withValue(CalendarColumns.VISIBLE, syncEvents ? 1 : 0);
		batch.add(op.build());
	}


	public void updateAccessLevel(long id, boolean writable)
	{
		Uri calendarUri = calendarsUri.buildUpon().appendEncodedPath(Long.toString(id)).build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(calendarUri);
		// Uses the same mapping as insertCalendar, inverted here because the flag means writable:
		// true gives 700 and false gives 200.
		op.withValue(CalendarColumns.ACCESS_LEVEL, writable ? 700 : 200);

		batch.add(op.build());
	}


	/**
	 * Returns true if at least one event of the calendar is dirty or deleted. A null cursor also
	 * counts as changed. For calendarId 5 the selection becomes "calendar_id=5 and (DIRTY!=0 or
	 * deleted!=0 )". Appending " LIMIT 1" to the sort order caps the result at one row.
	 */
	public boolean hasChangedEvents(long calendarId)
	{
		// query one dirty or deleted event on this calendar
		Cursor c =
			resolver.query(eventsExtendedUri, new String[] { "calendar_id", CalendarColumns.DIRTY, "deleted" }, "calendar_id"
				+ "=" + calendarId + " and (" + CalendarColumns.DIRTY + "!=0 or " + "deleted" + "!=0 )", null, "calendar_id"
				+ " LIMIT 1");

		if (c == null)
		{
			return true;
		}

		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}


	public void setCalendarId(long calendarId)
	{
		this.calendarId = calendarId;
	}


	/**
	 * Every matching row goes to the observer, and the _id of the last row is returned. The result
	 * is null when there is no match or the cursor is null.
	 */
	public Long findEventIdBySyncId(long calendarId, String syncId, CursorObserver observer)
	{
		Long eventId = null;

		// In LEGACY mode the projection is null, so all columns are returned, and _sync_id is
		// prefixed with "Events.".
		Cursor c =
			resolver.query(eventsExtendedUri, LEGACY ? null : eventSyncColumns, (LEGACY ? "Events." : "") + "_sync_id=? AND "
				+ "calendar_id" + "=" + calendarId, new String[] { syncId }, null);

		if (c == null)
		{
			return eventId;
		}

		try
		{
			while (c.moveToNext())
			{
				observer.loadEntry(c);
				eventId = c.getLong(c.getColumnIndex("_id"));
			}
		}
		finally
		{
			c.close();
		}

		return eventId;
	}


	/**
	 * Unlike findEventIdBySyncId, only the first row with this UID is passed to the observer and
	 * returned.
	 */
	public Long findEventIdByUid(long calendarId, String uid, CursorObserver observer)
	{
		Cursor c =
			resolver.query(eventsExtendedUri, LEGACY ? null : eventSyncColumns, (LEGACY ? "Events." : "") + EventColumns.UID_2445 + "=? AND "
				+ "calendar_id" + "=" + calendarId, new String[] { uid }, null);

		if (c == null)
		{
			return null;
		}

		try
		{
			if (!c.moveToNext())
			{
				return null;
			}

			observer.loadEntry(c);
			return c.getLong(c.getColumnIndex("_id"));
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Scans every event of the calendar. Each row not yet in loadedIds goes to the observer if its
	 * id is in orphans or its sync id is in orphanSyncIds, and its id is then added to loadedIds.
	 * The loadedSyncIds parameter is not read.
	 */
	public void loadExceptions(long calendarId, Set<Long> loadedIds, Set<String> loadedSyncIds, Set<Long> orphans, Set<String> orphanSyncIds,
		CursorObserver observer)
	{
		// load exceptions
		Cursor c =
			resolver.query(eventsExtendedUri, LEGACY ? null : eventSyncColumns, "calendar_id" + "=" + calendarId, null, null);

		if (c == null)
		{
			return;
		}

		Set<String> knownSyncIds = new HashSet<String>();

		try
		{
			int idCol = c.getColumnIndex("_id");
			int syncCol = c.getColumnIndex("_sync_id");
			while (c.moveToNext())
			{
				Long eventId = c.getLong(idCol);
				String syncId = c.getString(syncCol);
				if (!loadedIds.contains(eventId) && (orphans.contains(eventId) || orphanSyncIds.contains(syncId)))
				{
					observer.loadEntry(c);
					loadedIds.add(eventId);
					if (!TextUtils.isEmpty(syncId))
					{
						knownSyncIds.add(syncId);
					}
				}
			}

			// Entries of orphanSyncIds that matched no event's _sync_id get a second lookup by
			// UID. The copy keeps the caller's set unchanged. For example, if orphanSyncIds is {a,
			// b} and only a matched, b is looked up through findEventIdByUid.
			Set<String> tempOrphanSyncIds = new HashSet<String>(orphanSyncIds);
			tempOrphanSyncIds.removeAll(knownSyncIds);
			for (String orphan : tempOrphanSyncIds)
			{
				if (!TextUtils.isEmpty(orphan))
				{
					Log.d("org.dmfs.calendar.CalendarManager", "loading exception for " + orphan + " in calendar " + calendarId);
					findEventIdByUid(calendarId, orphan, observer);
				}
			}
		}
		finally
		{
			c.close();
		}

	}


	/**
	 * Collects candidates in three steps that must run in this order: ids and UIDs from the window
	 * or the whole calendar, then more from loadOrphanEvents, then loadExceptions, which sends the
	 * matching rows to the observer.
	 */
	public void loadCalendarEvents(long calendarId, CursorObserver observer)
	{
		Set<Long> loadedIds = new HashSet<Long>(512);
		Set<String> loadedSyncIds = new HashSet<String>(512);
		Set<Long> orphans = new HashSet<Long>(512);
		Set<String> orphanSyncIds = new HashSet<String>(512);

		Cursor c;
		int eventCol;
		int uidCol;

		if (windowStart != null && windowEnd != null)
		{
			// first load all instances
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
			// Start and end millis are added as two path segments, start first. toMillis(false)
			// takes daylight saving into account.
			ContentUris.appendId(builder, windowStart.toMillis(false));
			ContentUris.appendId(builder, windowEnd.toMillis(false));

			c = resolver.query(builder.build(), new String[] { "calendar_id", "event_id",
				CalendarContract.EventColumns.UID_2445 }, "calendar_id" + "=" + Long.toString(calendarId),
				null, null);

			if (c == null)
			{
				return;
			}

			// The instances query names the event column event_id, while the events query below
			// names it _id. Each branch therefore picks its own index before the shared loop.
			eventCol = c.getColumnIndex("event_id");
			uidCol = c.getColumnIndex(CalendarContract.EventColumns.UID_2445);

		}
		else
		{
			// query all events on this calendar

			Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
			c =
				resolver.query(builder.build(), new String[] { "calendar_id", "_id", CalendarContract.EventColumns.UID_2445 },
					"calendar_id" + "=" + Long.toString(calendarId), null, null);

			if (c == null)
			{
				return;
			}

			eventCol = c.getColumnIndex("_id");
			uidCol = c.getColumnIndex(CalendarContract.EventColumns.UID_2445);
		}

		try
		{
			while (c.moveToNext())
			{
				// A recurring event can appear in many instance rows; the sets drop the
				// duplicates. For example, event 12 with no UID goes into orphans as {12}, and two
				// instances of event 13 with UID "a" leave orphanSyncIds as {"a"}.
				String uid = c.getString(uidCol);
				if (TextUtils.isEmpty(uid))
				{
					orphans.add(c.getLong(eventCol));
				}
				else
				{
					orphanSyncIds.add(uid);
				}
			}
		}
		finally
		{
			c.close();
		}

		// Adds the calendar's deleted and identifier-less events to the same sets before
		// loadExceptions reads them.
		loadOrphanEvents(calendarId, observer, orphans, orphanSyncIds);
		loadExceptions(calendarId, loadedIds, loadedSyncIds, orphans, orphanSyncIds, observer);

	}


	/**
	 * Collect the orphan events of a calendar. Orphan events are events without a sync id and uid (and, unless in legacy mode, deleted
	 * events). Events without a uid are added to <code>orphans</code> by id, all others to <code>orphanSyncIds</code> by uid.
	 * 
	 * @param calendarId
	 *            The calendar id.
	 * @param observer
	 *            Not used.
	 */
	public void loadOrphanEvents(long calendarId, CursorObserver observer, Set<Long> orphans, Set<String> orphanSyncIds)
	{
		// Conditions are joined with " and ". Outside LEGACY mode the selection reads
		// "calendar_id=? and (deleted=1 or (_sync_id is null and UID is null))", with the calendar
		// id passed as an argument.
		ArrayList<String> where = new ArrayList<String>();
		ArrayList<String> whereArgs = new ArrayList<String>();

		where.add("calendar_id" + "=?");
		whereArgs.add(Long.toString(calendarId));

		if (!LEGACY)
		{
			// operator precedence in sqlite is: AND, OR
			where.add("(" + "deleted" + "=1 or (" + "_sync_id" + " is null and " + EventColumns.UID_2445 + " is null))");
		}
		else
		{
			where.add("(Events." + "_sync_id" + " is null and " + EventColumns.UID_2445 + " is null)");
		}

		Cursor c =
			resolver.query(eventsExtendedUri, LEGACY ? null : eventSyncColumns, TextUtils.join(" and ", where),
				whereArgs.toArray(new String[whereArgs.size()]), null);

		if (c == null)
		{
			return;
		}

		try
		{
			int eventIdCol = c.getColumnIndex("_id");
			int uidCol = c.getColumnIndex(EventColumns.UID_2445);

			while (c.moveToNext())
			{
				String uid = c.getString(uidCol);
				if (TextUtils.isEmpty(uid))
				{
					orphans.add(c.getLong(eventIdCol));
				}
				else
				{
					orphanSyncIds.add(uid);
				}
			}
		}
		finally
		{
			c.close();
		}
	}


	@Override
	public boolean queryEvents(long eventId, CursorObserver observer)
	{

		// Returns true whenever the cursor is non-null, even if no row matches. Each row goes to
		// refreshEntry rather than loadEntry.
		Cursor c =
			resolver.query(eventsExtendedUri, LEGACY ? null : eventColumns, (LEGACY ? "Events." : "") + "_id" + "=?",
				new String[] { Long.toString(eventId) }, null);

		if (c == null)
		{
			return false;

		}

		try
		{
			while (c.moveToNext())
			{
				observer.refreshEntry(c);
			}
		}
		finally
		{
			c.close();
		}

		return true;

	}


	@Override
	public boolean queryEvents(String sourceId, CursorObserver observer)
	{
		// Matches on the UID column alone, with no calendar filter, so rows from any calendar
		// reachable through the account-scoped URI are passed on.
		Cursor c =
			resolver.query(eventsExtendedUri, LEGACY ? null : eventColumns, (LEGACY ? "Events." : "") + EventColumns.UID_2445 + "=?",
				new String[] { sourceId }, null);

		if (c == null)
		{
			return false;

		}

		try
		{
			while (c.moveToNext())
			{
				observer.refreshEntry(c);
			}
		}
		finally
		{
			c.close();
		}

		return true;
	}


	/**
	 * Despite the name, the result is whether sourceId is the UID of a deleted or dirty event. It
	 * is always false in LEGACY mode or when the first query returns a null cursor.
	 */
	@Override
	public boolean hasSource(String sourceId)
	{

		if (LEGACY)
		{
			return false;
		}

		// After the first call, answers come from the cache and new provider changes are not seen.
		if (deletedSyncIds != null)
		{
			return deletedSyncIds.contains(sourceId);
		}

		deletedSyncIds = new HashSet<String>();
		Cursor c =
			resolver.query(eventsExtendedUri, new String[] { EventColumns.UID_2445 }, "(" + "deleted" + "!=0 OR " + CalendarColumns.DIRTY
				+ "!=0) and " + EventColumns.UID_2445 + " is not null", null, null);

		if (c == null)
		{
			return false;

		}

		try
		{
			while (c.moveToNext())
			{
				deletedSyncIds.add(c.getString(0));
			}
		}
		finally
		{
			c.close();
		}

		return deletedSyncIds.contains(sourceId);
	}


	@Override
	public EventOperation getEvent(long eventId)
	{
		// Each EventOperation gets the batch that is current after the rollover check, together
		// with the calendar id.
		return new EventOperation(accountName, accountType, eventId, calendarId, ensureBatch());
	}


	@Override
	public EventOperation getEventBySourceId(String sourceId)
	{
		// Same as getEvent, but the event is identified by its source id.
		return new EventOperation(accountName, accountType, sourceId, calendarId, ensureBatch());
	}


	/**
	 * Runs the parked batches in the HashSet's iteration order and then the current batch, ORing
	 * each result into dirty. The return value stays true from an earlier flush until clearDirty
	 * is called.
	 */
	public boolean flushBatches()
	{
		for (BatchOperations pendingBatch : pendingBatches)
		{
			dirty |= pendingBatch.execute();
		}
		// pendingBatches is cleared so the same parked batches do not run again on the next flush.
		pendingBatches.clear();
		dirty |= batch.execute();
		return dirty;
	}


	public void clearDirty()
	{
		dirty = false;
	}


	@Override
	public void queryReminders(long eventId, CursorHandler handler)
	{
		// Each reminder row of the event is passed to the handler. Nothing happens for a null
		// cursor or when there are no reminders.
		Cursor c =
			resolver.query(remindersUri, reminderColumns, "event_id" + "=?", new String[] { Long.toString(eventId) }, null);

		if (c == null)
		{
			return;
		}

		try
		{
			while (c.moveToNext())
			{
				handler.handle(c);
			}

		}
		finally
		{
			c.close();
		}
	}


	@Override
	public void queryAttendees(long eventId, CursorProcessor handler)
	{
		// The projection is null, so the processor sees every column the attendees view provides.
		Cursor c =
			resolver.query(attendeesUri, null, "event_id" + "=?", new String[] { Long.toString(eventId) }, null);

		if (c == null)
		{
			return;
		}

		try
		{
			while (c.moveToNext())
			{
				handler.process(c);
			}

		}
		finally
		{
			c.close();
		}
	}


	/**
	 * The writer gets the caller's batch, not this source's current batch, so its operations run
	 * only when that batch is executed.
	 */
	@Override
	public AlarmWriter createAlarmWriter(long eventId, BatchOperations batch)
	{
		return new AlarmWriter(accountName, accountType, eventId, batch);
	}


	@Override
	public AttendeeWriter createAttendeeWriter(long eventId, BatchOperations batch)
	{
		return new AttendeeWriter(accountName, accountType, eventId, batch);
	}

}
