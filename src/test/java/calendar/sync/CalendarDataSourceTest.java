/*
 * Tests CalendarDataSource against the calendar provider registered with Robolectric: it creates,
 * changes and deletes calendars of one account, and writes events by source id. Every change is
 * queued and reaches the provider only when flushBatches runs. setUp also gives another data
 * source of the same account type its own calendar, so the tests show that each source sees only
 * its own calendars.
 */
package calendar.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import calendarprovider.CalendarProviderStandIn;
import provider.CalendarContract.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class CalendarDataSourceTest
{
	private CalendarDataSource source;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		source = new CalendarDataSource(context, "feeds", "org.example.account");
		// A different account name, so its calendar must not appear in source.getCalendars, which
		// the count of 1 below checks.
		CalendarDataSource other = new CalendarDataSource(context, "other", "org.example.account");
		other.insertCalendar("Other", "content://x/2", 0, true, true, null);
		other.flushBatches();
	}


	@Test
	public void createsChangesAndDeletesTheCalendarsOfItsAccount()
	{
		source.insertCalendar("Holidays", "content://x/1", 0xff00ff00, true, true, "sports");
		// flushBatches returns true once queued operations have been written.
		assertTrue(source.flushBatches());

		CalendarDataSource.CalendarInfo calendar = source.getCalendarBySyncId("content://x/1");
		assertEquals("Holidays", calendar.name);
		assertEquals(0xff00ff00, calendar.color);
		assertTrue(calendar.syncEvents);
		assertEquals("sports", calendar.syncData);
		assertNull(calendar.ownerAccount);
		assertEquals(1, source.getCalendars().length);

		source.updateTitle(calendar.id, "Feiertage");
		source.updateSyncEvents(calendar.id, false);
		// After this call the owner account reads back as "", not null.
		source.updateSyncId(calendar.id, "", false);
		source.flushBatches();
		calendar = source.getCalendars()[0];
		assertEquals("Feiertage", calendar.name);
		assertFalse(calendar.syncEvents);
		assertEquals("", calendar.ownerAccount);

		source.deleteCalendar(calendar.id);
		source.flushBatches();
		assertEquals(0, source.getCalendars().length);
	}


	@Test
	public void updatesAnEventBySourceIdLeavingItsSyncId() throws Exception
	{
		source.insertCalendar("Holidays", "content://x/1", 0, true, true, null);
		source.flushBatches();
		// Event operations work on the calendar set here, so it must be set before
		// getEventBySourceId.
		source.setCalendarId(source.getCalendars()[0].id);
		EventOperation insert = source.getEventBySourceId("http://x/feed#a");
		insert.insert("http://x/feed#a", "d1", false).withValue("title", "A");
		insert.execute();
		source.flushBatches();

		EventOperation update = source.getEventBySourceId("http://x/feed#a");
		// A null source id on update leaves the stored _sync_id alone, while the digest "d2" and
		// the title are replaced.
		update.update(null, "d2", false).withValue("title", "B");
		update.execute();
		source.flushBatches();

		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI, new String[] { "_sync_id", "sync_data1", "title" },
			null, null, null);
		assertTrue(c.moveToFirst());
		// The row keeps the Base64 sync id from the insert, which proves the update neither moved
		// nor duplicated the event.
		assertEquals(Base64.encodeToString("http://x/feed#a".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + "|d2|B",
			c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		assertFalse(c.moveToNext());
		c.close();
	}
}
