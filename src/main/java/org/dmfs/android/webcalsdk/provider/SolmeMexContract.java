package org.dmfs.android.webcalsdk.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.net.URI;

/**
 * Contract class for access the web cal calendars.
 * 
 * 
 */
public final class SolmeMexContract
{

	private static UriProvider sUriFactory;


	/*
	 * package
	 */static synchronized UriProvider getUriProvider(Context context)
	{
		// Created once per process and then shared. The authority is the hosting app's package
		// name plus ".webcalprovider", so the provider must be declared under that authority for
		// these URIs to reach it.
		if (sUriFactory == null)
		{
			sUriFactory = new UriProvider(context.getApplicationInfo().packageName + ".webcalprovider");
			// Only this path is registered, so getUri returns null for any other path.
			sUriFactory.registerPath(WebCals.CONTENT_URI_PATH);
		}

		return sUriFactory;
	}

	/**
	 * Columns of the SolmeMex feeds.
	 */
	protected interface SolmeMexColumns
	{
		/*
		 * Fields.
		 */

		/**
		 * The primary key of the feed.
		 */
		public final static String _ID = "_id";

		/**
		 * The feed URL.
		 */
		public final static String SOLMEMEX_URL = "url";

		/**
		 * The name of the calendar this feed refers to.
		 */
		public final static String CALENDAR_NAME = "calendar_name";

		/**
		 * The color of the calendar in ARGB format.
		 */
		public final static String CALENDAR_COLOR = "calendar_color";

		/** Indicates whether the calendar is enabled (boolean) */
		public final static String CALENDAR_ENABLED = "calendar_enabled";

		/** Indicates whether events from the calendar should be synced (boolean) */
		public final static String SYNC_ENABLED = "sync_enabled";
	}

	/**
	 * The WebCals provider lets you manage all calendar feeds currently subscribed.
	 */
	public static class WebCals implements SolmeMexColumns
	{
		/**
		 * Path for {@link WebCals#getContentUri(Context)}
		 */
		static final String CONTENT_URI_PATH = "solmemex";


		/**
		 * Inserts a new SolmeMex Feed content provider entry for the calendar and makes it visible.
		 * 
		 * @param context
		 *            A context.
		 * @param calurl
		 *            The URL of the calendar feed.
		 * @param name
		 *            The name of the calendar.
		 * @param color
		 *            The calendar color in ARGB format.
		 * 
		 * @return The {@link Uri} of the created entry or <code>null</code> on error.
		 */
		public final static Uri addCalendar(Context context, URI calurl, String name, int color)
		{

			ContentValues values = new ContentValues(5);
			values.put(SOLMEMEX_URL, calurl.toString()); //$NON-NLS-1$
			values.put(CALENDAR_NAME, name); //$NON-NLS-1$
			values.put(CALENDAR_COLOR, color);
			values.put(CALENDAR_ENABLED, 1);
			values.put(SYNC_ENABLED, 1);
			// If a row with the same URL already exists, the provider overwrites that row and
			// returns its URI. A null result means nothing was stored. calurl must not be null.
			return context.getContentResolver().insert(getContentUri(context), values);
		}


		/**
		 * Updates a SolmeMex Feed entry in the {@link ContentProvider}.
		 * 
		 * @param context
		 *            A {@link Context}.
		 * @param solmemex
		 *            The {@link Uri} of the SolmeMex feed.
		 * @param values
		 *            A {@link ContentValues} that contains the new values of the calendar.
		 * 
		 * @return {@code true} if the calendar was updated successfully.
		 */
		public final static boolean updateCalendar(Context context, Uri solmemex, ContentValues values)
		{
			// solmemex must be a single-feed URI, because the provider rejects the directory URI
			// with UnsupportedOperationException. If no row changes, this returns false.
			return context.getContentResolver().update(solmemex, values, null, null) > 0;
		}


		/**
		 * Disable a calendar.
		 * 
		 * @param context
		 *            A {@link Context}.
		 * @param solmemex
		 *            The calendar to disable.
		 * 
		 * @return {@code true} if the calendar has been updated successfully.
		 */
		public final static boolean disableCalendar(Context context, Uri solmemex)
		{
			ContentValues values = new ContentValues(1);
			// Only the enabled flag changes. The provider then removes the feed's calendar but
			// keeps the row.
			values.put(CALENDAR_ENABLED, 0);
			return updateCalendar(context, solmemex, values);
		}


		/**
		 * Enable a calendar.
		 * 
		 * @param context
		 *            A {@link Context}.
		 * @param solmemex
		 *            The calendar to enable.
		 * 
		 * @return {@code true} if the calendar has been updated successfully.
		 */
		public final static boolean enableCalendar(Context context, Uri solmemex)
		{
			ContentValues values = new ContentValues(1);
			values.put(CALENDAR_ENABLED, 1);
			return updateCalendar(context, solmemex, values);
		}


		/**
		 * Delete a calendar from the content provider.
		 * 
		 * @param context
		 *            A {@link Context}.
		 * @param solmemex
		 *            The calendar.
		 * 
		 * @return {@code true} if the calendar was successfully deleted.
		 */
		public final static boolean delCalendar(Context context, Uri solmemex)
		{
			// The same rule applies here: only a single-feed URI is accepted. Deleting the row
			// also removes the calendar of that feed.
			return context.getContentResolver().delete(solmemex, null, null) > 0;

		}


		/**
		 * Returns the base {@link Uri} to access all webcals on this device.
		 * 
		 * @param context
		 *            A {@link Context}.
		 * 
		 * @return The {@link Uri solmemex uri}.
		 */
		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		/**
		 * Returns the {@link Uri} of an individual solmemex feed.
		 * 
		 * @param context
		 *            A {@link Context}.
		 * @param id
		 *            The feed's id.
		 * 
		 * @return A {@link Uri}.
		 */
		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), id);
		}

	}
}
