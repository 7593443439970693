package org.dmfs.mimedir.icalendar;

import android.text.format.DateUtils;
import android.util.Log;

import codec.CodecException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import error.EntityException;

import mime.ContentLine;

/**
 * This entity holds the offset like "-0300" or "+0530".
 */
public class OffsetEntity extends VCalendarEntity
{

    /**
     * Sign, two-digit hours, two-digit minutes. find() also matches inside longer text, so in
     * "+053000" the seconds are ignored.
     */
    private final Pattern pattern = Pattern.compile("([+-])(\\d{2})(\\d{2})");


    public OffsetEntity(ContentLine line)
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


    public OffsetEntity(String group, String name, Long offset)
    {
        super(new ContentLine(group, name));
        // The sign is written on its own, so offsets under one hour keep it. For example,
        // -12600000 ms gives "-", hours |-3| → "03" and minutes |-210 % 60| = 30, so the value is
        // "-0330", and -1800000 ms gives "-0030".
        line.setValue(String.format("%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset / DateUtils.HOUR_IN_MILLIS),
                Math.abs((offset / DateUtils.MINUTE_IN_MILLIS) % 60)));
    }


    /**
     * Returns the offset in milliseconds or <code>null</code> if the format is invalid.
     */
    public Long getOffset() throws EntityException, CodecException
    {
        Matcher matcher = pattern.matcher(line.getValue());
        if (matcher.find())
        {
            // For example, "+0530" gives (60*5 + 30) * 60000 = 19800000 ms.
            return (("-".equals(matcher.group(1)) ? -1 : 1) * (60 * Long.parseLong(matcher.group(2)) + Long.parseLong(matcher.group(3)))
                    * DateUtils.MINUTE_IN_MILLIS);
        }
        else
        {
            Log.e("org.dmfs.mimedir.icalendar.OffsetEntity", "can not parse offset value \"" + line.getValue() + "\"");
            return null;
        }

    }
}
