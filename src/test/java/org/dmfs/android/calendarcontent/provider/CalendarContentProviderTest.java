/*
 * Tests CalendarContentProvider through the ContentResolver, with a local HTTP server on port
 * 18080 that serves files from stubs/data and records every request. Pages download in the
 * background, so a query can come back empty at first; the sections helper polls with await until
 * titles appear. The request log lets tests count downloads and see the ETag sent. The tests cover
 * sections, items, sub-pages, most-popular pages, starring, the subscription id, icon scaling,
 * posting of analytics batches, and the cache refresh with a 304.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.schedjoules.analytics.Analytics;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscriptionId;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


/**
 * The catalogue jobs of {@link CalendarContentProvider} through the ContentResolver, with the replacement server serving stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarContentProviderTest
{
	/**
	 * The start page's local id is its item id; an item found on a page gets the page's id in the upper 32 bits.
	 */
	private final static long START = 1;
	/**
	 * Item 101 found on the start page (id 1), so 1 in the upper 32 bits: 4294967296 + 101 =
	 * 4294967397.
	 */
	private final static long HOLIDAYS_US = (1L << 32) + 101;
	/**
	 * Item 20 found on the start page; it is itself a page, and its own sections are read under
	 * this id.
	 */
	private final static long FOOTBALL = (1L << 32) + 20;
	/**
	 * No upper bits, so it is used here as a page id asked for directly.
	 */
	private final static long WEATHER = 30;

	/**
	 * The replacement server, keeping "METHOD path?query If-None-Match" of each request.
	 */
	private static class Server extends LocalServer
	{
		/**
		 * Server threads add to the list while the test thread reads it, hence the synchronized
		 * list.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());


		Server() throws IOException
		{
			// Serves the files under stubs/data on port 18080.
			super(new File("stubs/data"), 18080);
		}


		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			// getFirst gives null when there is no If-None-Match, so such an entry ends in "
			// null"; count matches by prefix, so a test can ignore the query tail or the header.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("If-None-Match"));
			super.handle(exchange);
		}


		int count(String start)
		{
			int result = 0;
			// Iterates over a copy, because iterating a synchronized list directly while the
			// server is adding to it is not guarded.
			for (String request : new ArrayList<String>(requests))
			{
				result += request.startsWith(start) ? 1 : 0;
			}
			return result;
		}
	}

	private Server server;
	private Context context;
	private ContentResolver resolver;


	@Before
	public void setUp() throws IOException
	{
		server = new Server();
		server.start();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// At most 200 polls 50 ms apart, about ten seconds, before the test fails.
		for (int i = 0; i < 200; i++)
		{
			if (condition.getAsBoolean())
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}


	/**
	 * Returns one column of each row of a query, joined by commas.
	 */
	private String column(Uri uri, String column)
	{
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// null tells a failed query apart from a query with no rows, which gives "".
		if (cursor == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		while (cursor.moveToNext())
		{
			result.append(result.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
		}
		cursor.close();
		return result.toString();
	}


	/**
	 * Returns the titles of the sections of a page, waiting for its download.
	 */
	private String sections(final long page) throws InterruptedException
	{
		final Uri uri = ContentUris.withAppendedId(ContentItem.getSectionContentUri(context), page);
		// Polls until the query returns at least one title, meaning the page has been downloaded
		// and stored.
		await("the sections of " + page, () -> {
			String titles = column(uri, "title");
			return titles != null && !titles.isEmpty();
		});
		return column(uri, "title");
	}


	private long sectionId(long page, int position)
	{
		Cursor cursor = resolver.query(ContentUris.withAppendedId(ContentItem.getSectionContentUri(context), page), null, null, null, null);
		// The position is the section's order on the page; the result of moveToPosition is not
		// checked, so the page must already be loaded.
		cursor.moveToPosition(position);
		long result = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		cursor.close();
		return result;
	}


	@Test
	public void startPageGivesItsSections() throws InterruptedException
	{
		assertEquals("Holidays,Sports", sections(0));
		// Exactly one start-page download, with locale and location; the trailing u= value is not
		// compared.
		assertEquals(1, server.count("GET /pages/start.json?locale=en&location=US&u="));
	}


	@Test
	public void sectionItemsAreThePagesAndCalendarsOfASection() throws InterruptedException
	{
		// Asking for page 0 loads the start page, whose sections are then read under START.
		sections(0);
		Uri holidays = ContentUris.withAppendedId(Section.getItemsContentUri(context), sectionId(START, 0));
		Uri sports = ContentUris.withAppendedId(Section.getItemsContentUri(context), sectionId(START, 1));

		assertEquals("Holidays in the United States,Holidays in Germany", column(holidays, "title"));
		assertEquals("calendar,calendar", column(holidays, "type"));
		assertEquals("Football", column(sports, "title"));
		assertEquals("page", column(sports, "type"));
	}


	@Test
	public void itemsGiveOneItemAndASubPagesSections() throws InterruptedException
	{
		sections(0);

		assertEquals("Holidays in the United States", column(ContentUris.withAppendedId(ContentItem.getContentUri(context), HOLIDAYS_US), "title"));
		assertEquals("US", column(ContentUris.withAppendedId(ContentItem.getContentUri(context), HOLIDAYS_US), "country"));
		// The sub-page's sections need their own download, which is requested without a location.
		assertEquals("Leagues,Cups", sections(FOOTBALL));
		assertEquals("Premier League", column(ContentUris.withAppendedId(Section.getItemsContentUri(context), sectionId(FOOTBALL, 0)), "title"));
		assertEquals(1, server.count("GET /pages/20.json?locale=en&u="));
	}


	@Test
	public void aPageWithASectionTitleAndNoNameGivesItsSections() throws InterruptedException
	{
		assertEquals("Forecasts", sections(WEATHER));
		assertEquals("Weather", column(ContentUris.withAppendedId(ContentItem.getContentUri(context), WEATHER), "title"));
	}


	@Test
	public void mostPopularGivesThatManyPages()
	{
		// The trailing 2 limits the result to two pages.
		Uri uri = Uri.withAppendedPath(ContentItem.getContentUri(context), "most_popular/2");

		assertEquals("Football,Weather", column(uri, "title"));
		assertEquals("page,page", column(uri, "type"));
		// twelve asked for, in the country of the content location, not in the language
		assertEquals(1, server.count("GET /pages/most_popular.json?top=12&locale=en&location=US&u="));
	}


	@Test
	public void starringACalendarAddsItToTheStarredAndAPageRefusesIt() throws InterruptedException
	{
		sections(0);
		ContentValues starred = new ContentValues();
		starred.put("starred", 1);

		assertEquals(1, resolver.update(ContentUris.withAppendedId(ContentItem.getContentUri(context), HOLIDAYS_US), starred, null, null));
		// Starring a page updates no row, so only the calendar appears among the starred.
		assertEquals(0, resolver.update(ContentUris.withAppendedId(ContentItem.getContentUri(context), FOOTBALL), starred, null, null));
		assertEquals("Holidays in the United States", column(Uri.withAppendedPath(ContentItem.getContentUri(context), "starred"), "title"));
	}


	@Test
	public void subscriptionIdIsTheOneTheCatalogueNames() throws InterruptedException
	{
		sections(0);

		assertEquals("catalogue.subscription.monthly", column(SubscriptionId.getContentUri(context), "subscription_id"));
	}


	@Test
	public void iconIsDownloadedAndScaled() throws Exception
	{
		sections(0);
		long icon = Long.parseLong(column(ContentUris.withAppendedId(ContentItem.getContentUri(context), HOLIDAYS_US), "icon_id"));
		Uri uri = CalendarContentContract.getUriProvider(context).getUri(null).buildUpon().appendPath("icon").appendPath(Long.toString(icon))
			.appendQueryParameter("blocking", "true").build();

		Bitmap bitmap;
		try (InputStream in = resolver.openInputStream(uri))
		{
			bitmap = BitmapFactory.decodeStream(in);
		}
		// 200x100 fitted into 96x96
		assertEquals(96, bitmap.getWidth());
		// 200 by 100 fitted into 96 by 96 scales by 96/200 = 0.48, and 100 × 0.48 gives 48.
		assertEquals(48, bitmap.getHeight());
	}


	@Test
	public void analyticsHitsArePostedInABatch() throws Exception
	{
		// starts the provider, which listens for complete batches
		resolver.query(SubscriptionId.getContentUri(context), null, null, null, null).close();
		// Exactly BATCH_SIZE hits, enough to complete one batch and trigger a single post.
		for (int i = 0; i < Analytics.BATCH_SIZE; i++)
		{
			Analytics.track(new JSONObject().put("screen", "page " + i));
		}

		await("the batch", () -> !server.getPosts().isEmpty());
		LocalServer.Post post = server.getPosts().get(0);
		JSONObject batch = new JSONObject(new String(post.body, "UTF-8"));
		assertEquals("/collect/", post.path);
		assertEquals(Analytics.BATCH_SIZE, batch.getJSONArray("hits").length());
		assertEquals("page 0", batch.getJSONArray("hits").getJSONObject(0).getString("screen"));
		assertEquals(context.getPackageName(), batch.getJSONObject("system").getString("package_name"));
		// The hits are cleared only after the post, so waiting for that keeps them from leaking
		// into later tests.
		await("the commit", () -> Analytics.getHits().isEmpty());
	}


	@Test
	public void cachedCopyIsUsedWithinTheRefreshIntervalAndA304KeepsIt() throws InterruptedException
	{
		sections(0);
		assertEquals("Holidays,Sports", sections(0));
		// Gives any background download time to start, so a count of 1 proves the cached copy was
		// used.
		Thread.sleep(200);
		assertEquals(1, server.count("GET /pages/start.json"));

		// the refresh interval has passed
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("org.dmfs.calendarcontent.db").getPath(), null,
			SQLiteDatabase.OPEN_READWRITE);
		// Moves the last download an hour back so that the refresh interval counts as passed on
		// the next query.
		db.execSQL("update content_items set last_download_time = ? where _id = ?", new Object[] { System.currentTimeMillis() - 3600000L, START });
		db.close();
		final Uri start = ContentUris.withAppendedId(ContentItem.getContentUri(context), START);
		sections(0);

		// Waits until the stored download time falls within the last minute, meaning the refresh
		// has finished.
		await("the refresh", () -> Long.parseLong(column(start, "last_download_time")) > System.currentTimeMillis() - 60000L);
		assertEquals(2, server.count("GET /pages/start.json"));
		// The last request sent the stored ETag in quotes as If-None-Match.
		assertTrue(server.requests.get(server.requests.size() - 1).endsWith(" \"" + column(start, "etag") + "\""));
		// -1 means no failure was recorded, so the 304 counted as success and the cached sections
		// stay in place.
		assertEquals("-1", column(start, "last_fail_time"));
		assertEquals("Holidays,Sports", sections(0));
	}
}
