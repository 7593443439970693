package sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import calendar.event.sync.VCalendarSource;
import calendar.sync.CalendarDataSource;
import calendar.sync.CalendarDataSource.CalendarInfo;
import calendar.sync.EventsSource;

import entity.Entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.Log;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.solmemex.SolmeMexFeed;

import synccontext.SyncContext;

/**
 * Syncs the events of an account's calendars one way, from each calendar's feed into Android's calendar provider. The
 * _sync_id of a calendar is the content URI of its subscription, whose url column names the feed.
 */
public class SyncAdapter extends BaseSyncAdapter
{
	private static final String TAG = "sync.SyncAdapter";


	public SyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}


	@Override
	protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult,
		SyncContext syncContext) throws Exception
	{
		CalendarDataSource store = new CalendarDataSource(context, account.name, account.type);
		boolean syncColorAndName = "true".equals(accountManager.getUserData(account, "sync_color_and_name"));

		for (CalendarInfo calendar : store.getCalendars())
		{
			String url = calendar.syncEvents ? getFeedUrl(calendar.syncId) : null;
			if (url == null)
			{
				continue;
			}
			SolmeMexFeed feed = new SolmeMexFeed(context, url);
			try
			{
				syncContext.authenticate(feed);
				if (!feed.refresh())
				{
					Log.warn(TAG, "not a calendar: " + url);
					continue;
				}
				feed.sync("", false);

				EventsSource local = new EventsSource(store, calendar.id, null, null);
				compare(new VCalendarSource(feed), local, syncResult);
				local.updateAll();

				// keep the state of the feed on the calendar
				AbstractCalendarResource resource = feed.getResource();
				store.updateSyncId(calendar.id, resource.getLabel(), true);
				if (syncColorAndName)
				{
					if (resource.getDisplayName() != null && !resource.getDisplayName().equals(calendar.name))
					{
						store.updateTitle(calendar.id, resource.getDisplayName());
					}
					if (resource.getColor() != null && resource.getColor() != calendar.color)
					{
						store.updateColor(calendar.id, resource.getColor());
					}
				}
				store.flushBatches();
			}
			finally
			{
				feed.shutdown();
			}
		}
		return true;
	}


	/**
	 * Pairs the entries of both sides by their source: adds the feed's new entries to the calendar, updates the ones
	 * whose data changed and removes the ones that are deleted from the feed or gone from it.
	 */
	private void compare(ParentSyncClass remote, ParentSyncClass local, SyncResult syncResult) throws Exception
	{
		List<Entity> localEntries = Arrays.asList(local.getEntries());
		Entity[] remoteEntries = remote.getEntries();
		local.preload(Arrays.asList(remoteEntries));

		Set<Entity> paired = new HashSet<Entity>();
		for (Entity remoteEntry : remoteEntries)
		{
			syncResult.stats.numEntries++;
			Entity localEntry = local.findEntry(remoteEntry);
			if (localEntry != null)
			{
				paired.add(localEntry);
			}
			// revision 4: deleted in the feed
			if (remoteEntry.getRevision() == 4)
			{
				if (localEntry != null)
				{
					local.removeEntry(localEntry);
					syncResult.stats.numDeletes++;
				}
			}
			else if (localEntry == null)
			{
				local.addEntry(remoteEntry);
				syncResult.stats.numInserts++;
			}
			else if (!localEntry.isLinked(remoteEntry))
			{
				localEntry.update(remoteEntry);
				syncResult.stats.numUpdates++;
			}
		}

		for (Entity localEntry : localEntries)
		{
			if (!paired.contains(localEntry))
			{
				local.removeEntry(localEntry);
				syncResult.stats.numDeletes++;
			}
		}
	}


	/**
	 * Returns the feed URL of the subscription with the given content URI, a webcal URL as http(s), or
	 * <code>null</code>.
	 */
	private String getFeedUrl(String subscription)
	{
		if (subscription == null || !subscription.startsWith("content://"))
		{
			return null;
		}
		Cursor cursor = context.getContentResolver().query(Uri.parse(subscription), new String[] { "url" }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			String url = cursor.moveToFirst() ? cursor.getString(0) : null;
			if (url != null && url.regionMatches(true, 0, "webcal", 0, 6))
			{
				// webcal://... gives http://..., webcals://... gives https://...
				url = "http" + url.substring(6);
			}
			return url;
		}
		finally
		{
			cursor.close();
		}
	}
}
