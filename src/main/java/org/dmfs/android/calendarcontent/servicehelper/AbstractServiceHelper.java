package org.dmfs.android.calendarcontent.servicehelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.schedjoules.analytics.model.SystemParams;

import solmemex.GeoProvider;

import codec.Strings;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;

/**
 * A helper class to store content items, sections, subitems and icons.
 */
public abstract class AbstractServiceHelper
{

	/**
	 * Create the service helper. The fully qualified class name of a subclass has to be defined in the string resource
	 * <code>org_dmfs_android_calendarcontent_service_helper</code> and the class has to have a constructor with the following parameters: <code>Context,
	 * SQLiteDatabase, GeoProvider</code>
	 */
	public static AbstractServiceHelper create(Context context, SQLiteDatabase database, GeoProvider geoProvider)
	{
		Resources resources = context.getResources();
		// Resolved against the caller's package. 0 means the resource is missing, which ends in
		// the exception below.
		int helperResourceId = resources.getIdentifier("org_dmfs_android_calendarcontent_service_helper", "string", context.getPackageName());

		if (helperResourceId != 0)
		{
			String className = resources.getString(helperResourceId);

			try
			{
				// The constructor must match (Context, SQLiteDatabase, GeoProvider) exactly. Every
				// reflection failure is rethrown unchecked with the class name.
				return (AbstractServiceHelper) Class.forName(className).getConstructor(Context.class, SQLiteDatabase.class, GeoProvider.class)
					.newInstance(context, database, geoProvider);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instantiate service helper " + className, e);
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException("could not instantiate service helper " + className, e);
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("could not instantiate service helper " + className, e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instantiate service helper " + className, e);
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException("could not instantiate service helper " + className, e);
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException("could not instantiate service helper " + className, e);
			}
		}
		throw new RuntimeException("could not instanitate service helper, forgot to set org_dmfs_android_calendarcontent_service_helper?");
	}


	/**
	 * Return a pseudo random ID.
	 * 
	 * @return A random ID string.
	 */
	@SuppressLint("TrulyRandom")
	public String generateId()
	{
		return Strings.toHex("", Strings.digestString("SHA1", UUID.randomUUID().toString()));
	}


	/**
	 * Fetch and store a content item.
	 * 
	 * @param localId
	 *            The database ID of the item.
	 * @param url
	 *            The URL of the content.
	 * @param etag
	 *            The eTag (or null)
	 * 
	 * @return The internal database ID of the stored content item.
	 */
	public abstract long fetchItem(long localId, String url, String etag);


	/**
	 * Resolve a remote resource URL.
	 * 
	 * @param locale
	 *            The locale
	 * @param country
	 *            The country
	 * 
	 * @return The resolved URL.
	 */
	public abstract String resolveUrl(String locale, String country);


	/**
	 * A version of <code>resolveUrl</code> for subitem handling.
	 * 
	 * @param itemId
	 *            The item ID.
	 * @param locale
	 *            The locale
	 * @param country
	 *            The country
	 * 
	 * @return The resolved URL.
	 */
	public abstract String resolveItemUrl(long itemId, String locale, String country);


	/**
	 * Resolve the URL of a subscribed calendar.
	 * 
	 * @param url
	 *            The URL.
	 * @param alarm
	 *            The alarm (or null)
	 * 
	 * @return The resolved URL.
	 */
	public abstract String resolveCalendarUrl(String url, String alarm);


	/**
	 * Post the pending analytics hits with the given {@link SystemParams}.
	 * 
	 * @param systemParams
	 *            The parameters.
	 */
	public abstract void postAnalyticsHits(SystemParams systemParams);


	/**
	 * Helper to mark a failed download.
	 * 
	 * @param db
	 *            The database.
	 * @param url
	 *            The URL of the content item.
	 */
	protected void markFailed(SQLiteDatabase db, String url)
	{
		ContentValues values = new ContentValues();
		// Only the fail time is set; last_download_time keeps the last successful download. Times
		// are in milliseconds since the epoch.
		values.put("last_fail_time", System.currentTimeMillis());
		db.update("content_items", values, "url=?", new String[] { url });
	}


	/**
	 * Helper to mark a successful download.
	 * 
	 * @param db
	 *            The database.
	 * @param url
	 *            The URL of the content item.
	 */
	protected void markDownloaded(SQLiteDatabase db, String url)
	{
		ContentValues values = new ContentValues();
		values.put("last_download_time", System.currentTimeMillis());
		// -1 clears a previous failure mark for this URL.
		values.put("last_fail_time", -1);
		db.update("content_items", values, "url=?", new String[] { url });
	}


	/**
	 * Helper to insert or update an existing row in the database dependent on the where condition passed
	 * 
	 * Conditions work the same way like for the update method in the SQLiteDatabase Class
	 * 
	 * @param database
	 *            The database
	 * @param table
	 *            The table
	 * @param values
	 *            The values to be inserted or updated
	 * @param conditions
	 *            The columns to be used in the where clause
	 */
	protected void insertOrUpdate(SQLiteDatabase database, String table, ContentValues values, String... conditions)
	{
		// With CONFLICT_IGNORE, an insert blocked by a constraint returns -1 instead of throwing,
		// and the existing row is updated instead.
		if (database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1)
		{
			// record not inserted using insertWithOnConflict so try update
			String[] valuesArray = new String[conditions.length];
			StringBuilder whereClause = new StringBuilder(512);

			for (int i = 0, count = conditions.length; i < count; i++)
			{
				// Every name in conditions must be a key in values, or get() returns null and
				// toString() throws.
				valuesArray[i] = values.get(conditions[i]).toString();
				if (i > 0)
				{
					whereClause.append(" AND ");
				}
				whereClause.append(conditions[i]);
				// For example, conditions ("a", "b") give "a=? AND b=?", bound to the values of a
				// and b.
				whereClause.append("=?");
			}
			database.update(table, values, whereClause.toString(), valuesArray);
		}
	}


	/**
	 * Get a section from the database or create it if not existing.
	 * 
	 * @param db
	 *            The database.
	 * @param parentId
	 *            The parent id.
	 * @param position
	 *            The position.
	 * @param title
	 *            The section title.
	 * @param description
	 *            The section description.
	 * @return The section id.
	 */
	protected long upsertSection(SQLiteDatabase db, long parentId, int position, String title, String description)
	{
		Cursor c;
		c = db.query("sections", new String[] { "_id", "title", "section_description" }, "parent_item=? AND position=?", new String[] {
			Long.toString(parentId), Integer.toString(position) }, null, null, null);
		try
		{
			/* if not found or the title or description has changed, update */
			if (!c.moveToFirst() || !TextUtils.equals(title, c.getString(1)) || !TextUtils.equals(description, c.getString(2)))
			{
				ContentValues values = new ContentValues(4);
				values.put("title", title);
				values.put("section_description", description);

				// When moveToFirst succeeded, the cursor already sits on the found row.
				if (c.getCount() > 0)
				{
					/* if the item already exists update, if not insert. */
					long id = c.getLong(0);
					db.update("sections", values, "_id=" + id, null);
					return id;
				}
				else
				{
					values.put("position", position);
					values.put("parent_item", parentId);
					// insert returns -1 if the row could not be written.
					return db.insert("sections", null, values);
				}
			}
			else
			{
				return c.getLong(0);
			}
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Delete all sections starting with a specific position.
	 * 
	 * @param db
	 *            The database.
	 * @param parentId
	 *            The parent ID.
	 * @param position
	 *            The starting position.
	 */
	protected void deleteSectionsFrom(SQLiteDatabase db, long parentId, int position)
	{
		// Removes this position and everything after it, e.g. after storing sections 0..4, passing
		// 5 drops leftovers from a longer earlier list.
		db.delete("sections", "parent_item=" + parentId + " AND " + "position" + ">=" + position, null);
	}


	/**
	 * Insert or update a subitem.
	 * 
	 * @param db
	 *            The database.
	 * @param sectionId
	 *            The section ID.
	 * @param position
	 *            The position.
	 * @param contentItemId
	 *            The content item ID.
	 * @return The subitem id.
	 */
	protected long upsertSubitem(SQLiteDatabase db, long sectionId, int position, long contentItemId)
	{
		Cursor c;
		c = db.query("subitem", new String[] { "_id", "wcitem_id" }, "section_id=? AND position=?", new String[] { Long.toString(sectionId),
			Integer.toString(position) }, null, null, null);
		try
		{
			/* if not found or the content_item_id has changed, update */
			if (!c.moveToFirst() || contentItemId != c.getLong(1))
			{
				ContentValues values = new ContentValues(4);
				values.put("wcitem_id", contentItemId);

				if (c.getCount() > 0)
				{
					/* if the item already exists update, if not insert. */
					long id = c.getLong(0);
					db.update("subitem", values, "_id=" + id, null);
					return id;
				}
				else
				{
					values.put("position", position);
					values.put("section_id", sectionId);
					return db.insert("subitem", null, values);
				}
			}
			else
			{
				return c.getLong(0);
			}
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Delete all subitems of a section starting with a specific position.
	 * 
	 * @param db
	 *            The database.
	 * @param sectionId
	 *            The section ID.
	 * @param position
	 *            The starting position.
	 */
	protected void deleteSubitemsFrom(SQLiteDatabase db, long sectionId, int position)
	{
		// Same trimming as deleteSectionsFrom, but for one section's subitems.
		db.delete("subitem", "section_id=" + sectionId + " AND " + "position" + ">=" + position, null);
	}


	/**
	 * Insert or update an Icon record.
	 * 
	 * @param db
	 *            The database.
	 */
	protected long upsertIcon(SQLiteDatabase db, String url, String eTag)
	{
		// -1 matches the icon_id default meaning "no icon".
		if (TextUtils.isEmpty(url))
		{
			return -1L;
		}

		Cursor c;
		c = db.query("icons", new String[] { "_id", "etag" }, "url=?", new String[] { url }, null, null, null);
		try
		{
			/* if not found or the etag has changed, update */
			if (!c.moveToFirst() || (!TextUtils.equals(eTag, c.getString(1)) && !TextUtils.isEmpty(eTag)))
			{
				ContentValues values = new ContentValues(4);
				values.put("etag", "");

				if (c.getCount() > 0)
				{
					/* if the item already exists update, if not insert. */
					long id = c.getLong(0);
					db.update("icons", values, "_id=" + id, null);
					return id;
				}
				else
				{
					values.put("url", url);
					return db.insert("icons", null, values);
				}
			}
			else
			{
				return c.getLong(0);
			}
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Query for pending item resolution requests.
	 * 
	 * @param maxResults
	 *            The maximum number of results to return.
	 * @return The list of new item descriptions.
	 */
	public abstract List<ContentValues> queryItems(int maxResults);
}
