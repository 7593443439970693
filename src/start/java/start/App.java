package start;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

import java.net.URI;

import calendarprovider.CalendarProviderStandIn;

import org.dmfs.android.calendarcontent.R;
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
 * registration), then the webcal subscriptions through {@link WebCals}.
 */
@RunWith(RobolectricTestRunner.class)
public class App
{
	@Test
	public void run()
	{
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		String accountType = app.getString(R.string.org_dmfs_android_webcalsdk_account_type);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarProviderStandIn.AUTHORITY, accountType, true,
			false) });

		for (String url : System.getProperty("start.urls").split(" "))
		{
			URI uri = URI.create(url);
			String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
			Uri subscription = WebCals.addCalendar(app, uri, name, 0xff3366cc);
			System.out.println("subscribed " + url + " as " + subscription);
		}

		Cursor calendars = resolver.query(Calendars.CONTENT_URI, new String[] { "_id", "name", "calendar_color", "_sync_id" }, "account_type=?",
			new String[] { accountType }, "_id");
		while (calendars.moveToNext())
		{
			System.out.println(String.format("calendar %d \"%s\" colour #%06x, subscription %s", calendars.getLong(0), calendars.getString(1),
				calendars.getInt(2) & 0xffffff, calendars.getString(3)));
		}
		calendars.close();
	}
}
