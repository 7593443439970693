/*
 * Builds a calendar entry from JSON, taking the shared fields from Item and the identifier from
 * "identifier" when that key exists.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem extends Item
{

    public CalendarItem(JSONObject json) throws JSONException
    {
        super(json);

        if (json.has("identifier"))
            identifier = json.getString("identifier");
    }

}
