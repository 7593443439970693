package provider;

import android.net.Uri;

/**
 * Names and URIs of Android's calendar provider (authority com.android.calendar) as the sync uses them: Android's
 * column names, under the project's own names where it keeps its sync state. Each column keeps one meaning:
 * <ul>
 * <li>_sync_id: the source of an event (Base64);</li>
 * <li>original_sync_id: for an exception, the source of its series (Base64). The sync reads and writes it as
 * UID_2445, ORIGINAL_ID, ORIGINAL_SYNC_ID, EventColumns.syncIdColumn and BaseEventsColumns.sourceColumn, and finds
 * the exceptions of a series by it;</li>
 * <li>sync_data1: the digest of the feed's data of an event (SYNC_DATA, syncData, EntryType.syncIdColumn);</li>
 * <li>cal_sync1: the state of a calendar's feed (OWNER_ACCOUNT), cleared to force a sync;</li>
 * <li>calendar_access_level of a calendar (ACCESS_LEVEL); accessLevel (PRIVACY, from CLASS) and availability
 * (VISIBILITY, from TRANSP) of an event.</li>
 * </ul>
 */
public final class CalendarContract
{
	public final static String AUTHORITY = "com.android.calendar";

	private final static Uri BASE = Uri.parse("content://" + AUTHORITY);

	/**
	 * The sync does not treat itself as the events' sync adapter: the deleted and dirty flags of a row are read, and
	 * events are deleted through an _id selection.
	 */
	public final static boolean IS_SYNCADAPTER = false;
	public final static boolean IS_SYNC_ADAPTER = IS_SYNCADAPTER;
	public final static boolean isSyncAdapter = IS_SYNCADAPTER;

	/**
	 * False: inserted events name their account.
	 */
	public final static boolean isProvider = false;

	/**
	 * False: the provider has the deleted and dirty columns and takes projections.
	 */
	public final static boolean LEGACY = false;

	public interface SyncColumns
	{
		public final static String DIRTY = "dirty";
		public final static String dirtyColumn = DIRTY;
		public final static String EVENT_ACCOUNT_NAME = "account_name";
		public final static String EVENT_ACCOUNT_TYPE = "account_type";
	}

	public interface CalendarColumns
	{
		public final static String ACCOUNT_NAME = "account_name";
		public final static String ACCOUNT_TYPE = "account_type";
		public final static String DIRTY = "dirty";
		public final static String VISIBLE = "visible";
		public final static String ACCESS_LEVEL = "calendar_access_level";
		public final static String CALENDAR_COLOR = "calendar_color";
		public final static String OWNER_ACCOUNT = "cal_sync1";
	}

	public final static class Calendars implements CalendarColumns
	{
		public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE, "calendars");
		public final static String CALENDAR_DISPLAY_NAME = "calendar_displayName";
	}

	public interface EventColumns
	{
		public final static String ORIGINAL_SYNC_ID = "original_sync_id";
		public final static String UID_2445 = ORIGINAL_SYNC_ID;
		public final static String ORIGINAL_ID = ORIGINAL_SYNC_ID;
		public final static String syncIdColumn = ORIGINAL_SYNC_ID;
	}

	public interface BaseEventsColumns
	{
		public final static String sourceColumn = EventColumns.ORIGINAL_SYNC_ID;
	}

	public interface EventsColumns
	{
		public final static String accountName = "account_name";
		public final static String accountType = "account_type";
		public final static String dirty = "dirty";
	}

	public final static class Events implements EventColumns
	{
		public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE, "events");
		public final static Uri contentUri = CONTENT_URI;
		public final static String SYNC_DATA = "sync_data1";
		public final static String syncData = SYNC_DATA;
		public final static String EXTENDED_DATA = "sync_data2";
		public final static String PRIVACY = "accessLevel";
		public final static String VISIBILITY = "availability";
	}

	public final static class EntryType
	{
		public final static String syncIdColumn = Events.SYNC_DATA;
	}

	public final static class Instances
	{
		public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE, "instances/when");
	}

	public final static class Reminders
	{
		public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE, "reminders");
		public final static Uri contentUri = CONTENT_URI;
	}

	public final static class Attendees
	{
		public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE, "attendees");
		public final static Uri contentUri = CONTENT_URI;
	}
}
