/*
 * Builds a catalog from a parsed JSON object, reading an optional name and description and a
 * required array of entries. Each entry names its kind in "item_class" and carries its data under
 * "item", which goes to the matching item type.
 */
package catalog;

import org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1.CalendarItem;
import org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1.Item;
import org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1.PageItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog
{
    public final String name;
    public final String description;
    public final Item[] items;


    public Catalog(JSONObject json) throws JSONException
    {
        if (json.has("name"))
        {
            name = json.getString("name");
        }
        else
        {
            name = null;
        }

        if (json.has("description"))
        {
            description = json.getString("description");
        }
        else
        {
            description = null;
        }
        // A missing "items" array makes this throw JSONException, unlike the optional name and
        // description.
        JSONArray jsonItems = json.getJSONArray("items");
        items = new Item[jsonItems.length()];
        for (int i = 0, len = jsonItems.length(); i < len; ++i)
        {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            String itemClass = jsonItem.getString("item_class");
            // An entry whose class is neither "page" nor "calendar" leaves its slot in items null.
            if (itemClass.equals("page"))
            {
                items[i] = new PageItem(jsonItem.getJSONObject("item"));
            }
            else if (itemClass.equals("calendar"))
            {
                items[i] = new CalendarItem(jsonItem.getJSONObject("item"));
            }
        }
    }
}
