/*
 * Models a calendar resource fetched from a URL, backed by a row in a local "webcals" table and a
 * cache file in the app's cache directory. load looks the URL up and either restores the stored
 * row or builds a fresh instance whose cache path is derived from the URL. save writes the fields
 * back. needsDownload and getLabel combine the stored etag and times with the version, revision
 * and expiry values set from within the package to judge freshness. Instances also pass between
 * components as Parcelables, written and read in one fixed field order.
 */
package org.dmfs.solmemex;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.EnumSet;

import org.dmfs.dav.resources.AbstractCalendarResource;

public class SolmeMexResource extends AbstractCalendarResource
{
	/**
	 * readFromCursor reads by index, so this order fixes the positions: account_name is 8,
	 * account_type 9, managed 10 and isDiff 11.
	 */
	private static final String[] columns = { "uri", "data_file", "display_name", "data_file_etag", "last_download", "last_head", "expiry_time",
		"refresh_rate", "account_name", "account_type", "managed", "isDiff" };

	private Uri uri;
	private String dataFile;
	private String displayName;
	private String version;
	private String etag;
	/**
	 * The value -1 means unset; the checks below test for values greater than zero.
	 */
	private long revision = -1;
	private long lastDownload = -1;
	private long lastHead = -1;
	private long expiryTime = -1;
	private boolean diff;
	/**
	 * The default refresh interval is one day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private long refreshRate = 24 * 60 * 60 * 1000;
	private boolean managed = false;
	private Integer color = null;
	/**
	 * Nothing here assigns this set, so it stays null: supportsComponent then accepts every type
	 * and acceptsComponent accepts none.
	 */
	private EnumSet<ComponentType> resourceTypes = null;
	private Account account;


	/**
	 * Create a SolmeMex resource for the given URL. If the resource is present in the database, the corresponding resource will be returned.
	 * 
	 * @param context
	 *            A Context to access the database.
	 * @param url
	 *            The URL of the resource to load.
	 * @return A SolmeMexResource.
	 */
	public static SolmeMexResource load(Context context, Uri url)
	{
		SolmeMexDatabaseHelper dbHelper = new SolmeMexDatabaseHelper(context);
		SQLiteDatabase webCals = dbHelper.getReadableDatabase();

		Cursor cursor = webCals.query("webcals", columns, "uri =?", new String[] { url.toString() }, null, null, null);
		try
		{
			// Only a single matching row is restored; zero rows fall through to a fresh instance,
			// and so would several.
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
			{
				return new SolmeMexResource(context, cursor);
			}
		}
		finally
		{
			// The finally block closes the cursor and database even when the constructor call
			// above returns from inside try.
			if (cursor != null)
			{
				cursor.close();
			}
			webCals.close();
		}

		// A fresh instance is not stored until save is called.
		return new SolmeMexResource(context, url);
	}


	private SolmeMexResource()
	{
		// just for the parcelable
	}


	private SolmeMexResource(Context context, Cursor cursor)
	{
		File cache = context.getCacheDir();
		File cacheDir = new File(cache, "webcals");
		if (!cacheDir.exists())
		{
			// The result of mkdirs is ignored, so a directory that cannot be created is not
			// reported here.
			cacheDir.mkdirs();
		}
		readFromCursor(cursor);
	}


	private SolmeMexResource(Context context, Uri url)
	{
		uri = url;
		File cache = context.getCacheDir();
		File cacheDir = new File(cache, "webcals");
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
		dataFile = new File(cacheDir, uri.toString().replaceAll("[:/?]", "_")).getAbsolutePath();
	}


	/**
	 * An explicit expiry wins; otherwise expiry is lastDownload + refreshRate, e.g. 1000 +
	 * 86,400,000 = 86,401,000, and -1 if nothing was downloaded yet.
	 */
	private long effectiveExpiry()
	{
		if (expiryTime > 0)
		{
			return expiryTime;
		}
		return (lastDownload > 0) ? lastDownload + refreshRate : -1;
	}


	private void readFromCursor(Cursor cursor)
	{
		uri = Uri.parse(cursor.getString(0));
		dataFile = cursor.getString(1);
		displayName = cursor.getString(2);
		etag = cursor.getString(3);
		lastDownload = cursor.getLong(4);
		lastHead = cursor.getLong(5);
		expiryTime = cursor.getLong(6);
		refreshRate = cursor.getLong(7);
		managed = cursor.getInt(10) != 0;
		diff = cursor.getInt(11) != 0;
		String accountName = cursor.getString(8);
		String accountType = cursor.getString(9);
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}


	void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}


	@Override
	public String getLabel()
	{
		long expiry = effectiveExpiry();

		if (version != null)
		{
			return version;
		}
		if (revision > 0)
		{
			return Long.toString(revision);
		}
		// With no version or revision, a still-fresh resource is labelled by its last download
		// time and a stale one by its expiry time, or -1.
		return Long.toString(expiry > System.currentTimeMillis() ? lastDownload : expiry);
	}


	void setVersion(String version)
	{
		this.version = version;
	}


	void setRevision(long revision)
	{
		this.revision = revision;
	}


	void setExpiryTime(long expiryTime)
	{
		this.expiryTime = expiryTime;
	}


	void setEtag(String etag)
	{
		this.etag = etag;
	}


	public String getEtag()
	{
		return etag;
	}


	void setDiff(boolean diff)
	{
		this.diff = diff;
	}


	public boolean isDiff()
	{
		return diff;
	}


	public long getLastDownload()
	{
		return lastDownload;
	}


	void setLastDownload(long lastDownload)
	{
		this.lastDownload = lastDownload;
	}


	long getLastHead()
	{
		return lastHead;
	}


	void setLastHead(long lastHead)
	{
		this.lastHead = lastHead;
	}


	File getDataFile()
	{
		return new File(dataFile);
	}


	@Override
	public Integer getColor()
	{
		return color;
	}


	public void setColor(int color)
	{
		this.color = color;
	}


	@Override
	public boolean supportsComponent(ComponentType aType)
	{
		return resourceTypes == null || resourceTypes.size() == 0 || resourceTypes.contains(aType);
	}


	@Override
	public boolean acceptsComponent(ComponentType aType)
	{
		// Accepting is stricter than supporting: exactly one configured type, and it must match.
		return resourceTypes != null && resourceTypes.size() == 1 && supportsComponent(aType);
	}


	/**
	 * The checks run in priority order: missing cache file, version against stored etag, revision
	 * against lastDownload, explicit expiry, then the refresh interval. With lastDownload at -1,
	 * the last test is -1 + 86,400,000 < now, which yields true.
	 */
	boolean needsDownload()
	{
		if (!new File(dataFile).isFile())
		{
			return true;
		}
		else if (version != null)
		{
			return !version.equals(etag);
		}
		else if (revision > 0)
		{
			return revision > lastDownload;
		}
		else if (expiryTime > 0)
		{
			return expiryTime < System.currentTimeMillis();
		}
		return lastDownload + refreshRate < System.currentTimeMillis();
	}


	public void save(Context context)
	{
		SolmeMexDatabaseHelper dbHelper = new SolmeMexDatabaseHelper(context);
		SQLiteDatabase webCals = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uri", uri.toString());
		if (account != null)
		{
			values.put("account_name", account.name);
			values.put("account_type", account.type);
		}
		values.put("data_file", dataFile);
		values.put("display_name", displayName);
		values.put("data_file_etag", etag);
		values.put("last_download", lastDownload);
		values.put("last_head", lastHead);
		values.put("expiry_time", expiryTime);
		values.put("refresh_rate", refreshRate);
		values.put("managed", managed ? 1 : 0);
		values.put("isDiff", diff ? 1 : 0);
		// Version and revision are not in these values, so they are not kept in the database
		// between loads.
		webCals.insertWithOnConflict("webcals", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		webCals.close();
	}


	public int describeContents()
	{
		return 0;
	}


	/**
	 * The field order here must match readFromParcel exactly; revision, color and resourceTypes
	 * are not written.
	 */
	public void writeToParcel(Parcel dest, int aFlags)
	{
		dest.writeParcelable(uri, aFlags);
		dest.writeString(dataFile);
		dest.writeString(displayName);
		dest.writeString(version);
		dest.writeString(etag);
		dest.writeLong(lastDownload);
		dest.writeLong(lastHead);
		dest.writeLong(expiryTime);
		dest.writeLong(refreshRate);
		dest.writeInt(managed ? 1 : 0);
		dest.writeInt(diff ? 1 : 0);
		if (account != null)
		{
			dest.writeString(account.name);
			dest.writeString(account.type);
		}
		else
		{
			// Two nulls keep the layout fixed, so the reader always consumes two strings and
			// rebuilds no account.
			dest.writeString(null);
			dest.writeString(null);
		}
	}


	public void readFromParcel(Parcel source)
	{
		uri = source.readParcelable(getClass().getClassLoader());
		dataFile = source.readString();
		displayName = source.readString();
		version = source.readString();
		etag = source.readString();
		lastDownload = source.readLong();
		lastHead = source.readLong();
		expiryTime = source.readLong();
		refreshRate = source.readLong();
		managed = source.readInt() != 0;
		diff = source.readInt() != 0;
		String accountName = source.readString();
		String accountType = source.readString();
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}


	public final static Parcelable.Creator<SolmeMexResource> CREATOR = new Parcelable.Creator<SolmeMexResource>()
	{
		@Override
		public SolmeMexResource createFromParcel(Parcel source)
		{
			// The no-argument constructor leaves the field defaults in place until readFromParcel
			// overwrites them.
			SolmeMexResource result = new SolmeMexResource();
			result.readFromParcel(source);
			return result;
		}


		@Override
		public SolmeMexResource[] newArray(int size)
		{
			return new SolmeMexResource[size];
		}
	};
}
