/*
 * Checks that TimeZoneUtils maps registered zone names to system TimeZone ids that carry the given
 * offsets and daylight rules, and that known, path-like and UTC-alias ids are normalised.
 */
package datetime;

import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


public class TimeZoneUtilsTest
{
	private final static long HOUR = 3600000;


	@Test
	public void registeredZoneMapsToASystemZoneWithItsRules()
	{
		// Registers a one-hour raw offset and a two-hour daylight offset; the final flag differs
		// from the southern zone below, and only with true is the zone in daylight time in July.
		TimeZoneUtils.registerTimezone("Custom Europe", HOUR, 2 * HOUR, true, true);
		TimeZone north = TimeZone.getTimeZone(TimeZoneUtils.toZoneId("Custom Europe"));
		assertEquals(HOUR, north.getRawOffset());
		assertTrue(north.useDaylightTime());
		assertTrue(north.inDaylightTime(new java.util.Date(1719835200000L))); // 2024-07-01

		TimeZoneUtils.registerTimezone("Custom South", 10 * HOUR, 11 * HOUR, true, false);
		TimeZone south = TimeZone.getTimeZone(TimeZoneUtils.toZoneId("Custom South"));
		assertEquals(10 * HOUR, south.getRawOffset());
		assertTrue(south.useDaylightTime());
		assertFalse(south.inDaylightTime(new java.util.Date(1719835200000L)));

		// Equal raw and daylight offsets with daylight time off give a fixed zone of 5.5 hours.
		TimeZoneUtils.registerTimezone("GMT+05:30", 5 * HOUR + HOUR / 2, 5 * HOUR + HOUR / 2, false, true);
		TimeZone india = TimeZone.getTimeZone(TimeZoneUtils.toZoneId("GMT+05:30"));
		assertEquals(5 * HOUR + HOUR / 2, india.getRawOffset());
		assertFalse(india.useDaylightTime());
	}


	@Test
	public void knownAndPathLikeIdsAndUtcAliases()
	{
		assertEquals("Europe/Berlin", TimeZoneUtils.toZoneId("Europe/Berlin"));
		// A path-like id is cut down to its trailing zone id.
		assertEquals("Europe/Berlin", TimeZoneUtils.toZoneId("/example.org/20050126_1/Europe/Berlin"));
		assertEquals("UTC", TimeZoneUtils.normalizeTimezone("Etc/UTC"));
		assertEquals("America/New_York", TimeZoneUtils.normalizeTimezone("America/New_York"));
	}
}
