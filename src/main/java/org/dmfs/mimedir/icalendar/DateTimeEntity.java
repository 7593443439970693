/*
 * Wraps an iCalendar date or date-time content line as a Time. getTime parses the line's value on
 * its first call and caches it, taking the zone from TZID. setTime works the other way: it writes
 * the value and the VALUE and TZID parameters from a Time. The floating flag, set while parsing,
 * stops setTime from writing a TZID back.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import codec.CodecException;

import datetime.TimeZoneUtils;
import datetime.ZonedTime;

import java.text.ParseException;
import java.util.TimeZone;

import mime.error.DecodeException;
import error.EntityException;

import mime.ContentLine;

/**
 * This entity holds a date. If no time information is given then its an data entity.
 */
public class DateTimeEntity extends VCalendarEntity
{

    private Time time;
    /**
     * Set by getTime when the line has no TZID or holds a DATE value; once it is true, setTime
     * always removes TZID.
     */
    private boolean floating = false;

    public DateTimeEntity(ContentLine line)
    {
        super(line);
    }

    public DateTimeEntity(String group, String name, Time value)
    {
        super(new ContentLine(group, name));
        this.time = value;
        try
        {
            setTime(value);
        }
        catch (DecodeException e)
        {
            e.printStackTrace();
        }
    }

    public DateTimeEntity(String group, String name, ZonedTime value)
    {
        super(new ContentLine(group, name));
        this.time = value;
        try
        {
            setTime(value);
        }
        catch (DecodeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses only on the first call, then returns the cached object. Later changes to the line are
     * not seen unless setTime replaces the cache.
     */
    public Time getTime() throws ParseException, EntityException, CodecException
    {
        if (time == null)
        {
            String zoneId = TimeZone.getDefault().getID();

            // With no TZID, or for a DATE value, the value is parsed in the device's default zone
            // and marked floating.
            if (!line.hasParameter("TZID") || line.matchesParameter("VALUE", "DATE"))
            {
                floating = true;
            }
            else
            {
                zoneId = TimeZoneUtils.toZoneId(line.getParameter("TZID"));
            }

            time = new ZonedTime(zoneId);

            String unformatted = line.getValue();

            // remove all '-'
            if (unformatted.contains("-"))
            {
                // Dashes are removed so that an extended form such as 2014-03-01 reaches parse as
                // 20140301.
                unformatted = unformatted.replace("-", "");
            }

            if (unformatted.startsWith("00:") || unformatted.startsWith("30:"))
            {
                // strip a leading "00:" or "30:" prefix
                unformatted = unformatted.substring(3);
            }

            time.parse(unformatted);
            // make sure allDay dates get UTC as time zone
            if (time.allDay && !time.timezone.equals("UTC"))
            {
                time.timezone = "UTC";
            }
        }
        return time;
    }


    /**
     * Same as {@link #getTime()}.
     */
    public Time getDateTime() throws ParseException, EntityException, CodecException
    {
        return getTime();
    }


    public void setTime(Time time) throws DecodeException
    {
        this.time = time;
        line.setValue(time.format2445());
        if (time.allDay)
        {
            try
            {
                line.setParameter("VALUE", "DATE");
            }
            catch (DecodeException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            line.removeParameter("VALUE");
        }
        // A TZID is written only for a timed, non-floating value whose zone is set and is not UTC.
        if (time.timezone == null || time.allDay || floating || "UTC".equals(time.timezone))
        {
            line.removeParameter("TZID");
        }
        else
        {
            line.setParameter("TZID", time.timezone);
        }
    }
}
