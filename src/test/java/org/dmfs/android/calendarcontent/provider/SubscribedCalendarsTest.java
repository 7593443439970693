/*
 * Exercises subscriptions, the payment status and the catalogue lock through the ContentResolver.
 * The catalogue comes from a LocalServer on port 18080 serving stubs/data, and
 * CalendarProviderStandIn answers the CALENDAR authority. setUp starts the server, grants calendar
 * permissions and declares a sync adapter for the account type. tearDown stops the server and
 * clears recorded purchases. Each test loads the start page through loadCatalogue, subscribes with
 * subscribe, and compares the Calendars table, the subscription row or the payment status, read
 * back as text through rows. The free field, read by the server's handler on each request, decides
 * whether the start page loses its app_subscription_identifier entry.
 */
package org.dmfs.android.calendarcontent.provider;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import calendarprovider.CalendarProviderStandIn;
import localserver.LocalServer;
import solmemex.AccountHelper;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import start.SyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;


/**
 * Subscribing to catalogue calendars, the payment status and the licence gate of {@link CalendarContentProvider}, through the ContentResolver, with
 * the replacement server serving stubs/data and the calendar provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribedCalendarsTest
{
	/**
	 * The value is above the int range, so ContentValues stores it as a Long; subscribe sends it
	 * as calendar_item_id.
	 */
	private final static long HOLIDAYS_US = (1L << 32) + 101;
	/**
	 * CalendarProviderStandIn is registered under this authority in setUp, and the periodic syncs,
	 * sync requests and SyncManager.sync calls below all use it too.
	 */
	private final static String CALENDAR = CalendarProviderStandIn.AUTHORITY;

	/**
	 * A new server is made for each test and stopped in tearDown; its port is fixed because the
	 * expected feed URLs contain it.
	 */
	private LocalServer server;
	/**
	 * Whether the server's start page names no app subscription identifier.
	 */
	private boolean free;
	private Context context;
	private ContentResolver resolver;


	@Before
	public void setUp() throws IOException
	{
		server = new LocalServer(new File("stubs/data"), 18080)
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// While free is false every request goes to the plain file handler, and while it
				// is true only the start page is rewritten.
				if (!free || !"/pages/start.json".equals(exchange.getRequestURI().getPath()))
				{
					super.handle(exchange);
					return;
				}
				// The regex removes the key, its value up to the next comma and that comma, so an
				// entry such as "app_subscription_identifier": "x", disappears and the rest of the
				// JSON stays valid; the entry needs a following comma to match.
				byte[] page = new String(Files.readAllBytes(Paths.get("stubs/data/pages/start.json")), "UTF-8")
					.replaceAll("\"app_subscription_identifier\"[^,]*,", "").getBytes("UTF-8");
				// The length is taken from the encoded bytes, so multi-byte UTF-8 characters are
				// counted correctly.
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		}.start();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CALENDAR);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// The constructor arguments mean the adapter is user-visible and does not support
		// uploading.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
			new SyncAdapterType(CALENDAR, context.getString(org.dmfs.android.calendarcontent.R.string.org_dmfs_android_calendarcontent_account_type), true,
				false) });
	}


	@After
	public void tearDown()
	{
		server.stop();
		// Purchases are kept in static BillingClient state, so without this a purchase recorded by
		// one test would unlock the catalogue in the next.
		BillingClient.clearPurchases();
	}


	/**
	 * Loads the catalogue's start page, waiting for its download.
	 */
	private void loadCatalogue() throws InterruptedException
	{
		// Polls the section with id 0 until its query returns at least one row.
		Uri start = ContentUris.withAppendedId(ContentItem.getSectionContentUri(context), 0);
		// 200 tries with 50 ms sleeps wait about 10 seconds before failing the test.
		for (int i = 0; i < 200; i++)
		{
			Cursor cursor = resolver.query(start, null, null, null, null);
			// A null cursor counts as empty, so a provider that gives no cursor yet is polled
			// again.
			int count = cursor == null ? 0 : cursor.getCount();
			if (cursor != null)
			{
				cursor.close();
			}
			if (count > 0)
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("the start page was not loaded");
	}


	/**
	 * Inserts an enabled, syncing subscription to HOLIDAYS_US in opaque blue with the given alarm,
	 * which may be null. It returns the subscription URI, and the tests later find that URI as the
	 * created calendar's _sync_id.
	 */
	private Uri subscribe(String alarm)
	{
		ContentValues values = new ContentValues();
		values.put("calendar_item_id", HOLIDAYS_US);
		values.put("calendar_name", "US holidays");
		values.put("calendar_color", 0xff0000ff);
		values.put("alarm", alarm);
		values.put("calendar_enabled", 1);
		values.put("sync_enabled", 1);
		return resolver.insert(SubscribedCalendars.getContentUri(context), values);
	}


	/**
	 * Returns the given columns of each row of a query in the order of the first, "|" between columns and "\n" after each row, or null for no
	 * cursor.
	 */
	private String rows(Uri uri, String... projection)
	{
		Cursor cursor = resolver.query(uri, projection, null, null, "1");
		if (cursor == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		while (cursor.moveToNext())
		{
			for (int i = 0; i < projection.length; ++i)
			{
				// getString turns numbers into text, so colours appear as signed decimal ints:
				// 0xff0000ff becomes -16776961, the same text the tests get by concatenating the
				// int.
				result.append(i == 0 ? "" : "|").append(cursor.getString(i));
			}
			result.append('\n');
		}
		cursor.close();
		return result.toString();
	}


	private String calendars()
	{
		// Not filtered by account, so an empty string means there is no calendar at all.
		return rows(Calendars.CONTENT_URI, "account_type", "_sync_id", "name", "calendar_color", "sync_events");
	}


	private String uid()
	{
		// The default shared preferences file is the package name plus _preferences; the UID
		// appears in feed URLs as the u parameter.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", 0).getString("UID", null);
	}


	private Account account()
	{
		return AccountHelper.getAccount(context);
	}


	@Test
	public void subscribingCreatesACalendarThatFillsWithTheFeedsEventsWhenTheCatalogueNamesNoSubscription() throws Exception
	{
		// free must be set before loadCatalogue, because the handler reads it when the start page
		// is fetched.
		free = true;
		loadCatalogue();

		Uri subscription = subscribe("15");

		// One calendar of the account is expected, with the subscription URI as _sync_id, the
		// inserted name and colour, and sync_events 1.
		assertEquals(account().type + "|" + subscription + "|US holidays|" + 0xff0000ff + "|1\n", calendars());
		assertEquals(1, ContentResolver.getPeriodicSyncs(account(), CALENDAR).size());
		// The URL carries the catalogue name, the UID as u and the alarm value as al.
		assertEquals("http://127.0.0.1:18080/calendars/sample.ics?calendar=holidays-us&u=" + uid() + "&al=15\n", rows(subscription, "url"));

		// The sync runs directly, so the events are fetched from the local server before the
		// Events query below.
		SyncManager.sync(account(), CALENDAR);

		// rows sorts by the first column, so titles come in alphabetical order.
		assertEquals("Community meetup\nMidsummer\nNew Year's Day\n", rows(Events.CONTENT_URI, "title"));
	}


	@Test
	public void updatingTheAlarmNameAndColourUpdatesTheCalendarAChangedAlarmForcesASyncAndDeletingRemovesIt() throws Exception
	{
		free = true;
		loadCatalogue();
		Uri subscription = subscribe("15");
		ContentValues values = new ContentValues();
		values.put("calendar_name", "Holidays");
		values.put("calendar_color", 0xff00ff00);

		assertEquals(1, resolver.update(subscription, values, null, null));
		assertEquals(account().type + "|" + subscription + "|Holidays|" + 0xff00ff00 + "|1\n", calendars());
		// A change to the name and colour alone updates the calendar but requests no sync.
		assertEquals(0, ShadowContentResolver.getStatus(account(), CALENDAR).syncRequests);

		// values still holds the same name and colour, so only the alarm differs; this change
		// brings one sync request and a new al parameter.
		values.put("alarm", "30");
		assertEquals(1, resolver.update(subscription, values, null, null));
		assertEquals(1, ShadowContentResolver.getStatus(account(), CALENDAR).syncRequests);
		assertTrue(rows(subscription, "url").endsWith("&al=30\n"));

		assertEquals(1, resolver.delete(subscription, null, null));
		assertEquals("", calendars());
		// After the delete, the subscription URI yields no cursor, so rows returns null.
		assertNull(rows(subscription, "url"));
	}


	@Test
	public void paymentStatusIsNoneOrAFreeTrialThatAnUpdateStartsForOneHour() throws Exception
	{
		String[] status = { PaymentStatus.PAYMENT_PROCESSOR, PaymentStatus.EXPIRATION_TIME };

		// no catalogue has named a subscription yet
		assertEquals("None|-1\n", rows(PaymentStatus.getContentUri(context), status));
		loadCatalogue();
		// Once the catalogue names a subscription, the status has no row until a trial or purchase
		// exists.
		assertEquals("", rows(PaymentStatus.getContentUri(context), status));

		long before = System.currentTimeMillis();
		assertEquals(1, startTrial());
		String[] row = rows(PaymentStatus.getContentUri(context), status).trim().split("\\|");
		assertEquals("FreeTrial", row[0]);
		// The expiry must lie one hour (3600000 ms) after a moment between before and the return
		// of the update, e.g. before 1000 gives at least 3601000.
		assertTrue(Long.parseLong(row[1]) >= before + 3600000L && Long.parseLong(row[1]) <= System.currentTimeMillis() + 3600000L);
		// it runs already
		assertEquals(0, startTrial());
	}


	/**
	 * Subscribes under the catalogue that names a subscription, then asks for the feed URL as the sync adapter does.
	 */
	private String feedUrlUnder(Runnable payment) throws Exception
	{
		// The order matters: the catalogue naming a subscription is loaded first, and payment runs
		// before subscribing. free stays false here, so the start page is served unchanged.
		loadCatalogue();
		payment.run();
		// A null alarm, so the expected URL has no al parameter.
		Uri subscription = subscribe(null);
		return rows(subscription, "url");
	}


	@Test
	public void lockedCatalogueDisablesAndRemovesTheCalendarsAndGivesNoFeedUrl() throws Exception
	{
		// With no payment the URL query gives no cursor, and the new subscription leaves neither a
		// calendar nor a row behind.
		assertNull(feedUrlUnder(() -> {}));
		assertEquals("", calendars());
		assertEquals("", rows(SubscribedCalendars.getContentUri(context), "_id"));
	}


	@Test
	public void runningTrialUnlocksTheCatalogue() throws Exception
	{
		String url = feedUrlUnder(this::startTrial);
		assertEquals("http://127.0.0.1:18080/calendars/sample.ics?calendar=holidays-us&u=" + uid() + "\n", url);
	}


	@Test
	public void expiredTrialLocksTheCatalogue() throws Exception
	{
		assertNull(feedUrlUnder(() -> {
			startTrial();
			// it started two hours ago
			SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
			// Subtracting 7200000 ms puts the stored trial start outside the one-hour window;
			// commit writes at once, before subscribe runs.
			preferences.edit().putLong("free_trial", preferences.getLong("free_trial", 0) - 7200000L).commit();
		}));
		assertEquals("", calendars());
	}


	@Test
	public void recordedPurchaseUnlocksTheCatalogue() throws Exception
	{
		// A recorded subscription purchase unlocks the feed URL.
		assertTrue(feedUrlUnder(() -> BillingClient.recordPurchase(BillingClient.SkuType.SUBS, "com.schedjoules.subscription.google.monthly"))
			.startsWith("http://127.0.0.1:18080/calendars/sample.ics"));
		// A purchase reports its processor with expiry -1.
		assertEquals("Google|-1\n", rows(PaymentStatus.getContentUri(context), PaymentStatus.PAYMENT_PROCESSOR, PaymentStatus.EXPIRATION_TIME));
	}


	/**
	 * Returns the update count: 1 when a trial starts, and 0 while one is already running.
	 */
	private int startTrial()
	{
		ContentValues trial = new ContentValues();
		trial.put(PaymentStatus.PAYMENT_PROCESSOR, "FreeTrial");
		return resolver.update(PaymentStatus.getContentUri(context), trial, null, null);
	}
}
