/*
 * Serves a content provider that exposes a catalogue of calendar content items and their sections,
 * the user's subscribed calendars, cached icons, and a derived payment and subscription status.
 * All of it is backed by a local SQLite database that a service helper fills from a backend.
 * Queries answer from the cache at once and queue background downloads on a shared executor,
 * deduplicated by URL; when a download finishes, change notifications make observers query again.
 * Changes to subscribed calendars are mirrored into the Android calendar provider under one
 * account, and a calendar stays synced only while the unlock check passes (a purchase, no stored
 * subscription id, a signed stored unlock or a running free trial). The billing client is built
 * only after the security provider install reports success, and the billing setup callback then
 * refreshes the stored unlock.
 */
package org.dmfs.android.calendarcontent.provider;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.schedjoules.analytics.Analytics;
import com.schedjoules.analytics.model.SystemParams;

import solmemex.AccountHelper;
import solmemex.BitmapScaler;
import solmemex.ChunkedByteBuffer;
import solmemex.CursorBuilder;
import solmemex.ObfuscaterSetup;
import solmemex.PlayServicesLocator;

import codec.Strings;

import calendar.sync.CalendarDataSource;

import sync.PeriodicSync;

import provider.CalendarContract;

import logging.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.android.calendarcontent.R;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.iterables.elementary.PresentValues;
import org.dmfs.jems.iterable.composite.Joined;
import org.dmfs.jems.iterable.decorators.Mapped;
import org.dmfs.jems.iterable.elementary.Seq;
import org.dmfs.jems.optional.adapters.Conditional;
import org.dmfs.jems.optional.adapters.First;

public final class CalendarContentProvider extends ContentProvider implements BillingClientStateListener, Analytics.AnalyticsListener, ProviderInstaller.ProviderInstallListener
{

    /**
     * Set of currently running downloads.
     */
    private final static Set<String> pendingDownloads = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Match codes returned by uriMatcher for the paths registered in onCreate. query,
     * openAssetFile, insert, update, delete and getType each switch on them, and a code that has
     * no case in a given method falls through to that method's default, which throws.
     */
    private static final int ICON = 1;
    private static final int CONTENT_ITEM = 3;
    private static final int SECTION = 4;
    private static final int SECTION_ITEMS_FOR_CONTENT_ITEM = 6;
    private static final int SUBITEMS_FOR_SECTION = 7;
    private static final int SUBSCRIBED_CALENDARS = 11;
    private static final int SUBSCRIBED_CALENDARS_ID = 12;
    private static final int STARRED = 15;
    private static final int MOST_POPULAR_AT = 17;
    private static final int PAYMENT_STATUS = 18;
    private static final int SUBSCRIPTION_ID = 19;

    /**
     * The default URI matcher to map between internally used constants and Uris of different patterns.
     */
    private UriMatcher uriMatcher;

    private final static Integer enabledFilter = 0x01;

    /**
     * The current default country.
     */
    private String defaultCountry = "";

    /**
     * The current country.
     */
    private String location;

    /**
     * The database used by this provider.
     */
    private SQLiteDatabase database;

    /**
     * The {@link UriMap} for this provider.
     */
    private UriMap uriProvider;

    /**
     * Content resolver.
     */
    private ContentResolver contentResolver;

    /**
     * Database helper for creating and updating the database.
     */
    private ContentDatabaseHelper databaseHelper;

    /**
     * Service helper to retrieve data from the backend.
     */
    private AbstractServiceHelper serviceHelper;

    /**
     * Executor for background tasks.
     */
    private Executor executor;

    /**
     * The cache dir, used to cache icons.
     */
    private File cacheDir;

    /**
     * API resources.
     */
    private Resources resources;

    /**
     * Provider shared preferences.
     */
    private SharedPreferences preferences;

    /**
     * Account to use when subscribing to calendars.
     */
    private Account account;
    /**
     * Section list last returned by serviceHelper.queryItems for MOST_POPULAR_AT. It is reused
     * while it holds at least the requested number of entries and is replaced otherwise.
     */
    private List<ContentValues> cachedSections;
    /**
     * Read from a boolean resource in onCreate; it only controls the extra debug and verbose
     * logging.
     */
    private boolean debugEnabled = false;
    /**
     * Created in onProviderInstalled and connected with this provider as its state listener.
     * installProviderAsync checks it for null or not ready before it starts the
     * install-then-connect chain again.
     */
    private BillingClient billingClient;


    // setup references and content provider
    @Override
    public boolean onCreate()
    {
        // Setup runs in this order: the writable database, the URI matcher, the executor, the
        // service helper (which needs the database), the location, the account with an optional
        // calendar resync, analytics, and finally the asynchronous install that leads to billing.
        Context context = getContext();
        // provider specific
        debugEnabled = context.getResources().getBoolean(R.bool.schedjoules_enable_debug);
        databaseHelper = new ContentDatabaseHelper(context);
        // This one writable database is shared by every query and update below and is also handed
        // to the service helper, which writes downloaded items and sections into it.
        database = databaseHelper.getWritableDatabase();
        contentResolver = context.getContentResolver();
        // install and setup obfuscater
        ObfuscaterSetup.install();
        // setup uri mapping
        uriProvider = CalendarContentContract.getUriProvider(context);
        // Each # segment matches only digits, so contentitem/starred and
        // contentitem/most_popular/5 never collide with contentitem/#; an unmatched URI gives
        // NO_MATCH and reaches each method's default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(uriProvider.authority, "contentitem/#", CONTENT_ITEM);
        uriMatcher.addURI(uriProvider.authority, "contentitem/sections/#", SECTION_ITEMS_FOR_CONTENT_ITEM);
        uriMatcher.addURI(uriProvider.authority, "contentitem/starred", STARRED);
        uriMatcher.addURI(uriProvider.authority, "contentitem/most_popular/#", MOST_POPULAR_AT);
        uriMatcher.addURI(uriProvider.authority, "section/#", SECTION);
        uriMatcher.addURI(uriProvider.authority, "section/items/#", SUBITEMS_FOR_SECTION);
        uriMatcher.addURI(uriProvider.authority, "subscribed_calendars", SUBSCRIBED_CALENDARS);
        uriMatcher.addURI(uriProvider.authority, "subscribed_calendars/#", SUBSCRIBED_CALENDARS_ID);
        uriMatcher.addURI(uriProvider.authority, "icon/#", ICON);
        uriMatcher.addURI(uriProvider.authority, "payment_status", PAYMENT_STATUS);
        uriMatcher.addURI(uriProvider.authority, "subscription_id", SUBSCRIPTION_ID);
        // setup background executor
        executor = new ThreadPoolExecutor(1, 4, 300, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // service helper
        serviceHelper = AbstractServiceHelper.create(context, database, new PlayServicesLocator(context));
        // cache dir
        cacheDir = context.getCacheDir();
        // resources
        resources = context.getResources();
        // location
        int idCurrentLocation = resources.getIdentifier("org_dmfs_android_calendarcontent_default_location", "string", context.getPackageName());
        // getIdentifier returns 0 when the resource does not exist in this package. In that case
        // defaultCountry stays empty and later lookups fall back to the device locale's country.
        if (idCurrentLocation != 0)
        {
            defaultCountry = resources.getString(idCurrentLocation);
        }
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process changes it.
        // The stored location is read with defaultCountry as the fallback, and the query method
        // later compares against it.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        location = preferences.getString("content_location", defaultCountry);

        // In both branches account is read with getAccount before any calendar sync uses
        // account.name and account.type. Only when getOrCreateAccount with false yields null are
        // the local subscriptions pushed to the calendar provider here.
        if (AccountHelper.getOrCreateAccount(context, false) == null)
        {
            // no calendar account found, see if we have calendars registered
            Log.i("CalendarProvider", "no account found, checking calendars");
            account = AccountHelper.getAccount(context);
            syncSubscribedCalendars();
        }
        else
        {
            account = AccountHelper.getAccount(context);
        }

        // register as analytics listener
        Analytics.start(this);

        // install the security provider and connect to billing
        installProviderAsync();

        // Reports success only when a writable database was obtained.
        return (database != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Language and location come from the URI's query parameters when they are present, and
        // otherwise from the device locale and the stored preference. The location is also
        // compared with the one seen on the previous call.
        Cursor cursor = null;
        long now = System.currentTimeMillis();
        boolean localeChanged = false;
        // look up language
        Locale locale = Locale.getDefault();
        String language = uri.getQueryParameter("language");
        if (TextUtils.isEmpty(language))
        {
            language = locale.getLanguage();
        }
        // look up location
        String location = uri.getQueryParameter("location");
        if (TextUtils.isEmpty(location))
        {
            // Fallback chain: the location query parameter, then the stored content_location, then
            // defaultCountry, then the device country when defaultCountry is empty.
            location = preferences.getString("content_location", TextUtils.isEmpty(defaultCountry) ? locale.getCountry() : defaultCountry);
        }

        // The field keeps the location across calls. For example, a query with location=de after
        // one with location=us sets localeChanged, which makes the root section branch download
        // again even when its cache is still fresh.
        if (!TextUtils.equals(location, this.location))
        {
            // location changed
            localeChanged = true;
            this.location = location;
        }

        switch (uriMatcher.match(uri))
        {

            case STARRED:
                // Starred items ignore the caller's selection and sort order and are ordered by
                // title.
                cursor = database.query("content_items", projection, "starred = 1", null, null, null, "title");
                break;

            case CONTENT_ITEM:
                // The matcher already guarantees digits; parsing and printing again keeps only a
                // plain number in the argument, and parseLong throws NumberFormatException for
                // values beyond the long range.
                cursor = database.query("content_items", projection, "_id=?",
                        new String[] { Long.toString(Long.parseLong(uri.getLastPathSegment())) }, null, null, null);
                break;

            case SECTION_ITEMS_FOR_CONTENT_ITEM:
                // Id 0 is the root listing, whose URL is computed from language and location. Any
                // other id is a content item whose URL is either cached in content_items or
                // resolved from the id.
                long itemId = Long.parseLong(uri.getLastPathSegment());
                String url;
                if (itemId == 0)
                {
                    // fetch all available sections
                    // compute URL
                    url = serviceHelper.resolveUrl(language, location);
                    // The root item is looked up by its resolved URL, so a different language or
                    // location maps to a different cached row.
                    Cursor downloads = database.query("content_items", new String[] { "_id", "etag", "url", "last_download_time", "last_fail_time", "locale" },
                            "url=?", new String[] { url }, null, null, null);
                    try
                    {
                        // With no cached root, the download is started and the calendars are
                        // resynced. itemId stays 0, so the sections query below finds nothing yet,
                        // and the cursor is kept only because the URL is now pending.
                        if (downloads.getCount() < 1)
                        {
                            // item does not exist yet, download now
                            fetchItemAsync(uri, 0, url, null);
                            // if the item was not available in the local cache we also have to fetch the subscribed calendars again
                            syncSubscribedCalendars();
                        }
                        else
                        {
                            // check the etag for expiration (also check localtime first
                            downloads.moveToFirst();
                            // Replaces 0 with the cached row's real _id, so the sections query
                            // below reads the children of the root item that is actually stored.
                            itemId = downloads.getInt(0);
                            String etag = downloads.getString(1);
                            long lastDownloadTime = downloads.getLong(3);
                            long lastFailedTry = downloads.getLong(4);
                            String cachedLocale = downloads.getString(5);

                            // Refresh rules: with no recorded failure (last_fail_time below 0) the
                            // cache expires 30 minutes (1800000 ms) after the last download, and
                            // after a failure a retry is allowed 10 seconds (10000 ms) later. A
                            // different cached language or a changed location also triggers a
                            // refresh. For example, downloaded at t with no failure and queried at
                            // t+31 min gives a fetch; failed at t and queried at t+5 s gives none.
                            if (lastFailedTry < 0 && (lastDownloadTime + 1800000L) < now
                                    || lastFailedTry >= 0 && (lastFailedTry + 10000L) < now
                                    || !TextUtils.equals(cachedLocale, Locale.getDefault().getLanguage()) || localeChanged)
                            {
                                // queue a download in the background, but return the cached result
                                fetchItemAsync(uri, 0, url, etag);
                            }

                        }
                    }
                    finally
                    {
                        downloads.close();
                    }
                }
                else
                {
                    // For a concrete item the cached row is found by _id. Its stored URL is used
                    // for refreshing, and the resolver builds a URL only when nothing is cached.
                    Cursor downloads = database.query("content_items", new String[] { "etag", "url",
                            "last_download_time", "last_fail_time",
                            "locale" }, "_id=?", new String[] { Long.toString(itemId)
                    }, null, null, null);
                    try
                    {

                        // look up the cached etag and URL
                        if (!downloads.moveToFirst())
                        {
                            // we don't have anything cached
                            url = serviceHelper.resolveItemUrl(itemId, language, location);
                            // queue a download in the background
                            fetchItemAsync(uri, itemId, url, null);
                        }
                        else
                        {
                            // we already have something cached
                            url = downloads.getString(1);

                            // check the etag for expiration (also check localtime first
                            String etag = downloads.getString(0);
                            long lastDownloadTime = downloads.getLong(2);
                            long lastFailedTry = downloads.getLong(3);
                            String cachedLocale = downloads.getString(4);
                            downloads.close();

                            // Uses the same expiry rules as the root listing, except that a
                            // changed location alone does not trigger a refresh here.
                            if (lastFailedTry < 0 && (lastDownloadTime + 1800000L) < now
                                    || lastFailedTry >= 0 && (lastFailedTry + 10000L) < now
                                    || !TextUtils.equals(cachedLocale, Locale.getDefault().getLanguage()))
                            {
                                // queue a background download
                                fetchItemAsync(uri, itemId, url, etag);
                            }
                        }
                    }
                    finally
                    {
                        downloads.close();
                    }

                }
                // in any case, the cached sections are available
                cursor = database.query("sections", projection, "parent_item=?", new String[] { Long.toString(itemId) }, null,
                        null, null);
                // An empty result is kept only while a download for this URL is pending. The
                // caller then holds a cursor whose notification URI fires when fetchItemAsync
                // finishes; otherwise null tells it there is nothing to show.
                if (!pendingDownloads.contains(url) && cursor.getCount() == 0)
                {
                    // no results, no pending downloads -> don't return a cursor
                    cursor.close();
                    cursor = null;
                }

                break;

            case SUBITEMS_FOR_SECTION:
                itemId = Long.parseLong(uri.getLastPathSegment());
                // The section id is ANDed with the caller's selection, which is wrapped in
                // parentheses so that an OR inside it cannot widen the result. Rows are ordered by
                // position and sortOrder is ignored.
                String selectionWithItem = selection == null
                        ? "section_id=" + itemId
                        : "(" + selection + ") and section_id=" + itemId;
                cursor = database.query("subitem_view", projection, selectionWithItem, selectionArgs, null, null, "position");
                break;

            case SUBSCRIBED_CALENDARS:
                String whereClause = null;
                if (selection != null)
                {
                    // Only enabled subscriptions are ever visible: the caller's clause is wrapped
                    // and combined with calendar_enabled > 0.
                    whereClause = "(" + selection + ") AND calendar_enabled > 0";
                }
                else
                {
                    whereClause = "calendar_enabled > 0";
                }
                // The view is read with all of its columns so that alarm, _id and url are
                // available even when the caller's projection leaves them out.
                Cursor rawCursor = database.query("subscribed_calendars_view", null, whereClause, selectionArgs, null, null, sortOrder);
                try
                {
                    if (rawCursor != null)
                    {
                        // A null projection means all columns of the view are returned.
                        if (projection == null)
                        {
                            projection = rawCursor.getColumnNames();
                        }

                        // Rows are copied into a MatrixCursor because url is rewritten: the stored
                        // value and the alarm go through resolveCalendarUrl, and every other
                        // column is copied as a string. The capacity of 1 is only an initial size.
                        cursor = new MatrixCursor(projection, 1);

                        while (rawCursor.moveToNext())
                        {
                            String alarm = rawCursor.getString(rawCursor.getColumnIndex("alarm"));

                            // isUnlocked is checked for each row. When it fails, the row is left
                            // out of the result and disabled, and syncSubscribedCalendar then
                            // finds no enabled row and deletes the matching Android calendar.
                            if (isUnlocked())
                            {
                                List<Object> row = new ArrayList<Object>();
                                for (String columnName : projection)
                                {
                                    if ("url".equals(columnName))
                                    {
                                        row.add(serviceHelper.resolveCalendarUrl(rawCursor.getString(rawCursor.getColumnIndex(columnName)), alarm));
                                    }
                                    else
                                    {
                                        row.add(rawCursor.getString(rawCursor.getColumnIndex(columnName)));
                                    }
                                }
                                ((MatrixCursor) cursor).addRow(row);
                            }
                            else
                            {
                                // not unlocked, not synced!
                                long itemToUnlock = rawCursor.getLong(rawCursor.getColumnIndex("_id"));
                                ContentValues values = new ContentValues(1);
                                values.put("calendar_enabled", 0);

                                database.update("subscribed_calendars", values,
                                        "_id=" + itemToUnlock, null);

                                syncSubscribedCalendar(itemToUnlock, false);
                            }
                        }
                    }
                }
                finally
                {
                    if (rawCursor != null)
                    {
                        rawCursor.close();
                    }
                }
                break;

            case SUBSCRIBED_CALENDARS_ID:
                itemId = Long.parseLong(uri.getLastPathSegment());
                // Unlike the list case, a single item also needs sync_enabled > 0. When no such
                // row exists, cursor stays null and the query returns null.
                rawCursor = database.query("subscribed_calendars_view", null,
                        "_id=" + itemId + " AND calendar_enabled>0 AND sync_enabled>0",
                        null, null, null, null);
                try
                {
                    // Exactly one row is expected because _id is the key; any other count leaves
                    // cursor null.
                    if (rawCursor != null && rawCursor.getCount() == 1)
                    {
                        rawCursor.moveToFirst();
                        if (projection == null)
                        {
                            projection = rawCursor.getColumnNames();
                        }

                        String alarm = rawCursor.getString(rawCursor.getColumnIndex("alarm"));

                        // When locked, the calendar is disabled and removed from the calendar
                        // provider, and null is returned instead of a row.
                        if (isUnlocked())
                        {
                            cursor = new MatrixCursor(projection, 1);
                            List<Object> row = new ArrayList<Object>();
                            for (String columnName : projection)
                            {
                                if ("url".equals(columnName))
                                {
                                    row.add(serviceHelper.resolveCalendarUrl(rawCursor.getString(rawCursor.getColumnIndex(columnName)), alarm));
                                }
                                else
                                {
                                    row.add(rawCursor.getString(rawCursor.getColumnIndex(columnName)));
                                }
                            }
                            ((MatrixCursor) cursor).addRow(row);
                        }
                        else
                        {
                            // not unlocked, not synced
                            if (debugEnabled)
                            {
                                Log.d("CalendarProvider", "sync not enabled, disabling synced calendar " + itemId);
                            }
                            ContentValues values = new ContentValues(1);
                            values.put("calendar_enabled", 0);

                            database.update("subscribed_calendars", values,
                                    "_id=" + itemId, null);

                            syncSubscribedCalendar(itemId, false);
                        }
                    }
                }
                finally
                {
                    if (rawCursor != null)
                    {
                        rawCursor.close();
                    }
                }

                break;

            case MOST_POPULAR_AT:
                // The last segment is the number of entries wanted. The cache is fetched again
                // when it is missing or shorter, so position 10 with 6 cached entries calls
                // queryItems(10), while position 4 reuses all 6 cached entries unchanged.
                int position = Integer.valueOf(uri.getLastPathSegment());
                List<ContentValues> sections = cachedSections;
                if (sections == null || sections.size() < position)
                {
                    cachedSections = sections = serviceHelper.queryItems(position);
                }
                // queryItems may return null; the cache then stays null and the query returns
                // null.
                if (sections != null)
                {
                    cursor = CursorBuilder.buildCursor(projection, sections);
                }
                break;
            case PAYMENT_STATUS:
                // The payment status is built on the fly rather than stored: it has at most one
                // row with _id, expiration_time and payment_processor, and any other requested
                // column throws IllegalArgumentException.
                if (projection == null)
                {
                    projection = CalendarContentContract.PaymentStatusColumns.DEFAULT_PROJECTION;
                }
                uri.getBooleanQueryParameter("force_refresh", false);

                cursor = new MatrixCursor(projection, 1);
                // The checks run in priority order and only the first one that matches adds a row.
                // No stored subscription id reports processor None, and a detected purchase
                // reports Google; both use expiration_time -1.
                if (hasNoSubscription())
                {
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    for (String columnName : projection)
                    {
                        switch (columnName)
                        {
                            case "_id":
                                builder.add(0);
                                break;
                            case "expiration_time":
                                builder.add(-1);
                                break;
                            case "payment_processor":
                                builder.add("None");
                                break;
                            default:
                                throw new IllegalArgumentException("unkown column " + columnName);
                        }
                    }
                }
                else if (hasGooglePurchase()) // has valid purchase?
                {
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    for (String columnName : projection)
                    {
                        switch (columnName)
                        {
                            case "_id":
                                builder.add(0);
                                break;
                            case "expiration_time":
                                builder.add(-1);
                                break;
                            case "payment_processor":
                                builder.add("Google");
                                break;
                            default:
                                throw new IllegalArgumentException("unkown column " + columnName);
                        }
                    }
                }
                else if (hasActivePurchases()) // has purchases for this app
                {
                    // This branch builds the same Google row as the one above and is reached when
                    // hasGooglePurchase is false but hasActivePurchases finds purchases for this
                    // app.
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    for (String columnName : projection)
                    {
                        switch (columnName)
                        {
                            case "_id":
                                builder.add(0);
                                break;
                            case "expiration_time":
                                builder.add(-1);
                                break;
                            case "payment_processor":
                                builder.add("Google");
                                break;
                            default:
                                throw new IllegalArgumentException("unkown column " + columnName);
                        }
                    }
                }

                // no row at all? we give the unlocker a try anyway.
                if (cursor.getCount() == 0 && isUnlockedBy("Google"))
                {
                    // Reached only when no row was added yet: a stored Google unlock whose
                    // signature is valid and which is less than 30 days old is reported as a
                    // Google payment.
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    for (String columnName : projection)
                    {
                        switch (columnName)
                        {
                            case "_id":
                                builder.add(0);
                                break;
                            case "expiration_time":
                                builder.add(-1);
                                break;
                            case "payment_processor":
                                builder.add("Google");
                                break;
                            default:
                                throw new IllegalArgumentException("unkown column " + columnName);
                        }
                    }
                }

                // no row at all? if we have a free trial, we apply it now
                if (cursor.getCount() == 0 && getFreeTrialEnd() > now)
                {
                    // Last resort: a running free trial is reported with its end time (start plus
                    // one hour) as expiration_time, and getFreeTrialEnd is evaluated again for
                    // that column.
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    for (String columnName : projection)
                    {
                        switch (columnName)
                        {
                            case "_id":
                                builder.add(0);
                                break;
                            case "expiration_time":
                                builder.add(getFreeTrialEnd());
                                break;
                            case "payment_processor":
                                builder.add("FreeTrial");
                                break;
                            default:
                                throw new IllegalArgumentException("unkown column " + columnName);
                        }
                    }
                }
                break;
            case SUBSCRIPTION_ID:
                if (projection == null)
                {
                    projection = CalendarContentContract.SubscriptionIdColumns.DEFAULT_PROJECTION;
                }
                // The subscription id is returned as stored, so the column holds null when none
                // was ever written.
                String subscriptionId = preferences.getString("com.schedjoules.current_subscription_id", null);
                cursor = new MatrixCursor(projection, 1);

                MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                for (String columnName : projection)
                {
                    switch (columnName)
                    {
                        case "_id":
                            builder.add(0);
                            break;
                        case "subscription_id":
                            builder.add(subscriptionId);
                            break;
                        default:
                            throw new IllegalArgumentException("unkown column " + columnName);
                    }
                }
                break;

            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }
        // The notification URI lets the notifyChange calls in fetchItemAsync, update, insert and
        // delete wake up observers of this cursor.
        if (cursor != null)
        {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {

        // Only icon URIs can be opened. The icon row supplies the download URL and the cached
        // ETag, and the file sits in the cache dir named after the item id, so icon/42 maps to
        // cacheDir/42.
        switch (uriMatcher.match(uri))
        {
            case ICON:
                // look up the icon entry in the database
                boolean waitForDownload = uri.getBooleanQueryParameter("blocking", false);
                // With blocking=true the caller waits for a download when the icon is not cached;
                // without it, a missing icon throws FileNotFoundException at once.
                long itemId = ContentUris.parseId(uri);

                Cursor icons = database.query("icons", new String[] { "url", "etag" }, "_id=" + itemId, null,null, null, null);

                try
                {
                    if (icons.getCount() < 1)
                    {
                        // we don't have this item -> throw FileNotFoundException
                        throw new FileNotFoundException("icon with id " + itemId + " not found");
                    }
                    else
                    {
                        // we have the item -> figure out the file name
                        icons.moveToFirst();
                        String url = icons.getString(0);
                        String etag = icons.getString(1);
                        String fileName = Long.toString(itemId);
                        File file = new File(cacheDir, fileName);

                        // The read-only mode is enforced only after the row is found, so an
                        // unknown id reports FileNotFoundException before the mode is checked.
                        if (!mode.equals("r"))
                        {
                            throw new UnsupportedOperationException("Can only open in Read-Only mode: " + uri);
                        }
                        else
                        {
                            // only support read access
                            if (!file.exists() || TextUtils.isEmpty(etag))
                            {
                                // we don't have the icon
                                if (waitForDownload)
                                {
                                    // load now and block
                                    // if we have a cached file use the etag to download
                                    if (!file.exists())
                                    {
                                        // Without a cached file there is nothing for the server to
                                        // confirm, so the ETag is cleared and downloadIcon makes
                                        // an unconditional request.
                                        etag = "";
                                    }
                                    // Runs on the calling thread. A null result means the download
                                    // failed, and the row then keeps its old ETag.
                                    String newEtag = downloadIcon(itemId, url, etag, fileName);
                                    if (newEtag != null)
                                    {
                                        // got a new etag -> insert
                                        ContentValues newValues = new ContentValues(1);
                                        newValues.put("etag", newEtag);
                                        // The ETag is stored by URL, so every icon row that shares
                                        // this URL receives it.
                                        database.update("icons", newValues, "url=?", new String[] {url});
                                    }
                                }
                                else
                                {
                                    // throw FileNotFound
                                    throw new FileNotFoundException("icon with id " + itemId + " not in cache");
                                }
                            }

                            // If the download failed and no file exists, opening it throws
                            // FileNotFoundException, which reaches the caller.
                            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            return new AssetFileDescriptor(pfd, 0, file.length());
                        }
                    }
                }
                finally
                {
                    // Every path in the ICON case returns or throws, so the cursor is closed here
                    // before the method leaves.
                    icons.close();
                }
            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {

        // Only a single subscription can be deleted. The id is ANDed with the caller's selection,
        // so a selection that excludes the row deletes nothing and returns 0.
        switch (uriMatcher.match(uri))
        {
            case SUBSCRIBED_CALENDARS_ID:
                long itemId = Long.parseLong(uri.getLastPathSegment());
                String selectionWithItem = selection == null
                        ? "_id=" + itemId
                        : "(" + selection + ") and _id=" + itemId;

                int result = database.delete("subscribed_calendars", selectionWithItem, selectionArgs);
                if (result > 0)
                {
                    // With the row gone from the view, the sync removes the matching Android
                    // calendar. The subscription list and the item URI below are both notified.
                    syncSubscribedCalendar(itemId, false);
                    getContext().getContentResolver().notifyChange(CalendarContentContract.SubscribedCalendars.getContentUri(getContext()), null);
                }

                if (result > 0)
                {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                return result;

            default:
                throw new UnsupportedOperationException("update not allowed");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long now = System.currentTimeMillis();
        switch (uriMatcher.match(uri))
        {
            case SUBSCRIBED_CALENDARS:
                String calendarName = values.getAsString("calendar_name");
                Integer calendarColor = values.getAsInteger("calendar_color");

                Uri itemUri = null;
                // CONFLICT_IGNORE makes insertWithOnConflict return -1 instead of throwing when a
                // unique constraint is hit, and that return value is how an existing subscription
                // is detected.
                long id = database.insertWithOnConflict("subscribed_calendars", null, values, SQLiteDatabase.CONFLICT_IGNORE);

                if (id < 0)
                {
                    // ok, we got a conflict, look up the existing entry by its content item id.
                    // This will also tell us what the _ID is.
                    Long contentItemId = values.getAsLong("calendar_item_id");

                    // Without calendar_item_id the existing row cannot be found; itemUri then
                    // stays null, and the method returns null without syncing or notifying.
                    if (contentItemId != null)
                    {

                        Cursor cursor = database.query("subscribed_calendars", 
                                new String[] { "_id", "calendar_name",
                                        "calendar_color", "calendar_enabled", "sync_enabled" }, 
                                "calendar_item_id=" + contentItemId,
                                null, null, null, null);

                        try
                        {
                            if (cursor.moveToFirst())
                            {
                                id = cursor.getLong(0);
                                itemUri = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();

                                String name = cursor.getString(1);
                                Integer color = cursor.getInt(2);

                                // A subscription that was disabled earlier (calendar off or sync
                                // off) is switched back on, so subscribing again restores the
                                // existing row instead of adding a second one.
                                if (cursor.getInt(3) == 0 || cursor.getInt(4) == 0)
                                {
                                    // re-enable calendar and sync
                                    ContentValues newValues = new ContentValues(2);
                                    newValues.put("calendar_enabled", 1);
                                    newValues.put("sync_enabled", 1);
                                    database.update("subscribed_calendars", newValues, "_id=" + id, null);
                                }
                            }
                        }
                        finally
                        {
                            cursor.close();
                        }
                    }
                }
                else
                {
                    // entry has been added

                    itemUri = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
                }

                // everything worked, starting sync
                if (itemUri != null)
                {
                    // true asks for an immediate sync: for an existing Android calendar this
                    // clears its sync id and requests an expedited manual sync.
                    syncSubscribedCalendar(id, true);
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return itemUri;

            default:
                throw new UnsupportedOperationException("update not allowed");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        boolean alarmChanged;
        long now = System.currentTimeMillis();
        int result = 0;
        switch (uriMatcher.match(uri))
        {
            case PAYMENT_STATUS:
                // Nothing is stored for the Google processor; returning 1 only makes the
                // notifications below fire, so observers read the derived status again.
                if (values != null)
                {
                    String processor = values.getAsString("payment_processor");
                    if ("Google".equals(processor))
                    {
                        result = 1;
                    }
                    else if ("FreeTrial".equals(processor))
                    {
                        // we only start a free trial if the user is not unlocked already
                        if (!isUnlocked())
                        {
                            // The trial start is stored only while isUnlocked is false; an
                            // unlocked user gets 0 and no notifications. getFreeTrialEnd turns
                            // this start into a one-hour window.
                            preferences.edit().putLong("free_trial", now).apply();
                            result = 1;
                        }
                    }
                }
                break;
            case SUBSCRIBED_CALENDARS_ID:
                long itemId = Long.parseLong(uri.getLastPathSegment());
                // Same id scoping as delete. A changed alarm is passed on as the immediate-sync
                // flag, since the alarm value is an input of resolveCalendarUrl.
                String selectionWithItem = selection == null
                        ? "_id=" + itemId
                        : "(" + selection + ") and _id=" + itemId;

                result = database.update("subscribed_calendars", values, selectionWithItem, selectionArgs);
                alarmChanged = false;
                if ((result > 0))
                {
                    if (values != null && values.containsKey("alarm"))
                    {
                        alarmChanged = true;
                    }
                    syncSubscribedCalendar(itemId, alarmChanged);
                }
                break;

            case CONTENT_ITEM:
                // Only a single starred value may be written; anything else throws before the
                // database is touched.
                if ((values.size() > 1) || !values.containsKey("starred"))
                {
                    throw new UnsupportedOperationException("update not allowed, only 'STARRED' can be changed");
                }

                itemId = Long.parseLong(uri.getLastPathSegment());
                selectionWithItem = selection == null
                        ? "_id=" + itemId + " and type = ?"
                        : "(" + selection + ") and _id=" + itemId + " and type = ?";

                // The type placeholder is the last one in the clause, so its argument is appended
                // after the caller's arguments. For example, {"x"} becomes {"x", "calendar"}, and
                // a null or empty array becomes {"calendar"}. Rows of any other type stay
                // unchanged.
                result = database.update("content_items", values, selectionWithItem, concatArrays(selectionArgs, "calendar"));
                break;

            default:
                throw new UnsupportedOperationException("update not allowed");
        }
        // A successful update notifies every exported list, because a star or subscription change
        // can appear in items, sections and subscribed calendars alike.
        if (result > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(CalendarContentContract.ContentItem.getContentUri(getContext()), null);
            getContext().getContentResolver().notifyChange(CalendarContentContract.ContentItem.getSectionContentUri(getContext()), null);
            getContext().getContentResolver().notifyChange(CalendarContentContract.SubscribedCalendars.getContentUri(getContext()), null);
            getContext().getContentResolver().notifyChange(CalendarContentContract.Section.getContentUri(getContext()), null);
        }
        return result;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // Reached after startConnection in onProviderInstalled. On failure the stored unlock is
        // left as it is and no notification is sent.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.w("CalendarProvider", "can't load inventory " + billingResult.getDebugMessage());
            return;
        }
        if (hasGooglePurchase())
        {
            long now = System.currentTimeMillis();
            // A missing timestamp defaults to -1, which is always older than one hour before now,
            // so the first recognised purchase stores an unlock at once.
            long lasttransaction = preferences.getLong("unlocked_timestamp", -1);

            // The signed unlock is renewed at most once an hour, and isUnlockedBy accepts it for
            // 30 days afterwards, so it stays valid for up to that long after billing last
            // confirmed the purchase.
            if (lasttransaction < now - 3600000L)
            {
                /*
                 * store unlocked timestamp
                 */
                preferences.edit().putLong("unlocked_timestamp", now)
                        .putString("unlocked_signature", computeSignature("Google", now))
                        .putString("unlocked_method", "Google").apply();
            }
        }

        // invalidate payment status
        getContext().getContentResolver().notifyChange(CalendarContentContract.PaymentStatus.getContentUri(getContext()), null);
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Restarts the install-then-connect chain; installProviderAsync does nothing while the
        // client is ready.
        installProviderAsync();
    }

    @Override
    public String getType(Uri uri)
    {
        // Only icons and single content items have a MIME type; every other URI, matched or not,
        // throws IllegalArgumentException.
        switch (uriMatcher.match(uri))
        {
            case ICON:
                return "vnd.android.cursor.item/vnd.org.dmfs.icon";
            case CONTENT_ITEM:
                return "vnd.android.cursor.item/vnd.org.dmfs.webcalitem";
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public void onBatchComplete()
    {
        // Analytics hits are posted on the same executor as the downloads, so the upload never
        // runs on the thread that called back.
        executor.execute(new Runnable()
        {

            @Override
            public void run()
            {
                serviceHelper.postAnalyticsHits(systemParams);
            }
        });
    }

    /**
     * Implementation of {@link SystemParams} that reads the system params from the system.
     */
    SystemParams systemParams = new SystemParams()
    {

        @Override
        public String getScreenResolution()
        {
            // Reports the default display size as width x height, for example 1080x1920.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            return display.getWidth() + "x" + display.getHeight();
        }

        @Override
        public String getPackageName()
        {
            return getContext().getPackageName();
        }

        @Override
        public String getLanguage()
        {
            return Locale.getDefault().getLanguage();
        }

        @Override
        public String getDeviceHardwareModel()
        {
            return Build.PRODUCT;
        }

        @Override
        public String getCountry()
        {
            return Locale.getDefault().getCountry();
        }

        @Override
        public String getAppVersion()
        {
            try
            {
                // Reported as versionName/versionCode, for example 2.1/45; a NameNotFoundException
                // yields unknown.
                return getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "/" + getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return "unknown";
            }
        }

    };

    @Override
    public void onProviderInstallFailed(int errorCode, @Nullable Intent intent)
    {
        // A failed install ends the chain here: onProviderInstalled is not called, so no billing
        // client is built or connected.
        GoogleApiAvailability.getInstance().showErrorNotification(getContext(), errorCode);
    }

    @Override
    public void onProviderInstalled()
    {
        // A new client is built on each successful install. Purchase updates with an OK result and
        // a non-null list only invalidate the payment status URI, so observers query it again.
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(new PurchasesUpdatedListener()
                {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                        {
                            // invalidate payment status
                            getContext().getContentResolver().notifyChange(CalendarContentContract.PaymentStatus.getContentUri(getContext()), null);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
        // The connection reports back through onBillingSetupFinished or
        // onBillingServiceDisconnected on this provider.
        billingClient.startConnection(this);
    }

    /**
     * Downloads the icon file from the backend and stores it in the cache dir.
     *
     * @param url
     *         the URL.
     * @param etag
     *         the ETag.
     * @param filename
     *         the filename.
     * @return the icon's etag.
     */
    private String downloadIcon(long itemId, String url, String etag, String filename)
    {
        File file;

        try
        {
            // The URL comes from the icons table; a malformed one throws MalformedURLException,
            // which is caught below as an IOException and gives null.
            URL iconUrl = new URL(url);
            URLConnection connection = iconUrl.openConnection();
            /*
             * Send the known etag, so the server can answer with "not modified".
             */
            if (!TextUtils.isEmpty(etag))
            {
                // The ETag is kept unquoted (see Strings.unquote below), so it is quoted again for
                // the request header.
                connection.addRequestProperty("if-none-match", '\"' + etag + '\"');
            }
            connection.connect();
            byte[] buf = new byte[10240];

            ChunkedByteBuffer chunkedByteBuffer;
            try (BufferedInputStream iconStream = new BufferedInputStream(connection.getInputStream()))
            {
                // On 304 the cached file is left untouched and the known ETag is returned, which
                // openAssetFile then writes back unchanged.
                if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    // this icon has not changed, stop here
                    return etag;
                }

                file = new File(cacheDir, filename);

                // The whole response is collected in memory before decoding, because the scaler
                // needs the complete image bytes.
                chunkedByteBuffer = new ChunkedByteBuffer(20 * 1024);

                int bytesread = 0;
                // Reads in 10240-byte chunks into buf until the stream reports end of data.
                while ((bytesread = iconStream.read(buf)) != -1)
                {
                    chunkedByteBuffer.write(buf, 0, bytesread);
                }
            }

            BitmapScaler scaler = new BitmapScaler(chunkedByteBuffer.toByteArray());
            // The target size is 96 dp in pixels, for example 48 * 2 * 2.0 = 192 px on a
            // density-2.0 screen. The cast drops the fraction, so 48 * 2 * 1.33 = 127.68 becomes
            // 127.
            final int iconSize = (int) (48 * 2 * getContext().getResources().getDisplayMetrics().density);
            scaler.scaleToFit(iconSize, iconSize);
            // The old file is deleted only after decoding and scaling have succeeded, so a failure
            // in those steps leaves the previous icon in place.
            file.delete();
            try (FileOutputStream outputStream = new FileOutputStream(file))
            {
                outputStream.write(scaler.toPngBytes());
            }

            // get new etag from the response
            return Strings.unquote(connection.getHeaderField("Etag"));
        }
        catch (FileNotFoundException e)
        {
            Log.e("CalendarProvider", "Error occured while opening file to save.", e);
        }
        catch (IOException | IllegalArgumentException e)
        {
            Log.e("CalendarProvider", "Error occured while trying to write the file to local storage.", e);
        }
        return null;
    }


    /**
     * Schedule the fetching of an item as soon as possible. If there already is a download scheduled for the URL, don't enqueue a new one.
     *
     * @param url
     *         the URL to load.
     */
    private void fetchItemAsync(final Uri uri, final long itemId, final String url, final String etag)
    {
        // The set is locked for both the check and the add, so two queries racing for the same URL
        // enqueue only one task. The URL alone is the deduplication key, whatever the item id or
        // ETag.
        synchronized (pendingDownloads)
        {
            if (!pendingDownloads.contains(url))
            {
                pendingDownloads.add(url);
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean hasNewData = false;
                        try
                        {
                            // A non-zero result from fetchItem means new data. A failure also
                            // counts as new data, so observers query again once the URL is no
                            // longer pending.
                            hasNewData = serviceHelper.fetchItem(itemId, url, etag) != 0;
                        }
                        catch (Exception e)
                        {
                            Log.e("CalendarProvider", "could not fetch item ", e);
                            hasNewData = true;
                        }
                        // The URL is removed before notifying, so a query triggered by the
                        // notification sees the download as finished and may return null for an
                        // empty section list.
                        pendingDownloads.remove(url);
                        if (hasNewData)
                        {
                            Context context = getContext();
                            Log.i("CalendarProvider", "notify about change " + uri.toString());
                            contentResolver.notifyChange(uri, null);
                            contentResolver.notifyChange(CalendarContentContract.Section.getItemsContentUri(context), null);
                            contentResolver.notifyChange(CalendarContentContract.ContentItem.getSectionContentUri(context), null);
                            contentResolver.notifyChange(CalendarContentContract.ContentItem.getContentUri(context), null);
                        }
                    }
                });
            }
            else
            {
                // The later request is dropped, including its ETag; the task already queued
                // carries its own values.
                Log.i("CalendarProvider", "download already queued.");
            }
        }
    }


    /**
     * Merges two arrays of Strings. The result array in the same order as <code>array1</code> followed by <code>array2</code> and has a length of both arrays
     * summed up.
     * 
     * @param array1 The first array.
     * @param array2 The second array.
     * @return The concatenated array.
     */
    private String[] concatArrays(String[] array1, String... array2)
    {
        // A null or empty first array returns the second array itself rather than a copy. For
        // example, (null, "calendar") gives {"calendar"}, and ({"a","b"}, "c") gives
        // {"a","b","c"}.
        if (array1 == null || array1.length == 0)
        {
            return array2;
        }
        String[] result = new String[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }


    /**
     * Any one condition is enough: a detected purchase, no stored subscription id, a stored Google
     * unlock younger than 30 days with a valid signature, or a free trial started within the last
     * hour.
     */
    private boolean isUnlocked()
    {
        /*
         * Either the user has a subscription, he is not subscribed or he has an unlock
         */
        return hasGooglePurchase() || hasNoSubscription() || isUnlockedBy("Google") || (getFreeTrialEnd() > System.currentTimeMillis());
    }


    /**
     * No purchased SKUs at all means no purchase. Otherwise purchases recognised for this app's
     * package count, and failing that, any SKU with the subscription prefix does.
     */
    private boolean hasGooglePurchase()
    {
        if (!getPurchasedSkus().iterator().hasNext())
        {
            return false;
        }

        if (hasActivePurchases())
        {
            return true;
        }

        /*
         * there are some purchases, check whether any of their SKUs is a subscription SKU
         */
        return new First<>(getPurchasedSkus(), item -> item.startsWith("com.schedjoules.subscription.google.")).isPresent();
    }


    /**
     * Which purchases count depends on the package name. For the first prefix, any OK subscription
     * or in-app purchase counts; for the one package named below, an SKU must match the fixed
     * pattern. Every other package gets false.
     */
    private boolean hasActivePurchases()
    {
        // looks up for current purchases, only works for purchases related to this app
        String pkgName = getContext().getPackageName();
        if (pkgName.startsWith("com.schedjoules."))
        {
            Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subscriptionResult.getPurchasesList().size() > 0)
            {
                return true;
            }

            Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK && inAppResult.getPurchasesList().size() > 0)
            {
                return true;
            }
        }
        if ("net.webis.calendarstore".equals(pkgName))
        {
            return anyPurchaseMatches(Pattern.compile("898096f46252_\\d+_[\\w\\d_-]+"));
        }
        return false;
    }


    /**
     * One Matcher is reset for each SKU and must match the whole SKU; the search stops at the
     * first match.
     */
    private boolean anyPurchaseMatches(Pattern pattern)
    {
        final Matcher matcher = pattern.matcher("");
        return new First<>(getPurchasedSkus(), t -> matcher.reset(t).matches()).isPresent();
    }


    /**
     * Flattens the SKUs of subscription and in-app purchases into one sequence. A query result
     * whose response code is not OK contributes nothing instead of failing.
     */
    private Iterable<String> getPurchasedSkus()
    {
        return new Joined<>(new Mapped<>(Purchase::getSkus,
                new Joined<>(new Mapped<>(Purchase.PurchasesResult::getPurchasesList,
                        new PresentValues<>(new Seq<>(
                                new Conditional<>(r -> r.getResponseCode() == BillingClient.BillingResponseCode.OK, () -> billingClient.queryPurchases(BillingClient.SkuType.SUBS)),
                                new Conditional<>(r -> r.getResponseCode() == BillingClient.BillingResponseCode.OK, () -> billingClient.queryPurchases(BillingClient.SkuType.INAPP))))))));
    }


    /**
     * A missing or empty subscription id preference counts as no subscription; the same key feeds
     * the SUBSCRIPTION_ID query.
     */
    private boolean hasNoSubscription()
    {
        return preferences.getString("com.schedjoules.current_subscription_id", "").isEmpty();
    }


    /**
     * Returns the start plus one hour (3600000 ms), so a start of 1000 gives 3601000. With no
     * stored start (-1) or a start in the future it returns -1, which the current time always
     * exceeds, so the trial checks fail.
     */
    private long getFreeTrialEnd()
    {
        long freeTrialStart = preferences.getLong("free_trial", -1);
        if (freeTrialStart != -1 && freeTrialStart <= System.currentTimeMillis())
        {
            return freeTrialStart + 3600000L;
        }
        return -1;
    }


    /**
     * Brings one Android calendar in line with one subscription row, matched through the
     * subscription's item content URI used as the sync id. No enabled row deletes the calendar,
     * and one enabled row inserts or updates it. Without both calendar permissions the method
     * returns at once.
     */
    private void syncSubscribedCalendar(long itemId, boolean tryToForceImmediateSync)
    {
        Context context = getContext();

        if (context.checkPermission(Manifest.permission.READ_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.WRITE_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // update the calendar and insert, modify or delete as necessary
        CalendarDataSource calendarDataSource = new CalendarDataSource(context, account.name, account.type);
        String syncId = CalendarContentContract.SubscribedCalendars.getItemContentUri(context, itemId).toString();

        // lookup calendar in the content provider
        Cursor calendarCursor = database.query("subscribed_calendars_view", null,
                "_id=" + itemId + " and calendar_enabled>0",
                null, null, null, null);

        // lookup corresponding android calendar
        CalendarDataSource.CalendarInfo currentCalendar = calendarDataSource.getCalendarBySyncId(syncId);

        try
        {
            // The view query only sees enabled rows, so a row disabled by query or deleted by
            // delete ends up in this branch and removes the calendar.
            if (calendarCursor.getCount() == 0)
            {
                // no calendar in our content provider -> delete
                if (currentCalendar != null)
                {
                    calendarDataSource.deleteCalendar(currentCalendar.id);
                    calendarDataSource.flushBatches();
                }
            }
            else if (calendarCursor.getCount() == 1)
            {
                // insert or update the calendar settings

                calendarCursor.moveToFirst();
                String newTitle = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_name"));

                Integer newColor = calendarCursor.isNull(calendarCursor.getColumnIndex("calendar_color"))
                        ? null
                        :  calendarCursor.getInt(calendarCursor.getColumnIndex("calendar_color"));

                // sync_enabled decides whether the Android calendar syncs its events; category is
                // stored as the calendar's sync data.
                boolean newEnabled = calendarCursor.getInt(calendarCursor.getColumnIndex("sync_enabled")) > 0;

                String newSyncData = calendarCursor.getString(calendarCursor.getColumnIndex("category"));

                // Insert path: a missing colour becomes a random opaque one, because a random
                // value from 0 to 0xFFFFFF minus 0x1000000 sets the alpha byte to 0xFF (0.5 gives
                // 0xFF800000). Sync is then enabled for the account and a periodic sync every 30
                // minutes (1800000 ms) is scheduled.
                if (currentCalendar == null)
                {
                    // insert
                    if (newColor == null)
                    {
                        // setting color to a random opaque color
                        newColor = (int) (Math.random() * 0x1000000) - 0x1000000;
                    }
                    calendarDataSource.insertCalendar(newTitle, syncId, newColor, newEnabled, true, newSyncData);
                    calendarDataSource.flushBatches();
                    ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
                    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
                    PeriodicSync.schedule(account, 1800000L, new Bundle());
                }
                else
                {
                    // update
                    if (!TextUtils.equals(newTitle, currentCalendar.name))
                    {
                        calendarDataSource.updateTitle(currentCalendar.id, newTitle);
                    }
                    if (!TextUtils.equals(newSyncData, currentCalendar.syncData))
                    {
                        calendarDataSource.updateSyncData(currentCalendar.id, newSyncData);
                    }
                    // Only fields that differ are queued, and a null colour in the row leaves the
                    // calendar's colour as it is.
                    if (newColor != null && newColor != currentCalendar.color)
                    {
                        calendarDataSource.updateColor(currentCalendar.id, newColor);
                    }

                    if (newEnabled != currentCalendar.syncEvents)
                    {
                        calendarDataSource.updateSyncEvents(currentCalendar.id, newEnabled);
                    }
                    if (newEnabled && tryToForceImmediateSync)
                    {
                        // reset the sync id
                        calendarDataSource.updateSyncId(currentCalendar.id, "", false);
                    }
                    calendarDataSource.flushBatches();
                    // The sync is requested only after flushBatches, so the queued changes,
                    // including the cleared sync id, are written before it starts.
                    if (newEnabled && tryToForceImmediateSync)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(account, CalendarContract.AUTHORITY, bundle);
                    }
                }
            }
        }
        finally
        {
            calendarCursor.close();
        }
    }


    /**
     * Synchronized so that calls from onCreate and the disconnect callback check the client state
     * one at a time. The install is skipped while a ready client exists.
     */
    private synchronized void installProviderAsync()
    {
        if (billingClient == null || !billingClient.isReady())
        {
            ProviderInstaller.installIfNeededAsync(getContext(), this);
        }
        // else already initialized
    }


    /**
     * Reconciles all enabled subscriptions with the account's calendars: missing ones are
     * inserted, and calendars whose sync id belongs to no enabled subscription are deleted. Sync
     * is then configured again. It needs the account permission and both calendar permissions.
     */
    private void syncSubscribedCalendars()
    {
        Context context = getContext();

        if (context.checkPermission(Manifest.permission.GET_ACCOUNTS, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.READ_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.WRITE_CALENDAR, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
        {
            // we need permissions from the user
            return;
        }

        Cursor cursor = database.query("subscribed_calendars_view", null, "calendar_enabled>0", null, null, null,
                null);

        CalendarDataSource calendarSource = new CalendarDataSource(context, account.name, account.type);

        boolean changed = false;
        // Collects the sync ids of all enabled subscriptions. Entries are removed as matching
        // calendars are found below.
        List<String> syncIds = new ArrayList<String>(32);

        try
        {
            int idColumn = cursor.getColumnIndex("_id");
            int enabledColumn = cursor.getColumnIndex("calendar_enabled");
            int colorColumn = cursor.getColumnIndex("calendar_color");
            int nameColumn = cursor.getColumnIndex("calendar_name");
            int categoryColumn = cursor.getColumnIndex("category");
            while (cursor.moveToNext())
            {
                if (cursor.getInt(enabledColumn) > 0)
                {
                    // subscribed, make sure it is present in the calendar

                    // we need the calendar content contract uri as sync id
                    Uri contentItemUri = CalendarContentContract.SubscribedCalendars.getItemContentUri(getContext(), cursor.getLong(idColumn));

                    // The lookup is by sync id, so a calendar that already exists is neither
                    // updated nor duplicated here; title or colour changes are left to
                    // syncSubscribedCalendar.
                    if (calendarSource.getCalendarBySyncId(contentItemUri.toString()) == null)
                    {
                        // not in the calendar provider -> insert.
                        if (debugEnabled)
                        {
                            Log.v("CalendarProvider", "Adding synced calendar " + cursor.getString(nameColumn));
                        }
                        calendarSource.insertCalendar(cursor.getString(nameColumn), contentItemUri.toString(), cursor.getInt(colorColumn), true, true,
                                cursor.getString(categoryColumn));
                        changed = true;
                    }

                    syncIds.add(contentItemUri.toString());
                }
            }

        }
        finally
        {
            cursor.close();
        }

        // remove calendars that have not been synced
        for (CalendarDataSource.CalendarInfo info : calendarSource.getCalendars())
        {
            // Because a matched id is removed from the list, a second calendar with the same sync
            // id no longer finds it and is deleted. For example, of two calendars for
            // subscribed_calendars/5, the first is kept and the second is removed.
            if (!syncIds.contains(info.syncId))
            {
                changed = true;
                if (debugEnabled)
                {
                    Log.v("CalendarProvider", "Unsyncing calendar " + info.name);
                }
                calendarSource.deleteCalendar(info.id);
            }
            else
            {
                // it's subscribed and present in the calendar, remove from the list of local entries to make sure everything can only be added once.
                syncIds.remove(info.syncId);
            }
        }

        // Queued inserts and deletes are written only when something changed.
        if (changed)
        {
            Log.i("CalendarProvider", "updating synced calendars");
            calendarSource.flushBatches();
        }

        if (debugEnabled)
        {
            Log.d("CalendarProvider", String.format(Locale.ENGLISH, "Setting up sync every %d seconds", getContext().getResources()
                    .getInteger(R.integer.schedjoules_sync_interval_default_millis) / 1000));
        }
        // Automatic sync and syncability for the calendar authority are set on every run, even
        // when nothing changed.
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        // call PeriodicSync.schedule every time to apply sync period updates
        PeriodicSync.schedule(account, getContext().getResources().getInteger(R.integer.schedjoules_sync_interval_default_millis), new Bundle());
    }


    /**
     * All four checks must pass: a stored signature, a stored method equal to the requested one, a
     * timestamp at most 30 days (2592000000 ms) old, and a signature recomputed from method and
     * timestamp that equals the stored one. Stored at t and checked at t+31 days, the unlock is
     * rejected as too old.
     */
    private boolean isUnlockedBy(String method)
    {
        /*
         * There is a signature, the method matches what we stored in the signature, the timestamp is recent enough and the signature matches
         */
        String signature = preferences.getString("unlocked_signature", null);
        if (signature == null)
        {
            Log.i("CalendarProvider", "no stored signature, not unlocked");
            return false;
        }
        String signatureMethod = preferences.getString("unlocked_method", null);
        if (!TextUtils.equals(method, signatureMethod))
        {
            Log.i("CalendarProvider", "no stored method doesn't match, not unlocked");
            return false;
        }
        // A missing timestamp defaults to -1, and -1 + 2592000000 is far below any current time,
        // so this case is rejected as too old.
        long timestamp = preferences.getLong("unlocked_timestamp", -1);

        if (timestamp + 2592000000L < System.currentTimeMillis())
        {
            // time window too old
            Log.i("CalendarProvider", "timestamp is too old, not unlocked");
            return false;
        }
        if (!signature.equals(computeSignature(method, timestamp)))
        {
            // signature doesn't match
            Log.i("CalendarProvider", "signature doesn't match, not unlocked");
            return false;
        }
        return true;
    }


    /**
     * Computes SHA-1 over the package name, the method, the decimal timestamp and the API token
     * value, encoded as Base64 without line breaks. The same inputs always give the same string,
     * and isUnlockedBy relies on this; changing the input order or encoding invalidates every
     * stored unlock.
     */
    private String computeSignature(String method, long timestamp)
    {
        Context context = getContext();
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            RandomSecurityToken randomSecurityToken = new RandomSecurityToken();
            // The token is fetched and loaded with the same random security token before its value
            // is read.
            Secret apiToken = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", randomSecurityToken);
            apiToken.loadWithToken(context, randomSecurityToken);

            byte[] signature = md.digest((context.getPackageName() + method + timestamp + apiToken.getValue()).getBytes());

            return Base64.encodeToString(signature, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
    }
}
