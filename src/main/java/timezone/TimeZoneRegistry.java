package timezone;

import datetime.TimeZoneUtils;

import java.util.HashMap;
import java.util.Map;

import mime.MimeComponent;

/**
 * The VTIMEZONE components read so far, by TZID and by the system zone id that the TZID maps to.
 */
public final class TimeZoneRegistry
{
	private final static Map<String, MimeComponent> zones = new HashMap<String, MimeComponent>();


	private TimeZoneRegistry()
	{
	}


	/**
	 * Registers a VTIMEZONE under its TZID and, unless another zone holds it, under the system zone id that
	 * {@link TimeZoneUtils#toZoneId(String)} gives for it.
	 */
	public static synchronized void register(String tzid, MimeComponent vtimezone)
	{
		zones.put(tzid, vtimezone);
		String zoneId = TimeZoneUtils.toZoneId(tzid);
		if (zoneId != null && !zones.containsKey(zoneId))
		{
			zones.put(zoneId, vtimezone);
		}
	}


	/**
	 * Returns the VTIMEZONE registered under the id or <code>null</code>.
	 */
	public static synchronized MimeComponent find(String id)
	{
		return zones.get(id);
	}
}
