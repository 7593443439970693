/*
 * Checks Duration parsing and printing of RFC 5545 duration text, conversion to milliseconds,
 * normalisation in setMillis, and rejection of malformed text.
 */
package durations;

import java.text.ParseException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


public class DurationTest
{
	@Test
	public void parsesAndWritesRfc5545Durations() throws ParseException
	{
		Duration weeks = new Duration();
		weeks.parse("P2W");
		// Two weeks are 14 days of 86,400,000 ms each.
		assertEquals(14 * 86400000L, weeks.getMillis());
		assertEquals("P2W", weeks.toString());

		Duration negative = new Duration();
		negative.parse("-PT15M");
		assertEquals(-900000L, negative.toMillis());
		assertEquals("-PT15M", negative.toString());

		Duration timeOnly = new Duration();
		timeOnly.parse("PT1H30M5S");
		// 3600 + 1800 + 5 seconds gives 5,405,000 ms.
		assertEquals(5405000L, timeOnly.getTotal());
		assertEquals(1000L + 5405000L, timeOnly.addTo(1000L));
	}


	@Test
	public void setMillisNormalisesIntoTheFields()
	{
		Duration d = new Duration();
		d.setMillis(-900000);
		assertEquals("-PT15M", d.toString());
		// 90,000,000 ms is 25 hours, which splits into one day and one hour.
		d.setMillis(90000000L);
		assertEquals(1, d.days);
		assertEquals(1, d.hours);
		assertEquals("P1DT1H", d.toString());
		// Exactly seven days print as a week.
		d.setMillis(7 * 86400000L);
		assertEquals("P1W", d.toString());
		d.setMillis(0);
		assertEquals("PT0S", d.toString());
	}


	@Test
	public void refusesMalformedText()
	{
		// Each of these must throw ParseException: no P, no component, T with no time part, H
		// before T, D after T, a number without a unit, or a sign inside.
		for (String text : new String[] { "", "1H", "P", "PT", "P1H", "PT1D", "P1DT", "PT5", "P-1D" })
		{
			try
			{
				new Duration().parse(text);
				fail("parsed '" + text + "'");
			}
			catch (ParseException e)
			{
				// expected
			}
		}
	}
}
