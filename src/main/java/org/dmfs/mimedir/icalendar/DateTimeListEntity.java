/*
 * Converts a comma-separated list of iCalendar dates or date-times to a list of Time and back. The
 * static parseTimes and formatTimes do the text work. getTimes picks a zone from the line's TZID
 * and caches the parsed list. setTimes always writes the list in UTC without a TZID and sets
 * VALUE=DATE when the first entry is all-day; the other methods are aliases.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import codec.CodecException;
import codec.Strings;

import datetime.TimeZoneUtils;
import datetime.ZonedTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import mime.error.DecodeException;
import error.EntityException;

import mime.ContentLine;

public class DateTimeListEntity extends VCalendarEntity
{

    /**
     * Cached list; null until getTimes or setTimes fills it.
     */
    private List<Time> times = null;


    public DateTimeListEntity(ContentLine line)
    {
        super(line);
    }


    public DateTimeListEntity(String group, String name, ArrayList<Time> list)
    {
        super(new ContentLine(group, name));
        try
        {
            setTimes(list);
        }
        catch (DecodeException e)
        {
            e.printStackTrace();
        }
    }


    public static List<Time> parseTimes(String value, String zoneId)
    {
        List<Time> result = new ArrayList<Time>();
        // A null or empty value gives an empty list, never null.
        if (TextUtils.isEmpty(value))
        {
            return result;
        }

        // strip a leading "00:" or "30:" prefix
        if (value.startsWith("00:") || value.startsWith("30:"))
        {
            value = value.substring(3);
        }

        if (zoneId == null)
        {
            // default to current timezone
            zoneId = TimeZone.getDefault().getID();
        }

        // A zone given before a semicolon overrides zoneId, so "Europe/Berlin;20140301T100000" is
        // parsed in that zone. pos > 0 ignores a semicolon in the first position.
        int pos = value.indexOf(';');
        if (pos > 0)
        {
            zoneId = value.substring(0, pos);
            value = value.substring(pos + 1);
        }

        List<String> timesStrings = Strings.split(value, ",");
        try
        {
            for (String timeString : timesStrings)
            {
                if (timeString != null)
                {
                    if (timeString.length() == 0)
                    {
                        continue;
                    }
                    if (timeString.contains("-"))
                    {
                        timeString = timeString.replace("-", "");
                    }
                    // A nine-character entry ending in Z, such as 20140301Z, loses the Z so that
                    // it parses as a plain date.
                    if (timeString.length() == 9 && timeString.charAt(8) == 'Z')
                    {
                        timeString = timeString.substring(0, 8);
                    }

                    Time eventTime = new ZonedTime(zoneId);
                    // An entry that fails to parse is skipped, so the result can be shorter than
                    // the comma-separated list.
                    try
                    {
                        eventTime.parse(timeString);

                        // make sure allDay dates get UTC as time zone
                        if (eventTime.allDay && eventTime.timezone != "UTC")
                        {
                            eventTime.timezone = "UTC";
                        }
                        result.add(eventTime);
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("could not parse datetime list '" + value + "'", e);
        }
        return result;
    }


    /**
     * Changes each Time in place: timed values are switched to zoneId (UTC when zoneId is null),
     * and all-day values not already in UTC are switched to UTC. The caller's objects are
     * therefore changed. Any failure stops the whole call with an IllegalArgumentException that
     * lists the date fields.
     */
    public static String formatTimes(List<Time> times, String zoneId)
    {
        List<String> result = new ArrayList<String>();
        if (zoneId == null)
        {
            zoneId = "UTC";
        }
        for (Time time : times)
        {
            try
            {
                // make sure allDay dates get UTC as time zone
                if (time.allDay && !"UTC".equals(time.timezone))
                {
                    time.switchTimezone("UTC");
                }
                else
                {
                    if (!time.allDay)
                    {
                        time.switchTimezone(zoneId);
                    }
                }
                result.add(time.format2445());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(Strings.join(" ", "couldn't serialize date:", Boolean.toString(time.allDay), Integer.toString(time.year),
                        Integer.toString(time.month), Integer.toString(time.monthDay), Integer.toString(time.hour),
                        Integer.toString(time.minute), Integer.toString(time.second)), e);
            }
        }
        return TextUtils.join(",", result);
    }


    /**
     * Return a {@link List} of {@link Time}s. The times are parsed according to the TZID parameter present on the entity.
     */
    public List<Time> getTimes() throws ParseException, EntityException, CodecException
    {
        if (times == null)
        {
            String zoneId = null;

            // Same zone choice as DateTimeEntity: the default zone when there is no TZID or the
            // value is a DATE.
            if (!line.hasParameter("TZID") || line.matchesParameter("VALUE", "DATE"))
            {
                /*
                 * If no time zone is explicitly provided, use system default
                 */
                zoneId = TimeZone.getDefault().getID();
            }
            else
            {
                zoneId = TimeZoneUtils.toZoneId(line.getParameter("TZID"));
            }

            times = parseTimes(line.getValue(), zoneId);
        }
        return times;
    }


    /**
     * Same as {@link #getTimes()}.
     */
    public List<Time> getDateTimes() throws ParseException, EntityException, CodecException
    {
        return getTimes();
    }


    /**
     * Same as {@link #parseTimes(String, String)}.
     */
    public static List<Time> parseDateTimes(String value, String zoneId)
    {
        return parseTimes(value, zoneId);
    }


    /**
     * Same as {@link #formatTimes(List, String)}.
     */
    public static String formatDateTimes(List<Time> times, String zoneId)
    {
        return formatTimes(times, zoneId);
    }


    /**
     * Sets the time list. The times are serialized in UTC.
     */
    public void setTimes(List<Time> times) throws DecodeException
    {
        // The given list becomes the cache, and formatTimes then switches those same Time objects
        // to UTC.
        this.times = times;
        line.removeParameter("TZID");

        // Only the first entry decides whether VALUE=DATE is written.
        if (times != null && times.size() > 0 && times.get(0).allDay)
        {
            line.setParameter("VALUE", "DATE");
        }
        else
        {
            line.removeParameter("VALUE");
        }

        line.setValue(formatTimes(times, "UTC"));
    }

}
