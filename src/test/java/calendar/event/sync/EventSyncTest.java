/*
 * Checks how iCalendar events from a feed become sync entities and how EventsSource writes,
 * updates and deletes them as calendar provider rows. setUp registers the provider with
 * Robolectric and creates one calendar for the account. The helpers parse VEVENT text into an
 * EventSyncAdapter and wrap it in an anonymous GroupEntity whose key is a digest. Each test stages
 * changes on a new EventsSource and writes them with updateAll. It then reads rows back through
 * the ContentResolver, finding an event by its _sync_id, which is the URL-safe Base64 of the feed
 * address plus "#" and the UID.
 */
package calendar.event.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Base64;

import calendar.sync.CalendarDataSource;
import calendar.sync.EventsSource;
import calendar.sync.IntProperty;
import calendar.sync.SourceEntity;
import calendar.sync.StringProperty;
import calendar.sync.TimeListProperty;
import calendar.sync.TimeProperty;
import calendarprovider.CalendarProviderStandIn;
import entities.GroupEntity;
import entity.Entity;
import mime.MimeParser;
import mime.MimeComponent;
import mime.qp.QuotedPrintableReader;
import provider.CalendarContract;

import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


/**
 * The two sync sides: events read from a feed (EventSyncAdapter) written into the calendar through EventsSource, the
 * way the sync pairs them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventSyncTest
{
	/**
	 * Base of every entry's source; "#" and the UID are appended in feedEvent, group and event, so
	 * all three must agree on the result.
	 */
	private final static String FEED = "http://127.0.0.1:18080/club.ics";

	/**
	 * The first %s is the summary and the second is spliced in just before END:VEVENT, taking
	 * ALARM or "" so the same event can be written with and without a reminder; the tests expect
	 * the accepted optional attendee to read as status 1 and type 2.
	 */
	private final static String GAME = "BEGIN:VEVENT\r\nUID:game\r\nDTSTART;TZID=Europe/Berlin:20250301T190000\r\nDURATION:PT2H\r\n"
		+ "SUMMARY:%s\r\nRRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE;TZID=Europe/Berlin:20250308T190000\r\nORGANIZER:mailto:club@example.org\r\n"
		+ "ATTENDEE;CN=Ann;PARTSTAT=ACCEPTED;ROLE=OPT-PARTICIPANT:mailto:ann@example.org\r\n%sEND:VEVENT\r\n";

	/**
	 * Read as reminder method 1 and 15 minutes, since the trigger fires fifteen minutes before the
	 * start.
	 */
	private final static String ALARM = "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n";

	/**
	 * Date-only start and an end one day later, so the event is all-day and its end is exclusive.
	 */
	private final static String HOLIDAY = "BEGIN:VEVENT\r\nUID:holiday\r\nDTSTART;VALUE=DATE:20250501\r\nDTEND;VALUE=DATE:20250502\r\n"
		+ "SUMMARY:Holiday\r\nEND:VEVENT\r\n";

	/**
	 * Created in setUp; every EventsSource in the tests reads and writes through it.
	 */
	private CalendarDataSource store;

	/**
	 * Id of the only calendar the account has; each EventsSource is bound to it.
	 */
	private long calendarId;

	private ContentResolver resolver;


	@Before
	public void setUp()
	{
		// Must run before feedEvent parses anything, because feedEvent casts the parser's results
		// to VCalendar and VEvent.
		VCalendar.registerAll();
		// Binds the provider class to CalendarContract.AUTHORITY, so both CalendarDataSource and
		// the resolver queries in the helpers reach the same in-memory data.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		store = new CalendarDataSource(RuntimeEnvironment.getApplication(), "feeds", "org.example.account");
		// insertCalendar only queues the row; flushBatches writes it, and only then can
		// getCalendars return it.
		store.insertCalendar("Club", "content://x/1", 0, true, true, null);
		store.flushBatches();
		calendarId = store.getCalendars()[0].id;
	}


	@Test
	public void readsAnEventAsTheSyncReadsIt() throws Exception
	{
		// byName keys the adapter's entries by source name with the package prefix dropped, so
		// each assertion can pick one property.
		Map<String, Entity> game = byName(feedEvent(String.format(GAME, "Home game", ALARM), "game", "d1").getEntries());

		assertEquals("Home game", ((StringProperty) game.get("SyncTextValue:TITLE")).value);
		// Months are zero-based, so 2 is March; 19:00 in Berlin in winter (UTC+1) becomes 18:00
		// UTC.
		assertEquals(utc(2025, 2, 1, 18), ((TimeProperty) game.get("SyncTimeValue:START")).value.toMillis(false));
		assertFalse(((SourceEntity) game.get("SyncBoolValue:IS_ALLDAY")).flag);
		assertEquals("Europe/Berlin", ((StringProperty) game.get("SyncTextValue:TIMEZONE")).value);
		assertEquals("PT2H", ((StringProperty) game.get("SyncTextValue:DURATION")).value);
		assertEquals("FREQ=WEEKLY;COUNT=4", ((StringProperty) game.get("SyncTextValue:RRULE")).value);
		// The excluded occurrence is a week after the start, again 19:00 Berlin, so 18:00 UTC.
		assertEquals(utc(2025, 2, 8, 18), ((TimeListProperty) game.get("SyncTimeListValue:EXDATE")).values.get(0).toMillis(false));
		assertEquals("club@example.org", ((StringProperty) game.get("SyncTextValue:ORGANIZER")).value);
		SyncAlarm alarm = (SyncAlarm) game.get("SyncAlarm");
		assertEquals(1, alarm.getMethod());
		assertEquals(15, alarm.getMinutes());
		SyncAttendee ann = (SyncAttendee) game.get("SyncAttendee");
		assertEquals("ann@example.org", ann.getEmail());
		assertEquals("Ann", ann.getName());
		// ACCEPTED is read as status 1 and OPT-PARTICIPANT as type 2, the values later expected in
		// the attendee rows.
		assertEquals(Integer.valueOf(1), ann.getStatus());
		assertEquals(Integer.valueOf(2), ann.getType());

		Map<String, Entity> holiday = byName(feedEvent(HOLIDAY, "holiday", "d2").getEntries());
		assertTrue(((SourceEntity) holiday.get("SyncBoolValue:IS_ALLDAY")).flag);
		// The exclusive DTEND becomes an all-day Time at midnight UTC of the following day; month
		// 4 is May.
		Time end = ((TimeProperty) holiday.get("SyncTimeValue:END")).value;
		assertTrue(end.allDay);
		assertEquals(utc(2025, 4, 2, 0), end.toMillis(false));
	}


	@Test
	public void writesANewEventWithItsRemindersAndAttendees() throws Exception
	{
		// Both groups are staged on one EventsSource and written by a single updateAll.
		sync(group("game", "d1", String.format(GAME, "Home game", ALARM)), group("holiday", "d2", HOLIDAY));

		try (Cursor game = event("game"))
		{
			assertTrue(game.moveToFirst());
			assertEquals("Home game", string(game, "title"));
			assertEquals(utc(2025, 2, 1, 18), game.getLong(game.getColumnIndex("dtstart")));
			assertEquals("PT2H", string(game, "duration"));
			assertEquals("FREQ=WEEKLY;COUNT=4", string(game, "rrule"));
			assertEquals("Europe/Berlin", string(game, "eventTimezone"));
			// SYNC_DATA carries the group's digest, which the update test later checks for its
			// replacement.
			assertEquals("d1", string(game, CalendarContract.Events.SYNC_DATA));
			assertEquals(1, game.getInt(game.getColumnIndex("hasAlarm")));
			long id = game.getLong(game.getColumnIndex("_id"));
			// The rows helper joins columns with "/", so "15/1" means 15 minutes and method 1.
			assertEquals("15/1", rows(CalendarContract.Reminders.CONTENT_URI, id, "minutes", "method"));
			assertEquals("ann@example.org/Ann/1/2", rows(CalendarContract.Attendees.CONTENT_URI, id, "attendeeEmail", "attendeeName", "attendeeStatus",
				"attendeeType"));
		}
		try (Cursor holiday = event("holiday"))
		{
			assertTrue(holiday.moveToFirst());
			assertEquals(1, holiday.getInt(holiday.getColumnIndex("allDay")));
			// All-day start and end are stored as midnight UTC.
			assertEquals(utc(2025, 4, 1, 0), holiday.getLong(holiday.getColumnIndex("dtstart")));
			assertEquals(utc(2025, 4, 2, 0), holiday.getLong(holiday.getColumnIndex("dtend")));
		}
	}


	@Test
	public void updatesTheRowsOfAChangedEvent() throws Exception
	{
		sync(group("game", "d1", String.format(GAME, "Home game", ALARM)));
		// A window spanning the whole year around the event, unlike the null bounds used
		// elsewhere.
		Time start = new Time("UTC");
		start.set(utc(2025, 0, 1, 0));
		Time end = new Time("UTC");
		end.set(utc(2025, 11, 31, 0));
		EventsSource local = new EventsSource(store, calendarId, start, end);
		// Same UID, so findEntry matches by source, but with a new digest, a new title and no
		// alarm.
		GroupEntity changed = group("game", "d2", String.format(GAME, "Home game (moved)", ""));
		Entity stored = local.findEntry(changed);
		// The stored entry must not report itself as linked to the changed group before update
		// copies the new values in.
		assertFalse(stored.isLinked(changed));
		stored.update(changed);
		// update only stages the change; updateAll writes it to the provider.
		local.updateAll();

		try (Cursor game = event("game"))
		{
			// Still one row, so the event was changed in place and not inserted again.
			assertEquals(1, game.getCount());
			game.moveToFirst();
			assertEquals("Home game (moved)", string(game, "title"));
			assertEquals("d2", string(game, CalendarContract.Events.SYNC_DATA));
			long id = game.getLong(game.getColumnIndex("_id"));
			// The alarm was dropped from the event, so none of its reminder rows remain, while the
			// attendee row is kept.
			assertEquals("", rows(CalendarContract.Reminders.CONTENT_URI, id, "minutes"));
			assertEquals("ann@example.org", rows(CalendarContract.Attendees.CONTENT_URI, id, "attendeeEmail"));
		}
		// With a null event id, rows reads the whole table, so this proves no reminder row was
		// left behind for any event.
		assertEquals("", rows(CalendarContract.Reminders.CONTENT_URI, null, "_id"));
	}


	@Test
	public void deletesTheRowsOfARemovedEvent() throws Exception
	{
		sync(group("game", "d1", String.format(GAME, "Home game", ALARM)), group("holiday", "d2", HOLIDAY));
		EventsSource local = new EventsSource(store, calendarId, null, null);
		// A group with empty text has no children; it only carries the source and digest that
		// findEntry matches on.
		local.removeEntry(local.findEntry(group("game", "d1", "")));
		local.updateAll();

		try (Cursor game = event("game"))
		{
			assertEquals(0, game.getCount());
		}
		try (Cursor holiday = event("holiday"))
		{
			assertEquals(1, holiday.getCount());
		}
		// The holiday has neither reminders nor attendees, so both tables must be empty once the
		// game is gone.
		assertEquals("", rows(CalendarContract.Reminders.CONTENT_URI, null, "_id"));
		assertEquals("", rows(CalendarContract.Attendees.CONTENT_URI, null, "_id"));
	}


	@Test
	public void writingUnchangedEventsReportsNoChange() throws Exception
	{
		sync(group("game", "d1", String.format(GAME, "Home game", ALARM)));
		EventsSource local = new EventsSource(store, calendarId, null, null);
		assertEquals(1, local.getEntries().length);

		// The entry was just written and nothing has changed, so updateAll reports false.
		assertFalse(local.updateAll());
	}


	@Test
	public void aTimeCopiedFromAnotherKindOfValueMatchesNoTime() throws Exception
	{
		// A TimeProperty built from a text property must match neither by matches nor by isLinked
		// against a real START time.
		TimeProperty copy = new TimeProperty(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", "Home game"));
		TimeProperty start = new TimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", new Time("UTC"));

		assertFalse(copy.matches(start));
		assertFalse(copy.isLinked(start));
	}


	/**
	 * Adds the groups to a new EventsSource of the calendar and writes them, as the sync does with new entries.
	 */
	private void sync(GroupEntity... groups) throws Exception
	{
		EventsSource local = new EventsSource(store, calendarId, null, null);
		// The source must start empty, so each test calls this once, before any other write.
		assertEquals(0, local.getEntries().length);
		for (GroupEntity group : groups)
		{
			local.addEntry(group);
		}
		// true means updateAll wrote something.
		assertTrue(local.updateAll());
	}


	private static EventSyncAdapter feedEvent(String vevent, String uid, String digest) throws Exception
	{
		// Wraps the event in a minimal VCALENDAR, because the parser needs the calendar object to
		// find the VEVENT.
		String text = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + vevent + "END:VCALENDAR\r\n";
		VCalendar calendar = (VCalendar) MimeParser.parse(new QuotedPrintableReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 29), 93);
		// Takes the first VEvent; each text passed in holds exactly one.
		MimeComponent event = (MimeComponent) calendar.getComponents(VEvent.class).iterator().next();
		// The source is FEED plus "#" plus the UID, the same string group returns, so findEntry
		// and the _sync_id lookup both line up.
		return new EventSyncAdapter(calendar, (VEvent) event, FEED + "#" + uid, digest, 5);
	}


	/**
	 * The feed's entry of one UID: its events under the source and digest that the feed gives them.
	 */
	private static GroupEntity group(final String uid, final String digest, String vevent) throws Exception
	{
		final Set<Entity> children = new HashSet<Entity>();
		// Empty text gives a group without children, which the removal and update tests use only
		// to find the stored entry.
		if (!vevent.isEmpty())
		{
			children.add(feedEvent(vevent, uid, digest));
		}
		return new GroupEntity()
		{
			public Set<Entity> getChildren() { return children; }
			public String getKey() { return digest; }
			public String getSource() { return FEED + "#" + uid; }
			public int getRevision() { return 5; }
			public void update(Entity entity) { }
			// Matching is by source equality only, so a group with a different digest still finds
			// the stored event.
			public boolean matches(Entity entity) throws Exception { return getSource().equals(entity.getSource()); }
			public boolean isLinked(Entity entity) { return false; }
			public boolean hasFlag(int flag) { return false; }
			public String resolveKey(String key) { return null; }
			public boolean isActive() { return false; }
		};
	}


	private static Map<String, Entity> byName(Entity[] entries) throws Exception
	{
		Map<String, Entity> result = new HashMap<String, Entity>();
		for (Entity entry : entries)
		{
			// Alarm and attendee sources carry a suffix after their class name; the regex cuts it
			// off, so a later alarm or attendee would overwrite an earlier one in the map.
			result.put(entry.getSource().replace("org.dmfs.sync.entities.calendar.", "").replaceAll("^(SyncAlarm|SyncAttendee).*", "$1"), entry);
		}
		return result;
	}


	private Cursor event(String uid)
	{
		// URL-safe Base64 without line breaks of the source, which is the form the _sync_id column
		// holds.
		String syncId = Base64.encodeToString((FEED + "#" + uid).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		return resolver.query(CalendarContract.Events.CONTENT_URI, null, "_sync_id=?", new String[] { syncId }, null);
	}


	/**
	 * The given columns of the rows of an event (or of all rows), "/" between values and "," between rows.
	 */
	private String rows(Uri uri, Long eventId, String... columns)
	{
		StringBuilder result = new StringBuilder();
		// A null id means no selection and so every row of the table.
		try (Cursor c = resolver.query(uri, columns, eventId == null ? null : "event_id=?", eventId == null ? null : new String[] { eventId.toString() }, null))
		{
			while (c.moveToNext())
			{
				for (int i = 0; i < columns.length; ++i)
				{
					// The first column of each row is prefixed by "," except on the first row, and
					// later columns by "/"; for example two reminders give "15/1,30/1", and no
					// rows give "".
					result.append(i == 0 ? (c.isFirst() ? "" : ",") : "/").append(c.getString(i));
				}
			}
		}
		return result.toString();
	}


	private static String string(Cursor c, String column)
	{
		return c.getString(c.getColumnIndex(column));
	}


	private static long utc(int year, int month, int day, int hour)
	{
		Time time = new Time("UTC");
		// Time.set takes second, minute, hour, day, month and year, with the month zero-based;
		// using UTC means no daylight shift applies.
		time.set(0, 0, hour, day, month, year);
		return time.toMillis(false);
	}
}
