/*
 * Tests the WebCals helpers of SolmeMexProvider by checking the Calendars rows they leave in
 * CalendarProviderStandIn, registered under com.android.calendar. setUp declares the sync adapter
 * for the webcal account type, queries WebCals once and keeps the account of that type that then
 * exists. Each test adds, disables, enables, updates or deletes feed subscriptions, then compares
 * the account's calendars, rendered as one string by calendars(), the subscription rows and the
 * periodic syncs. The last test registers SolmeMexProvider again to check its start-up clean-up.
 */
package org.dmfs.android.webcalsdk.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;

import java.net.URI;

import calendarprovider.CalendarProviderStandIn;

import org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class SolmeMexProviderTest
{
	/**
	 * The authority of the calendar provider and also of the sync adapter and periodic syncs
	 * checked below.
	 */
	private final static String AUTHORITY = "com.android.calendar";

	private Context context;
	private ContentResolver resolver;
	/**
	 * calendars() filters by this account's name and type.
	 */
	private Account account;


	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, AUTHORITY);
		String type = context.getString(org.dmfs.android.calendarcontent.R.string.org_dmfs_android_webcalsdk_account_type);
		// as Android does from the sync adapter's declaration
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(AUTHORITY, type, true, false) });
		// the first call starts the provider, which creates the account
		resolver.query(WebCals.getContentUri(context), null, null, null, null).close();
		// Index 0 throws if no account of the type exists, so setUp itself fails when the provider
		// made none.
		account = AccountManager.get(context).getAccountsByType(type)[0];
	}


	/**
	 * Returns name, colour, access level, sync_events and _sync_id of each calendar of the account, in that order.
	 */
	private String calendars()
	{
		// Ordered by _id, so calendars appear in creation order. Colour, access level and
		// sync_events are read as ints.
		Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] { "name", "calendar_color", "calendar_access_level", "sync_events", "_sync_id" },
			"account_name=? and account_type=?", new String[] { account.name, account.type }, "_id");
		StringBuilder result = new StringBuilder();
		while (c.moveToNext())
		{
			// Each calendar ends with ';', for example Holidays,-16776961,200,1,<feed URI>; for an
			// opaque blue calendar.
			result.append(c.getString(0)).append(',').append(c.getInt(1)).append(',').append(c.getInt(2)).append(',').append(c.getInt(3)).append(',')
				.append(c.getString(4)).append(';');
		}
		c.close();
		return result.toString();
	}


	@Test
	public void subscribeCreatesAReadOnlyCalendarAndSchedulesTheSync()
	{
		Uri feed = WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/feeds/sample.ics"), "Holidays", 0xff0000ff);

		// The first subscription gets item id 1.
		assertEquals(WebCals.getItemContentUri(context, 1).toString(), feed.toString());
		// 200 is CalendarContract's read access level, so the calendar is read-only; its _sync_id
		// is the subscription URI.
		assertEquals("Holidays," + 0xff0000ff + ",200,1," + feed + ";", calendars());
		// The period is in seconds, so 7200 is two hours.
		assertEquals(7200, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
	}


	@Test
	public void subscribingAgainReenablesTheSubscription()
	{
		Uri feed = WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/a.ics"), "A", 1);
		WebCals.disableCalendar(context, feed);
		// A disabled subscription keeps no calendar.
		assertEquals("", calendars());

		// Adding the same URL again returns the same URI. The null name keeps "A", while the
		// colour becomes 2.
		assertEquals(feed, WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/a.ics"), null, 2));

		assertEquals("A,2,200,1," + feed + ";", calendars());
		Cursor rows = resolver.query(WebCals.getContentUri(context), null, null, null, null);
		// Still a single subscription row, with no duplicate for the repeated URL.
		assertEquals(1, rows.getCount());
		rows.close();
	}


	@Test
	public void changesRenameRecolourAndSwitchTheCalendar()
	{
		Uri feed = WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/a.ics"), "A", 1);
		ContentValues values = new ContentValues();
		values.put(WebCals.CALENDAR_NAME, "B");
		values.put(WebCals.CALENDAR_COLOR, 3);
		values.put(WebCals.SYNC_ENABLED, 0);
		assertTrue(WebCals.updateCalendar(context, feed, values));
		// SYNC_ENABLED 0 shows up as sync_events 0.
		assertEquals("B,3,200,0," + feed + ";", calendars());

		WebCals.disableCalendar(context, feed);
		assertEquals("", calendars());
		WebCals.enableCalendar(context, feed);
		// The calendar comes back with the updated name, colour and sync flag, so these survive
		// the disabled state.
		assertEquals("B,3,200,0," + feed + ";", calendars());
	}


	@Test
	public void removeDeletesTheCalendarAndReadGivesTheRows()
	{
		Uri a = WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/a.ics"), "A", 1);
		Uri b = WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/b.ics"), "B", 2);

		// Only a's calendar and row go; b keeps both.
		assertTrue(WebCals.delCalendar(context, a));

		assertEquals("B,2,200,1," + b + ";", calendars());
		Cursor all = resolver.query(WebCals.getContentUri(context), new String[] { WebCals.SOLMEMEX_URL }, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
		// Querying an item URI returns that subscription's name and URL.
		Cursor one = resolver.query(b, new String[] { WebCals.CALENDAR_NAME, WebCals.SOLMEMEX_URL }, null, null, null);
		assertTrue(one.moveToFirst());
		assertEquals("B", one.getString(0));
		assertEquals("http://127.0.0.1:18080/b.ics", one.getString(1));
		one.close();
	}


	@Test
	public void startRemovesCalendarsWithoutSubscriptionAndSchedulesTheSync()
	{
		Uri a = WebCals.addCalendar(context, URI.create("http://127.0.0.1:18080/a.ics"), "A", 1);
		ContentValues stale = new ContentValues();
		stale.put("account_name", account.name);
		stale.put("account_type", account.type);
		stale.put("name", "Stale");
		stale.put("_sync_id", WebCals.getItemContentUri(context, 99).toString());
		// This calendar's _sync_id points at item 99, which has no subscription row. It is
		// inserted as a sync adapter, which CalendarContract requires for writing account columns.
		resolver.insert(Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), stale);
		// the account is removed, and Android drops its sync settings with it
		AccountManager.get(context).removeAccountExplicitly(account);
		ContentResolver.removePeriodicSync(account, AUTHORITY, new Bundle());
		ContentResolver.setIsSyncable(account, AUTHORITY, 0);

		// Registering SolmeMexProvider again creates a new instance, whose start-up is expected to
		// drop the stale calendar, recreate the account and reschedule the periodic sync.
		Robolectric.setupContentProvider(SolmeMexProvider.class, "org.dmfs.android.calendarcontent.webcalprovider");

		assertEquals("A,1,200,1," + a + ";", calendars());
		// The account exists again under the same type.
		assertNotNull(AccountManager.get(context).getAccountsByType(account.type)[0]);
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());
	}
}
