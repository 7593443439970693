package calendar.sync;

import android.content.Context;

import calendarprovider.CalendarProviderStandIn;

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
		CalendarDataSource other = new CalendarDataSource(context, "other", "org.example.account");
		other.insertCalendar("Other", "content://x/2", 0, true, true, null);
		other.flushBatches();
	}


	@Test
	public void createsChangesAndDeletesTheCalendarsOfItsAccount()
	{
		source.insertCalendar("Holidays", "content://x/1", 0xff00ff00, true, true, "sports");
		assertTrue(source.flushBatches());

		CalendarDataSource.CalendarInfo calendar = source.getCalendarBySyncId("content://x/1");
		assertEquals("Holidays", calendar.name);
		assertEquals(0xff00ff00, calendar.color);
		assertTrue(calendar.syncEvents);
		assertEquals("sports", calendar.syncData);
		assertNull(calendar.ownerAccount);
		assertEquals(1, source.getCalendars().length);

		source.updateEventTitle(calendar.id, "Feiertage");
		source.updateSyncEvents(calendar.id, false);
		source.updateSyncId(calendar.id, "", false);
		source.flushBatches();
		calendar = source.getCalendars()[0];
		assertEquals("Feiertage", calendar.name);
		assertFalse(calendar.syncEvents);
		assertEquals("", calendar.ownerAccount);

		source.deleteEvent(calendar.id);
		source.flushBatches();
		assertEquals(0, source.getCalendars().length);
	}
}
