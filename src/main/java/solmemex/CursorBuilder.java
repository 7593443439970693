/*
 * Turns a list of ContentValues into an in-memory MatrixCursor, one row per list entry. When no
 * projection is given, the column names come from the keys of the first entry, so later entries
 * are read with those same columns.
 */
package solmemex;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.CalendarContract.Events;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds {@link MatrixCursor}s from lists of {@link ContentValues}.
 */
public class CursorBuilder
{

    private static final String[] DEFAULT_PROJECTION =
    {
        Events._ID
    };


    public final static MatrixCursor buildCursor(String[] projection, List<ContentValues> valueList)
    {
        // For a null or empty list the result has only the _ID column and no rows, and any given
        // projection is ignored.
        if (valueList == null || valueList.size() == 0)
        {
            return new MatrixCursor(DEFAULT_PROJECTION);
        }
        if (projection == null)
        {
            // get projection from first item ContentValues
            ContentValues first = valueList.get(0);
            // ContentValues.keySet is used only from Honeycomb on, and older releases collect the
            // keys from valueSet instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                Set<String> keys = first.keySet();
                projection = keys.toArray(new String[keys.size()]);
            }
            else {
                Set<Map.Entry<String,Object>> keyValues = first.valueSet();
                projection = new String[keyValues.size()];
                int i = 0;
                for (Map.Entry<String, Object> entry : keyValues) {
                    projection[i++] = entry.getKey();
                }
            }
        }

        // create a MatrixCursor fed by the ContentValues
        MatrixCursor matrixCursor = new MatrixCursor(projection);
        for (ContentValues value : valueList)
        {
            MatrixCursor.RowBuilder row = matrixCursor.newRow();
            // A null entry still adds a row, but no values are added to it.
            if (value != null)
            {
                for (String columnName : projection)
                {
                    // A key missing from this entry gives null for that column.
                    row.add(value.get(columnName));
                }
            }
        }

        return matrixCursor;
    }
}
