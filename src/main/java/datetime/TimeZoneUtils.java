package datetime;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Maps the time zone ids found in iCalendar data to ids the system knows. Zones that only a VTIMEZONE defines are
 * registered with their offsets and mapped to a system zone with the same rules.
 */
public final class TimeZoneUtils
{
	private final static Set<String> KNOWN_IDS = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

	private final static Map<String, String> REGISTERED = new HashMap<String, String>();


	private TimeZoneUtils()
	{
	}


	/**
	 * Returns the system zone id for a TZID: the id itself if the system knows it, the zone it was registered for, or
	 * the longest known trailing part of a path-like id (for example "/example.org/2005_1/Europe/Berlin" gives
	 * "Europe/Berlin"). An id that none of these give is returned unchanged.
	 */
	public static String toZoneId(String tzid)
	{
		if (tzid == null)
		{
			return null;
		}
		String id = tzid.trim();
		if (KNOWN_IDS.contains(id))
		{
			return id;
		}
		synchronized (REGISTERED)
		{
			String registered = REGISTERED.get(id);
			if (registered != null)
			{
				return registered;
			}
		}
		int slash = id.indexOf('/');
		while (slash >= 0)
		{
			String tail = id.substring(slash + 1);
			if (KNOWN_IDS.contains(tail))
			{
				return tail;
			}
			slash = id.indexOf('/', slash + 1);
		}
		return tzid;
	}


	/**
	 * Registers a zone that a VTIMEZONE defines. An id the system knows needs no registration. Any other id is mapped
	 * to the first system zone with the same standard offset and, where it observes DST, the same DST offset and DST in
	 * the same half of the year.
	 * 
	 * @param id
	 *            The TZID.
	 * @param stdOffset
	 *            The standard offset from UTC in milliseconds.
	 * @param dstOffset
	 *            The offset from UTC in milliseconds during DST.
	 * @param observesDst
	 *            Whether the zone observes DST.
	 * @param northernHemisphere
	 *            Whether DST is in effect in July (else in January).
	 */
	public static void registerTimezone(String id, long stdOffset, long dstOffset, boolean observesDst, boolean northernHemisphere)
	{
		if (id == null || KNOWN_IDS.contains(id))
		{
			return;
		}
		String[] candidates = TimeZone.getAvailableIDs((int) stdOffset);
		Arrays.sort(candidates);
		for (String candidate : candidates)
		{
			TimeZone zone = TimeZone.getTimeZone(candidate);
			if (zone.useDaylightTime() != observesDst)
			{
				continue;
			}
			if (observesDst && (zone.getDSTSavings() != dstOffset - stdOffset || inDstInJuly(zone) != northernHemisphere))
			{
				continue;
			}
			synchronized (REGISTERED)
			{
				REGISTERED.put(id, candidate);
			}
			return;
		}
	}


	/**
	 * Returns the id under which the calendar provider's time zone compares with the ones read from iCalendar data: the
	 * UTC aliases give "UTC", other ids go through {@link #toZoneId(String)}.
	 */
	public static String normalizeTimezone(String timezone)
	{
		if (timezone == null || timezone.length() == 0)
		{
			return timezone;
		}
		if ("UTC".equalsIgnoreCase(timezone) || "Etc/UTC".equalsIgnoreCase(timezone) || "GMT".equalsIgnoreCase(timezone)
			|| "Etc/GMT".equalsIgnoreCase(timezone))
		{
			return "UTC";
		}
		return toZoneId(timezone);
	}


	private static boolean inDstInJuly(TimeZone zone)
	{
		Calendar july = Calendar.getInstance(zone);
		july.set(july.get(Calendar.YEAR), Calendar.JULY, 1, 12, 0, 0);
		return zone.inDaylightTime(july.getTime());
	}
}
