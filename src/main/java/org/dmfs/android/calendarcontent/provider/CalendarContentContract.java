package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

/**
 * Contract of the {@link CalendarContentProvider}, the catalogue of calendars.
 * 
 */
public final class CalendarContentContract
{

	private static UriMap uriMap;


	/*
	 * package
	 */static synchronized UriMap getUriProvider(Context context)
	{
		// The authority is the hosting app's package name plus ".calendarcontentprovider"; the provider is declared under it.
		if (uriMap == null)
		{
			uriMap = new UriMap(context.getApplicationInfo().packageName + ".calendarcontentprovider");
			uriMap.addPath(ContentItem.CONTENT_URI_PATH);
			uriMap.addPath(ContentItem.SECTIONS_URI_PATH);
			uriMap.addPath(Section.CONTENT_URI_PATH);
			uriMap.addPath(Section.ITEMS_URI_PATH);
			uriMap.addPath(SubscribedCalendars.CONTENT_URI_PATH);
			uriMap.addPath(PaymentStatus.CONTENT_URI_PATH);
			uriMap.addPath(SubscriptionId.CONTENT_URI_PATH);
		}
		return uriMap;
	}

	/**
	 * A page or a calendar of the catalogue (table content_items). contentitem/# is one item, contentitem/sections/# the sections of a page
	 * (0 is the start page), contentitem/starred the starred calendars and contentitem/most_popular/# that many popular pages.
	 */
	public static final class ContentItem
	{
		static final String CONTENT_URI_PATH = "contentitem";
		static final String SECTIONS_URI_PATH = "contentitem/sections";


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		public static Uri getSectionContentUri(Context context)
		{
			return getUriProvider(context).getUri(SECTIONS_URI_PATH);
		}


		/**
		 * Returns the id that the catalogue service gives an item: the lower 32 bits of its local id (the upper 32 bits hold the service's id of
		 * the page the item was found on).
		 */
		public static long getApiId(long localId)
		{
			return localId & 0xffffffffL;
		}
	}

	/**
	 * A section of a page (table sections). section/items/# gives the items of a section.
	 */
	public static final class Section
	{
		static final String CONTENT_URI_PATH = "section";
		static final String ITEMS_URI_PATH = "section/items";


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		public static Uri getItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(ITEMS_URI_PATH);
		}
	}

	/**
	 * The calendars subscribed to (table subscribed_calendars).
	 */
	public static final class SubscribedCalendars
	{
		static final String CONTENT_URI_PATH = "subscribed_calendars";


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getContentUri(context), id);
		}
	}

	public interface PaymentStatusColumns
	{
		public final static String _ID = "_id";

		/**
		 * When the payment ends in milliseconds since the epoch, -1 if it doesn't.
		 */
		public final static String EXPIRATION_TIME = "expiration_time";

		/**
		 * Who unlocked the catalogue: "None", "Google" or "FreeTrial".
		 */
		public final static String PAYMENT_PROCESSOR = "payment_processor";

		public final static String[] DEFAULT_PROJECTION = { _ID, EXPIRATION_TIME, PAYMENT_PROCESSOR };
	}

	/**
	 * The payment status, one row.
	 */
	public static final class PaymentStatus implements PaymentStatusColumns
	{
		static final String CONTENT_URI_PATH = "payment_status";


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}
	}

	public interface SubscriptionIdColumns
	{
		public final static String _ID = "_id";

		/**
		 * The app subscription identifier that the catalogue names.
		 */
		public final static String SUBSCRIPTION_ID = "subscription_id";

		public final static String[] DEFAULT_PROJECTION = { _ID, SUBSCRIPTION_ID };
	}

	/**
	 * The subscription id of the catalogue, one row.
	 */
	public static final class SubscriptionId implements SubscriptionIdColumns
	{
		static final String CONTENT_URI_PATH = "subscription_id";


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}
	}
}
