/*
 * Holds a property whose value is several texts joined by a separator. Each text is escaped as
 * TextEntity.escape does, and its line breaks are turned into \n before the pieces are joined.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;

import codec.CodecException;

import error.EntityException;

import mime.ContentLine;

/**
 * This entity handles a list of texts. Texts are separated by ",".
 */
public class TextListEntity extends VCalendarEntity
{

    public TextListEntity(ContentLine line)
    {
        super(line);
        try
        {
            this.line.parse();
        }
        catch (EntityException e)
        {
            e.printStackTrace();
        }
        catch (CodecException e)
        {
            e.printStackTrace();
        }
    }

    public TextListEntity(String group, String name, String[] values)
    {
        super(new ContentLine(group, name));
        setValues(values, ",");
    }

    public void setValues(String[] values, String separator)
    {
        String[] lines = new String[values.length];
        for (int i = 0; i < lines.length; i++)
        {
            // Null entries become empty strings, so {"a,b", null} joins to "a\,b,". Unlike
            // TextEntity.setText, a lone carriage return is kept.
            lines[i] = TextEntity.escape(values[i]).replace("\r\n", "\\n").replace("\n", "\\n");
        }
        line.setValue(TextUtils.join(separator, lines));
    }
}
