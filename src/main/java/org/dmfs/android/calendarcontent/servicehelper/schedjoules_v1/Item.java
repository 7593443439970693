/*
 * Turns one JSON object from the catalog into an entry whose package-visible fields the service
 * helper reads directly when writing rows. The constructor needs a title, taken from "name" or
 * else "section_title". It reads icon, url and item id with defaults, and sets each other optional
 * field only when its key holds a non-null value. Any JSONException raised while parsing is logged
 * and rethrown as a new JSONException that keeps only the message.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.util.Log;

import catalog.StringPair;

import codec.Strings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Item
{

    /**
     * Category ids 1 to 6 map to names; any other id gives a null category.
     */
    private static final Map<Integer, String> CATEGORY_NAMES;


    static
    {
        Map<Integer, String> map = new HashMap<Integer, String>(6);
        CATEGORY_NAMES = map;
        map.put(1, "holidays");
        map.put(2, "sport");
        map.put(3, "weather");
        map.put(4, "finance");
        map.put(5, "misc");
        map.put(6, "tv");
    }

    /**
     * The identifier of the Item
     */
    String identifier;

    /**
     * The title of the Item
     */
    String title;

    /**
     * The product title of the Item
     */
    String productTitle;

    /**
     * The icon URL and etag.
     */
    StringPair icon;

    /**
     * The URL of the Item.
     */
    String url;

    /**
     * The item id of this item.
     */
    int itemId;

    /**
     * The object we're populated from
     */
    private JSONObject json;

    String description;

    String category;

    String season;

    String sport;

    String subtitle;

    String country;


    public Item(JSONObject json) throws JSONException
    {
        this.json = json;

        try
        {
            // optString with a null default returns null only when neither key yields a string, so
            // a title-less object fails here.
            if ((this.title = json.optString("name", json.optString("section_title", null))) == null)
            {
                throw new JSONException("No title of any kind prent");
            }
            // Missing keys give empty strings, and the service helper skips the icon when its URL
            // is empty.
            this.icon = new StringPair(json.optString("icon"), Strings.unquote(json.optString("icon_etag")));
            this.url = json.optString("url");
            // -1 marks a missing "item_id".
            this.itemId = json.optInt("item_id", -1);

            // Checking both has and isNull leaves the field null for an absent key or a JSON null,
            // instead of getString throwing.
            if (json.has("product_title") && !json.isNull("product_title"))
            {
                productTitle = json.getString("product_title");
            }

            if (json.has("description") && !json.isNull("description"))
            {
                description = json.getString("description");
            }

            if (json.has("category_id") && !json.isNull("category_id"))
            {
                // For example, category_id 3 gives "weather", while 9 gives null.
                category = CATEGORY_NAMES.get(json.getInt("category_id"));
            }

            if (json.has("season") && !json.isNull("season"))
            {
                season = json.getString("season");
            }

            if (json.has("sport") && !json.isNull("sport"))
            {
                sport = json.getString("sport");
            }

            if (json.has("subtitle") && !json.isNull("subtitle"))
            {
                subtitle = json.getString("subtitle");
            }

            if (json.has("country") && !json.isNull("country"))
            {
                country = json.getString("country");
            }
        }
        catch (JSONException e)
        {
            Log.d("SolmeMexItem", "JSON Parse Exception");
            e.printStackTrace();
            // The new exception carries only the original message.
            throw new JSONException("SolmeMexItem exception: " + e.getMessage());
        }
    }


    public StringPair getIcon()
    {
        return icon;
    }


    public String getUrl()
    {
        return url;
    }


    public String getTitle()
    {
        return title;
    }

}
