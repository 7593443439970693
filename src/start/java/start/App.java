/*
 * Runs the app end to end under Robolectric and prints what it ends up with. It first sets up the
 * host: it registers the calendar provider, grants the calendar permissions and declares the sync
 * adapter type that joins the account type to that authority. It then subscribes each URL from the
 * start.urls property and runs the account's sync through SyncManager. It prints each calendar of
 * the account with its events, then polls the catalogue start page and prints each section's
 * items. The account is looked up only after the subscriptions are made.
 */
package start;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.net.URI;
import java.time.Instant;

import calendarprovider.CalendarProviderStandIn;

import org.dmfs.android.calendarcontent.R;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.webcalsdk.provider.SolmeMexContract.WebCals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.robolectric.Shadows.shadowOf;


/**
 * The app under Robolectric: the host's part (the calendar provider, granted permissions, the sync adapter's
 * registration), then the webcal subscriptions through {@link WebCals} and their sync, then the catalogue start page's sections.
 */
@RunWith(RobolectricTestRunner.class)
public class App
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		// Registered before any query, so the calendar and event queries below resolve to this
		// provider's authority.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		String accountType = app.getString(R.string.org_dmfs_android_webcalsdk_account_type);
		// The adapter type is user visible and does not support uploading.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarProviderStandIn.AUTHORITY, accountType, true,
			false) });

		for (String url : System.getProperty("start.urls").split(" "))
		{
			URI uri = URI.create(url);
			String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
			Uri subscription = WebCals.addCalendar(app, uri, name, 0xff3366cc);
			System.out.println("subscribed " + url + " as " + subscription);
		}

		// the sync manager runs the sync of the account
		Account account = AccountManager.get(app).getAccountsByType(accountType)[0];
		// The stats give the counts of entries, inserts, updates and deletes that the sync
		// reported.
		System.out.println("sync: " + SyncManager.sync(account, CalendarProviderStandIn.AUTHORITY).stats);

		Cursor calendars = resolver.query(Calendars.CONTENT_URI, new String[] { "_id", "name", "calendar_color", "_sync_id" }, "account_type=?",
			new String[] { accountType }, "_id");
		while (calendars.moveToNext())
		{
			// The mask drops the alpha byte, so 0xff3366cc prints as #3366cc.
			System.out.println(String.format("calendar %d \"%s\" colour #%06x, subscription %s", calendars.getLong(0), calendars.getString(1),
				calendars.getInt(2) & 0xffffff, calendars.getString(3)));
			Cursor events = resolver.query(Events.CONTENT_URI, new String[] { "title", "dtstart", "allDay", "eventTimezone", "rrule" }, "calendar_id=?",
				new String[] { calendars.getString(0) }, "dtstart");
			while (events.moveToNext())
			{
				// dtstart is printed in epoch milliseconds as a UTC Instant. All-day events show "
				// all day" and others show their time zone, and the rule is appended only when it
				// is not null.
				System.out.println(String.format("  event \"%s\" %s%s%s", events.getString(0), Instant.ofEpochMilli(events.getLong(1)),
					events.getInt(2) != 0 ? " all day" : " " + events.getString(3), events.isNull(4) ? "" : " " + events.getString(4)));
			}
			events.close();
		}
		calendars.close();

		// the catalogue's start page: the first query starts its download
		Uri startPage = ContentUris.withAppendedId(ContentItem.getSectionContentUri(app), 0);
		Cursor sections = null;
		// The first query runs at once and each later one after 100 ms, for at most 100 tries. The
		// loop stops at the first non-empty cursor and closes each empty one before querying
		// again.
		for (int i = 0; i < 100 && (sections == null || sections.getCount() == 0); i++)
		{
			if (sections != null)
			{
				sections.close();
			}
			Thread.sleep(i == 0 ? 0 : 100);
			sections = resolver.query(startPage, new String[] { "_id", "title" }, null, null, null);
		}
		// The null check covers a query that returned null; an empty cursor left after all tries
		// prints nothing.
		while (sections != null && sections.moveToNext())
		{
			Cursor items = resolver.query(ContentUris.withAppendedId(Section.getItemsContentUri(app), sections.getLong(0)), new String[] { "title",
				"type" }, null, null, null);
			StringBuilder titles = new StringBuilder();
			while (items.moveToNext())
			{
				// The separator goes only between entries, giving for example "A (x), B (y)".
				titles.append(titles.length() == 0 ? "" : ", ").append(items.getString(0)).append(" (").append(items.getString(1)).append(')');
			}
			items.close();
			System.out.println("catalogue section \"" + sections.getString(1) + "\": " + titles);
		}
		if (sections != null)
		{
			sections.close();
		}
	}
}
