/*
 * Builds a page entry from JSON: the shared Item fields plus the identifier read from
 * "page_identifier" when that key exists.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONException;
import org.json.JSONObject;

public class PageItem extends Item
{

    public PageItem(JSONObject json) throws JSONException
    {
        super(json);

        if (json.has("page_identifier"))
            identifier = json.getString("page_identifier");
    }

}
