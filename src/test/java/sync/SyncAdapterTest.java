/*
 * Runs SyncManager.sync end to end and checks the rows it leaves and its SyncResult counters. The
 * data comes from an iCalendar feed that a local HTTP server serves from a temporary folder, and
 * it lands in a calendar content provider kept in SQLite. setUp registers the provider and the
 * sync adapter type, copies the feed resource and starts the server. It then subscribes a webcal
 * calendar to the feed, and the first account of the app's type is the one every test syncs.
 * Between two syncs, tests change the feed file, failGet, the account's user data or the server's
 * authenticator.
 */
package sync;

import android.accounts.Account;
import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import calendarprovider.CalendarProviderStandIn;
import localserver.LocalServer;

import org.dmfs.android.authenticator.AuthenticationService;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.calendarcontent.R;
import org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals;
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
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	private final static String AUTHORITY = CalendarProviderStandIn.AUTHORITY;

	private Context context;
	private Account account;
	private File feed;
	private HttpServer server;
	/**
	 * Kept so a test can put an authenticator on the feed context after the server has started.
	 */
	private HttpContext feeds;
	/**
	 * The status GET requests fail with, 0 to serve the feed.
	 */
	private volatile int failGet = 0;


	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// Registers the SQLite-backed calendar provider under AUTHORITY, so the sync and this
		// test's queries go to the same tables.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, AUTHORITY);
		String type = context.getString(R.string.org_dmfs_android_webcalsdk_account_type);
		// Declares the app's account type as a user-visible sync adapter for the calendar
		// authority, without upload support.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(AUTHORITY, type, true, false) });

		File folder = Files.createTempDirectory("feeds").toFile();
		feed = new File(folder, "team.ics");
		write("/feeds/team.ics");
		final LocalServer files = new LocalServer(folder, 0);
		// Port 0 lets the system pick a free port, which the webcal URI below reads back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feeds = server.createContext("/", exchange -> {
			// Only GET requests fail, so requests with other methods still reach the file handler
			// while failGet is set.
			if (failGet != 0 && "GET".equals(exchange.getRequestMethod()))
			{
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(failGet, -1);
				exchange.close();
			}
			else
			{
				files.handle(exchange);
			}
		});
		server.start();

		// Subscribes the feed with the name Subscribed and color 1, which stay in place until the
		// account opts in to feed names and colors.
		WebCals.addCalendar(context, URI.create("webcal://127.0.0.1:" + server.getAddress().getPort() + "/team.ics"), "Subscribed", 1);
		// Index 0 throws if the subscription left no account of this type.
		account = AccountManager.get(context).getAccountsByType(type)[0];
	}


	@After
	public void tearDown()
	{
		// Stops without delay so each test's server frees its port.
		server.stop(0);
	}


	private void write(String resource) throws Exception
	{
		// The leading slash resolves the resource from the classpath root, and REPLACE_EXISTING
		// overwrites the feed the server serves.
		try (InputStream in = getClass().getResourceAsStream(resource))
		{
			Files.copy(in, feed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}


	private String query(Uri uri, String[] projection)
	{
		StringBuilder result = new StringBuilder();
		// In SQL, ORDER BY 1 sorts by the first projected column, so rows come out in a fixed
		// order, e.g. events by title.
		Cursor c = context.getContentResolver().query(uri, projection, null, null, "1");
		while (c.moveToNext())
		{
			for (int i = 0; i < projection.length; ++i)
			{
				// Joins the columns with | and ends each row with a newline. A NULL column comes
				// back as null from getString and prints as the text null.
				result.append(i == 0 ? "" : "|").append(c.getString(i));
			}
			result.append('\n');
		}
		c.close();
		return result.toString();
	}


	private String events()
	{
		// These columns cover timing, recurrence and exceptions, so one string compares each
		// event's whole schedule.
		return query(Events.CONTENT_URI, new String[] { "title", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "rrule", "exdate",
			"originalInstanceTime" });
	}


	@Test
	public void firstSyncWritesTheFeedsEvents() throws Exception
	{
		SyncResult result = SyncManager.sync(account, AUTHORITY);

		assertEquals(3, result.stats.numInserts);
		assertEquals("Gone later|1740819600000|1740823200000|null|0|UTC|null|null|null\n"
			+ "Holiday|1746057600000|1746144000000|null|1|UTC|null|null|null\n"
			+ "Weekly|1736154000000|null|PT1H|0|Europe/Berlin|FREQ=WEEKLY;COUNT=4|20250113T090000Z|null\n"
			+ "Weekly moved|1737370800000|1737374400000|null|0|Europe/Berlin|null|null|1737363600000\n", events());
		// The subselect names each row by its event's title, so the expected string does not
		// depend on generated ids.
		assertEquals("Weekly|15|1\n", query(Reminders.CONTENT_URI, new String[] { "(select title from Events where _id=event_id)", "minutes", "method" }));
		assertEquals("Weekly|Ann|ann@example.com|1\n",
			query(Attendees.CONTENT_URI, new String[] { "(select title from Events where _id=event_id)", "attendeeName", "attendeeEmail", "attendeeStatus" }));
	}


	@Test
	public void changedFeedUpdatesAndDeletesEvents() throws Exception
	{
		SyncManager.sync(account, AUTHORITY);
		String text = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// Renames one event and removes the VEVENT whose UID starts with gone@test. The lazy match
		// stops at the first END:VEVENT, so exactly one block goes.
		Files.write(feed.toPath(), text.replace("SUMMARY:Holiday", "SUMMARY:Labour day").replaceAll("(?s)BEGIN:VEVENT\\s+UID:gone@test.*?END:VEVENT\\s+", "")
			.getBytes("UTF-8"));

		SyncResult result = SyncManager.sync(account, AUTHORITY);

		assertEquals(1, result.stats.numUpdates);
		assertEquals(1, result.stats.numDeletes);
		assertEquals("Labour day\nWeekly\nWeekly moved\n", query(Events.CONTENT_URI, new String[] { "title" }));
	}


	@Test
	public void unchangedFeedChangesNothing() throws Exception
	{
		SyncManager.sync(account, AUTHORITY);
		// _id and dirty are compared too, so a delete and reinsert, or a write that marks rows
		// dirty, would also fail the test.
		String before = query(Events.CONTENT_URI, new String[] { "_id", "title", "dirty" });

		SyncResult result = SyncManager.sync(account, AUTHORITY);

		assertEquals(0, result.stats.numInserts + result.stats.numUpdates + result.stats.numDeletes);
		assertEquals(before, query(Events.CONTENT_URI, new String[] { "_id", "title", "dirty" }));
	}


	@Test
	public void failingDownloadsKeepTheEvents() throws Exception
	{
		SyncManager.sync(account, AUTHORITY);
		String before = events();
		// the feed changes, but its download fails
		Files.write(feed.toPath(), "\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		failGet = 500;

		SyncResult result = SyncManager.sync(account, AUTHORITY);

		// A 500 counts as one I/O exception, unlike the 404 in the next test.
		assertEquals(1, result.stats.numIoExceptions);
		assertEquals(before, events());
	}


	@Test
	public void missingFeedKeepsTheEvents() throws Exception
	{
		SyncManager.sync(account, AUTHORITY);
		String before = events();
		Files.write(feed.toPath(), "\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		failGet = 404;

		SyncResult result = SyncManager.sync(account, AUTHORITY);

		// a 404 is no I/O error: the adapter only logs it
		assertEquals(0, result.stats.numIoExceptions);
		assertEquals(before, events());
	}


	@Test
	public void accountDataDecidesWhetherTheFeedNamesTheCalendar() throws Exception
	{
		SyncManager.sync(account, AUTHORITY);
		// Before the opt-in, the calendar keeps the name and color that addCalendar gave it.
		assertEquals("Subscribed|1\n", query(Calendars.CONTENT_URI, new String[] { "name", "calendar_color" }));

		AccountManager.get(context).setUserData(account, "sync_color_and_name", "true");
		SyncManager.sync(account, AUTHORITY);

		// Concatenation prints the ARGB literal as a signed int, matching how the provider returns
		// calendar_color.
		assertEquals("Team|" + 0xff2e8b57 + "\n", query(Calendars.CONTENT_URI, new String[] { "name", "calendar_color" }));
	}


	@Test
	public void passwordAccountSendsItsCredentials() throws Exception
	{
		// From now on every request to the feed needs Basic auth with exactly this user and
		// password.
		feeds.setAuthenticator(new BasicAuthenticator("feeds")
		{
			@Override
			public boolean checkCredentials(String user, String password)
			{
				return "alice".equals(user) && "s3c&r:et".equals(password);
			}
		});
		SyncManager.sync(account, AUTHORITY);
		// refused with 401: the adapter only logs it
		assertEquals("", events());

		AccountManager accountManager = AccountManager.get(context);
		// Stores the token type as user data and the credentials, in UserCredentialsSecret's
		// string form, as the account password.
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setPassword(account, new UserCredentialsSecret(context, "alice", "s3c&r:et", null).toString());
		// the account manager gets the token from the authenticator and caches it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// A one-element array lets the anonymous callback hand out the result. The read below
		// needs onResult to have run before getAuthToken returns.
		final Bundle[] token = new Bundle[1];
		// Binds the authenticator service directly and asks it for a token through its binder
		// interface.
		IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
			.getAuthToken(new IAccountAuthenticatorResponse.Stub()
			{
				@Override
				public void onResult(Bundle value)
				{
					token[0] = value;
				}


				@Override
				public void onRequestContinued()
				{
				}


				// Errors are ignored here: a failed request leaves token[0] null, and the read
				// below then throws.
				@Override
				public void onError(int code, String message)
				{
				}
			}, account, "password:", new Bundle());
		// Caches the token under the same type for the account.
		accountManager.setAuthToken(account, "password:", token[0].getString(AccountManager.KEY_AUTHTOKEN));

		// With credentials in place, the first authorized sync inserts the same three events as
		// the unauthenticated first-sync test.
		assertEquals(3, SyncManager.sync(account, AUTHORITY).stats.numInserts);
	}
}
