package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.schedjoules.analytics.Analytics;
import com.schedjoules.analytics.model.SystemParams;

import solmemex.FetchResponse;
import solmemex.FetchResponse.Status;
import solmemex.HttpFetcher;
import solmemex.HttpFetcher.FetchHeader;
import solmemex.HttpPoster;
import solmemex.HttpPoster.PostHeader;
import solmemex.GeoProvider;

import catalog.Catalog;

import codec.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dmfs.android.calendarcontent.R;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscriptionId;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service helper for SchedJoules.
 */
public class ServiceHelper extends AbstractServiceHelper
{

    private final Context context;
    private final SharedPreferences preferences;
    private final GeoProvider geoProvider;
    private final SQLiteDatabase database;

    /**
     * Uid for user-tracking
     */
    private final String uid;

    /**
     * The URL for the startpage
     */
    private final String startPageUrl;

    /**
     * The base URL for pages, which can be identified by a unique identifier
     */
    private final String pageUrl;

    /**
     * The package name of the app
     */
    private final String packageName;


    /**
     * Loads or creates the persistent tracking UID and reads both page URL templates from the
     * app's string resources. Throws RuntimeException if either resource is missing.
     */
    public ServiceHelper(Context context, SQLiteDatabase db, GeoProvider geoProvider)
    {
        this.database = db;
        this.context = context.getApplicationContext();

        this.geoProvider = geoProvider;
        // Get the UID for user-tracking

        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The UID is created once and reused afterwards. commit() writes synchronously, so a later
        // instance reads the same value.
        String uuid = preferences.getString("UID", null);
        if (uuid == null)
        {
            // nameUUIDFromBytes derives a name-based UUID, so equal input bytes always give the
            // same UUID.
            uuid = UUID.nameUUIDFromBytes(generateId().getBytes()).toString();
            // store the UID
            preferences.edit().putString("UID", uuid).commit();
        }
        uid = uuid;

        packageName = context.getPackageName();

        // make sure a valid URL has been specified
        Resources appResources = this.context.getResources();
        // Resources are looked up by name in the app's own package, so both strings must be
        // defined there.
        int resourceId = appResources.getIdentifier("org_dmfs_android_calendarcontent_start_page_url", "string", packageName);
        if (resourceId != 0)
        {
            int pageUrlResId = appResources.getIdentifier("org_dmfs_android_calendarcontent_page_url", "string", packageName);
            if (pageUrlResId != 0)
            {
                startPageUrl = appResources.getString(resourceId);
                pageUrl = appResources.getString(pageUrlResId);
            }
            else
            {
                throw new RuntimeException("could not get page url, forgot to set org_dmfs_android_calendarcontent_page_url?");
            }

        }
        else
        {
            throw new RuntimeException("could not get start page url, forgot to set org_dmfs_android_calendarcontent_start_page_url?");
        }
    }


    /**
     * Create an 64 bit id from 2 32 bit ids. This assumes the argument are 32 bit unsigned, it will cause inconsistencies if <code>id</code> is 32 bit
     * unsigned and <code>subId</code> is 32 bit signed.
     *
     * @param id
     *         The top 32 bit.
     * @param subId
     *         The lower 32 bit.
     * @return The combined id.
     */
    private long makeId(long id, long subId)
    {
        // well, it's basically just concatenating the two ints to one long ;)
        return (id << 32) + subId;
    }


    /**
     * Downloads the page at solmemexUrl and writes it into content_items with its sections and
     * subitems, all in one transaction. Returns the local id. Returns 0 if the server reports the
     * page unchanged. Returns -1 on a fetch or parse failure, after marking the download failed.
     */
    @Override
    public long fetchItem(long localId, String solmemexUrl, String etag)
    {
        FetchResponse response;
        try
        {
            // The secret is loaded per call with a fresh token. Any exception here or in the fetch
            // counts as a failed download.
            RandomSecurityToken token = new RandomSecurityToken();
            Secret secret = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", token);
            secret.loadWithToken(context, token);

            response = HttpFetcher.fetch(solmemexUrl, etag, "Token token=\"" + secret.getValue() + "\"",
                    new FetchHeader("Accept", "application/vnd.schedjoules; version=1"),
                    new FetchHeader("X-LOCALE", Locale.getDefault().toString()), new FetchHeader("X-GEO", geoProvider.getLocationString()),
                    new FetchHeader("X-USER-ID", uid));
        }
        catch (Exception e)
        {
            markFailed(database, solmemexUrl);
            return -1;
        }

        if (response == null)
        {
            /*
             * Retrieving the calendar content failed. Mark the download as failed and return -1.
             */
            markFailed(database, solmemexUrl);
            return -1;
        }

        if (response.status == Status.UNCHANGED)
        {
            markDownloaded(database, solmemexUrl);
            return 0;
        }

        TopCategory top;
        try
        {
            top = new TopCategory(new JSONObject(response.getData()));
        }
        catch (JSONException e)
        {
            /*
             * Parsing the solmemex data failed. Mark the download as failed and return -1.
             */
            markFailed(database, solmemexUrl);
            e.printStackTrace();
            return -1;
        }

        final String locale = Locale.getDefault().getLanguage();

        // the icon of the page is only stored if no local id was given
        boolean isNewItem = localId == 0;

        // With no local id, the response's item id becomes the local id. Only then is icon_id
        // written below, so a refresh of an existing item keeps its stored icon_id.
        if (localId == 0)
        {
            // no local id, use the item id
            localId = top.itemId;
        }

        try
        {

            database.beginTransaction();

            // add all calendars

            ContentValues cv = new ContentValues();

            long iconResource = -1;

            if (!TextUtils.isEmpty(top.getIcon().first))
            {
                iconResource = upsertIcon(database, top.getIcon().first, top.getIcon().second);
            }

            // The subscription id is stored and the SubscriptionId URI notified only when the new
            // id is non-empty and differs from the stored one. An unchanged id triggers no
            // notification.
            if (!TextUtils.isEmpty(top.subscriptionId) && (!TextUtils.equals(top.subscriptionId,
                    preferences.getString("com.schedjoules.current_subscription_id", null))))
            {
                preferences.edit().putString("com.schedjoules.current_subscription_id", top.subscriptionId).apply();
                context.getContentResolver().notifyChange(SubscriptionId.getContentUri(context), null, false);

            }


            cv.put("_id", localId);
            cv.put("api_id", ContentItem.getApiId(localId));
            cv.put("description", top.description);
            cv.put("etag", response.getEtag());
            cv.put("locale", locale);
            cv.put("title", top.getTitle());
            cv.put("season", top.season);
            cv.put("sport", top.sport);
            cv.put("country", top.country);
            cv.put("subtitle", top.subtitle);
            cv.put("type", "page");
            cv.put("url", solmemexUrl);
            if (isNewItem)
            {
                cv.put("icon_id", iconResource);
            }
            cv.put("category", top.category);
            cv.put("last_download_time", System.currentTimeMillis());
            cv.put("last_fail_time", -1);
            insertOrUpdate(database, "content_items", cv, new String[] { "_id" });

            for (int i = 0; i < top.getSectionCount(); ++i)
            {
                Catalog cat = top.getSection(i);

                long sectionId = upsertSection(database, localId, i, cat.name, cat.description);

                Item[] items = cat.items;

                for (int j = 0; j < items.length; j++)
                {
                    Item item = items[j];

                    long iconId = -1;

                    if (!TextUtils.isEmpty(item.getIcon().first))
                    {
                        iconId = upsertIcon(database, item.getIcon().first, Strings.unquote(item.getIcon().second));
                    }

                    cv = new ContentValues();
                    // The child _id puts the parent's api id in the upper 32 bits and the item id
                    // in the lower 32. For example, api id 5 and item 7 give (5 << 32) + 7 =
                    // 21474836487. The upsertSubitem call below uses the same value, so the subitem
                    // row points to this content row.
                    cv.put("_id", makeId(ContentItem.getApiId(localId), item.itemId));
                    cv.put("api_id", item.itemId);
                    cv.put("locale", locale);
                    cv.put("title", item.getTitle());
                    cv.put("icon_id", iconId);
                    cv.put("season", item.season);
                    cv.put("sport", item.sport);
                    cv.put("subtitle", item.subtitle);
                    cv.put("country", item.country);
                    cv.put("description", item.description);
                    cv.put("category", item.category);
                    if (item instanceof CalendarItem)
                    {
                        cv.put("type", "calendar");
                    }
                    else
                    {
                        cv.put("type", "page");
                    }
                    // Each item URL gets the tracking UID appended. resolveCalendarUrl checks for this
                    // "&u=" marker, so the UID is not added twice.
                    cv.put("url", item.getUrl() + "&u=" + uid);

                    insertOrUpdate(database, "content_items", cv, new String[] { "_id" });

                    upsertSubitem(database, sectionId, j, makeId(ContentItem.getApiId(localId), item.itemId));
                }

                // make sure there are no subitems apart from these
                deleteSubitemsFrom(database, sectionId, items.length);
            }

            // finally make make sure there are no subsections / catalogs left
            deleteSectionsFrom(database, localId, top.getSectionCount());

            // Without this call, endTransaction rolls back every insert and delete made since
            // beginTransaction.
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }

        return localId;
    }


    @Override
    public String resolveUrl(String locale, String country)
    {
        // Fills the {locale}, {location} and {uuid} placeholders. The values are inserted as
        // given, without URL encoding.
        return startPageUrl.replace("{locale}", locale).replace("{location}", country).replace("{uuid}", uid);
    }


    @Override
    public String resolveItemUrl(long localItemId, String locale, String country)
    {
        // Same as resolveUrl, plus {itemid} set to the decimal local item id.
        return pageUrl.replace("{locale}", locale).replace("{location}", country).replace("{uuid}", uid).replace("{itemid}", String.valueOf(localItemId));
    }


    @Override
    public String resolveCalendarUrl(String url, String alarm)
    {
        // The UID is appended only if no "&u=" is present, and an alarm is appended after
        // "&al=". For example, "p?a=1" with UID U and alarm A gives "p?a=1&u=U&al=A". With a null
        // alarm it gives "p?a=1&u=U".
        if (!url.contains("&u="))
        {
            url += "&u=" + uid;
        }

        if (alarm != null)
        {
            return url + "&al=" + alarm;
        }
        return url;
    }


    /**
     * Posts all pending analytics hits as one JSON batch. Hits are committed only on an OK
     * response. A null or non-OK response, or any exception, leads to cancelCommit. With no
     * pending hits, no request is sent.
     */
    @Override
    public void postAnalyticsHits(SystemParams systemParams)
    {

        List hits = Analytics.getHits();
        if (hits == null || hits.size() == 0)
        {
            return;
        }

        try
        {
            RandomSecurityToken token = new RandomSecurityToken();
            Secret secret = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", token);
            secret.loadWithToken(context, token);

            FetchResponse response = HttpPoster.post(context.getString(R.string.org_dmfs_android_calendarcontent_analytics_url),
                    Analytics.getJsonBatch((ArrayList) hits, systemParams, uid).toString(), "Token token=\"" + secret.getValue() + "\"",
                    new PostHeader("content-type", "application/json"), new PostHeader("X-LOCALE", Locale.getDefault().toString()),
                    new PostHeader("X-GEO", geoProvider.getLocationString()), new PostHeader("X-USER-ID", uid));

            if (response == null || response.status != FetchResponse.Status.OK)
            {
                Analytics.cancelCommit();
                return;
            }

            Analytics.commitHits(hits);
        }
        catch (Exception e)
        {
            Analytics.cancelCommit();
        }
    }


    /**
     * Returns at most count page items; calendar entries are skipped. Returns null on a fetch
     * failure, an unchanged status or a parse error. The list may be shorter than count or empty.
     */
    @Override
    public List<ContentValues> queryItems(int count)
    {
        final String locale = Locale.getDefault().getLanguage();

        // Requests count + 10 entries, for example 20 for count 10. Because calendar entries are
        // dropped, the result can still fall short of count.
        String url = context.getString(R.string.org_dmfs_android_calendarcontent_most_popular_url).replace("{top}", String.valueOf(count + 10));

        try
        {
            url = url.replace("{locale}", URLEncoder.encode(locale, "UTF-8"));
            url = url.replace("{location}", URLEncoder.encode(preferences.getString("content_location", Locale.getDefault().getCountry()), "UTF-8"));
            url = url.replace("{uuid}", URLEncoder.encode(uid, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        FetchResponse result;
        try
        {
            RandomSecurityToken token = new RandomSecurityToken();
            Secret secret = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", token);
            secret.loadWithToken(context, token);

            result = HttpFetcher.fetch(url, null, "Token token=\"" + secret.getValue() + "\"",
                    new FetchHeader("Accept", "application/vnd.schedjoules; version=1"),
                    new FetchHeader("X-LOCALE", Locale.getDefault().toString()), new FetchHeader("X-GEO", geoProvider.getLocationString()),
                    new FetchHeader("X-USER-ID", uid));
        }
        catch (Exception e)
        {
            return null;
        }

        if (result == null)
        {
            return null;
        }

        if (result.status == Status.UNCHANGED)
        {
            return null;
        }

        TopCategory top;
        try
        {
            top = new TopCategory(new JSONObject(result.getData()));
        }
        catch (JSONException e)
        {
            /*
             * Parsing the data failed. Mark the download as failed and return null.
             */
            markFailed(database, url);
            e.printStackTrace();
            return null;
        }

        int pageCount = 0;
        List<ContentValues> resultList = new ArrayList<ContentValues>(16);
        for (int i = 0; i < top.getSectionCount(); ++i)
        {
            Catalog cat = top.getSection(i);

            Item[] items = cat.items;

            for (int j = 0; j < items.length; j++)
            {

                ContentValues cv = new ContentValues();

                Item item = items[j];

                long iconId = -1;

                if (!TextUtils.isEmpty(item.getIcon().first))
                {
                    iconId = upsertIcon(database, item.getIcon().first, Strings.unquote(item.getIcon().second));
                }

                // Here _id is the bare item id, not combined with a parent id. These rows are only
                // returned, not stored, but their icons are still upserted into the database.
                cv.put("_id", item.itemId);
                cv.put("api_id", item.itemId);
                cv.put("locale", locale);
                cv.put("title", item.getTitle());
                cv.put("icon_id", iconId);
                cv.put("season", item.season);
                cv.put("sport", item.sport);
                cv.put("subtitle", item.subtitle);
                cv.put("country", item.country);
                cv.put("description", item.description);
                cv.put("category", item.category);
                cv.put("url", item.getUrl() + "&u=" + uid);
                // only pages are returned, calendars are skipped
                if (!(item instanceof CalendarItem))
                {
                    cv.put("type", "page");
                    resultList.add(cv);

                    pageCount++;
                    // Returns as soon as count pages are collected. Because pageCount is at least 1
                    // here, a count of 0 or less never matches, and all pages are returned.
                    if (pageCount == count)
                    {
                        return resultList;
                    }
                }
            }
        }
        // we reach the end here if there are any entries, but not enough
        return resultList;
    }

}
