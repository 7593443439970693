/*
 * Parses a page from JSON into the shared Item fields, a page identifier, an array of sections
 * each built as a Catalog, and a subscription id. The service helper walks the sections with
 * getSectionCount and getSection. When "page_sections" is absent the array stays null and the
 * count is 0.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.util.Log;

import catalog.Catalog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopCategory extends Item
{

    /**
     * Empty string when "app_subscription_identifier" is missing.
     */
    public final String subscriptionId;
    /**
     * The sections of that category.
     */
    private Catalog sections[];


    public TopCategory(JSONObject json) throws JSONException
    {
        super(json);

        try
        {

            if (json.has("page_identifier"))
                identifier = json.getString("page_identifier");

            if (json.has("page_sections"))
            {
                JSONArray sectionsJson = json.getJSONArray("page_sections");
                // The array length matches the JSON array, so each index is filled by the loop
                // below.
                sections = new Catalog[sectionsJson.length()];
                for (int i = 0; i < sectionsJson.length(); i++)
                {
                    JSONObject sectionJson = sectionsJson.getJSONObject(i);
                    sections[i] = new Catalog(sectionJson);
                }

            }
            // Assigned inside the try because the final field must be set on every path that does
            // not throw.
            subscriptionId = json.optString("app_subscription_identifier", "");
        }
        catch (JSONException e)
        {
            Log.e("TopCategory", "Missing field or Another JSON execption");
            Log.d("TopCategory", "Exception Message: " + e.getMessage());
            e.printStackTrace();
            // The rethrown exception drops the original message, which is only logged above.
            throw new JSONException("Unable to instantiate top category");
        }
    }


    /**
     * Get the number of sections.
     *
     * @return The number of sections.
     */
    public int getSectionCount()
    {
        // A null array means the JSON had no "page_sections" key.
        if (sections == null)
        {
            return 0;
        }
        return sections.length;
    }


    /**
     * Get a section by index.
     *
     * @param i
     *         The index of the section.
     * @return The specified section.
     */
    public Catalog getSection(int i)
    {
        // i must lie in 0 to getSectionCount() - 1.
        return sections[i];
    }

}
