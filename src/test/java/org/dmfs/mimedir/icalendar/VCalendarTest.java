/*
 * Tests the iCalendar model: text is parsed into VCalendar, VEvent, VTodo, VAlarm and VTimezone
 * components with typed properties, written back with writeLines and parsed again. registerAll
 * runs once for the class, before any parse or factory call. check holds the expected content of
 * the resource /icalendar/sample.ics and is applied both to the parsed resource and to its
 * rewritten form, so a write followed by a read must lose nothing. Other tests build a calendar in
 * code, replace date-time values, reject malformed text and read back a negative offset.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import datetime.TimeZoneUtils;
import datetime.ZonedTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mime.MimeParser;
import mime.ComponentFactory;
import mime.MimeFactory;
import mime.MimeComponent;
import mime.error.CalendarParseException;
import mime.qp.QuotedPrintableReader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timezone.TimeZoneRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


@RunWith(RobolectricTestRunner.class)
public class VCalendarTest
{
	@BeforeClass
	public static void register()
	{
		VCalendar.registerAll();
	}


	private static VCalendar parse(InputStream in) throws Exception
	{
		// The result is cast to VCalendar, so input that parses to another component fails with
		// ClassCastException.
		return (VCalendar) MimeParser.parse(new QuotedPrintableReader(in, "UTF-8", 29), 93);
	}


	private static VCalendar parse(String text) throws Exception
	{
		// Encodes the text as UTF-8 to match the reader's charset.
		return parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}


	private static String text(MimeComponent component, String name) throws Exception
	{
		// Casts to TextEntity, so it suits only properties parsed as text; findProperty gives null
		// for a missing property, which ends here in a NullPointerException.
		return ((TextEntity) component.findProperty(name)).getText();
	}


	private static <T> List<T> list(MimeComponent component, Class<? extends MimeComponent> childClass)
	{
		// Copies into an ArrayList so tests can pick children by position; the element type is the
		// caller's choice and is not checked.
		return new ArrayList<T>(component.<T> getComponents(childClass));
	}


	@Test
	public void parsesAndWritesBackACalendar() throws Exception
	{
		VCalendar calendar = parse(getClass().getResourceAsStream("/icalendar/sample.ics"));
		check(calendar);

		VTimezone zone = (VTimezone) calendar.getComponents(VTimezone.class).iterator().next();
		// The parsed VTIMEZONE is the very object the registry returns, both by its TZID and by
		// the id toZoneId maps that TZID to.
		assertSame(zone, TimeZoneRegistry.find("Custom/Berlin"));
		assertSame(zone, TimeZoneRegistry.find(TimeZoneUtils.toZoneId("Custom/Berlin")));

		// change a few values, write, read again
		VEvent meeting = (VEvent) list(calendar, VEvent.class).get(0);
		// The value holds a comma, a semicolon, a backslash and a newline, which iCalendar escapes
		// on write and the parser must unescape on read.
		meeting.addProperty(VEvent.createProperty("", "COMMENT", "a, b; c\\d\nnext"));
		((VCalendarEntity) meeting.findProperties("ATTENDEE").get(1)).setParameterValue("CN", "Smith; Bob");
		// The lines are joined with CRLF, as iCalendar requires; parse(String) then reads them
		// back.
		String written = TextUtils.join("\r\n", calendar.writeLines(new ArrayList<String>()));
		VCalendar again = parse(written);

		// The rewritten calendar must still pass every check, so writing loses nothing that the
		// sample holds.
		check(again);
		VEvent meetingAgain = (VEvent) list(again, VEvent.class).get(0);
		assertEquals("a, b; c\\d\nnext", text(meetingAgain, "COMMENT"));
		assertEquals("Smith; Bob", ((VCalendarEntity) meetingAgain.findProperties("ATTENDEE").get(1)).getParameterValue("CN"));
	}


	private void check(VCalendar calendar) throws Exception
	{
		assertEquals("2.0", text(calendar, "VERSION"));
		// X-WR-CALNAME is an UnescapedTextEntity, so it is read with getValue rather than getText.
		assertEquals("Sample", ((UnescapedTextEntity) calendar.findProperty("X-WR-CALNAME")).getValue());
		assertEquals(1, calendar.getComponents(VTimezone.class).size());
		List<VEvent> events = list(calendar, VEvent.class);
		assertEquals(3, events.size());

		VEvent meeting = events.get(0);
		String zoneId = TimeZoneUtils.toZoneId("Custom/Berlin");
		Time start = ((DateTimeEntity) meeting.findProperty("DTSTART")).getDateTime();
		assertEquals(zoneId, start.timezone);
		assertEquals(1704445200000L, start.toMillis(false)); // 2024-01-05 09:00 UTC
		assertEquals(30, ((DateTimeEntity) meeting.findProperty("DTEND")).getDateTime().minute);
		assertEquals("FREQ=WEEKLY;COUNT=10;BYDAY=FR", ((UnescapedTextEntity) meeting.findProperty("RRULE")).getValue());
		// EXDATE is a list property, and the sample excludes a single date.
		List<Time> exdates = ((DateTimeListEntity) meeting.findProperty("EXDATE")).getDateTimes();
		assertEquals(1, exdates.size());
		assertEquals(12, exdates.get(0).monthDay);
		// The escaped separators in SUMMARY come back as plain characters.
		assertEquals("Team meeting, weekly; with \\ backslash", text(meeting, "SUMMARY"));
		// Folded continuation lines are joined, and an escaped n becomes a newline.
		assertEquals("First line\nsecond line that is folded onto a continuation line", text(meeting, "DESCRIPTION"));
		assertEquals("Café Müller", text(meeting, "LOCATION"));
		TextEntity organizer = (TextEntity) meeting.findProperty("ORGANIZER");
		assertEquals("mailto:anna@example.org", organizer.getText());
		assertEquals("Anna Admin", organizer.getParameterValue("CN"));
		TextEntity attendee = (TextEntity) meeting.findProperties("ATTENDEE").get(0);
		// A quoted CN parameter keeps its comma.
		assertEquals("Doe, John", attendee.getParameterValue("CN"));
		assertEquals("ACCEPTED", attendee.getParameterValue("PARTSTAT"));
		// ATTENDEE occurs twice, and findProperties returns both occurrences in order.
		assertEquals(2, meeting.findProperties("ATTENDEE").size());
		UnescapedTextEntity custom = (UnescapedTextEntity) meeting.findProperty("X-CUSTOM");
		assertEquals("custom value", custom.getValue());
		assertEquals("1", custom.getParameterValue("X-PARAM"));

		List<VAlarm> alarms = list(meeting, VAlarm.class);
		assertEquals(2, alarms.size());
		assertEquals("-PT15M", text(alarms.get(0), "TRIGGER"));
		assertEquals("PT5M", text(alarms.get(1), "TRIGGER"));
		// The second trigger is relative to the end, through RELATED=END.
		assertEquals("END", ((TextEntity) alarms.get(1).findProperty("TRIGGER")).getParameterValue("RELATED"));

		// This event overrides one occurrence through RECURRENCE-ID and gives DURATION instead of
		// DTEND.
		VEvent exception = events.get(1);
		assertEquals(19, ((DateTimeEntity) exception.findProperty("RECURRENCE-ID")).getDateTime().monthDay);
		assertEquals(14, ((DateTimeEntity) exception.findProperty("DTSTART")).getDateTime().hour);
		assertEquals("PT2H", text(exception, "DURATION"));

		Time holiday = ((DateTimeEntity) events.get(2).findProperty("DTSTART")).getDateTime();
		// A DATE value gives an all-day Time in UTC.
		assertTrue(holiday.allDay);
		assertEquals("UTC", holiday.timezone);
		assertEquals(4, holiday.month);
		assertEquals(2, ((DateTimeEntity) events.get(2).findProperty("DTEND")).getDateTime().monthDay);

		VTodo todo = (VTodo) list(calendar, VTodo.class).get(0);
		assertEquals("Write report", text(todo, "SUMMARY"));
		assertEquals("P1D", text(todo, "DURATION"));
		assertEquals("TRUE", text(todo, "X-PINNED"));
		assertEquals(8, ((DateTimeEntity) todo.findProperty("DTSTART")).getDateTime().hour);
		// The to-do has a DURATION and no DTEND, so findProperty returns null.
		assertNull(todo.findProperty("DTEND"));
	}


	@Test
	public void writesACalendarBuiltInCode() throws Exception
	{
		VCalendar calendar = (VCalendar) MimeFactory.create("VCALENDAR", 29);
		VEvent event = (VEvent) ComponentFactory.create("VEVENT", 29);
		calendar.addComponent(event);
		ZonedTime start = new ZonedTime("Europe/Berlin");
		start.set(0, 30, 9, 5, 0, 2024);
		event.addProperty(VEvent.createProperty("", "DTSTART", start));
		event.addProperty(VEvent.createProperty("", "SUMMARY", "first"));
		// replaceProperty drops the earlier SUMMARY, so only one SUMMARY, with the new value, is
		// written.
		event.replaceProperty(VEvent.createProperty("", "SUMMARY", "second"));
		VAlarm alarm = (VAlarm) ComponentFactory.create("VALARM", 29);
		alarm.addProperty(VAlarm.createProperty("", "TRIGGER", "-PT10M"));
		event.addComponent(alarm);

		VCalendar again = parse(TextUtils.join("\r\n", calendar.writeLines(new ArrayList<String>())));

		assertEquals("2.0", text(again, "VERSION"));
		VEvent eventAgain = (VEvent) list(again, VEvent.class).get(0);
		Time startAgain = ((DateTimeEntity) eventAgain.findProperty("DTSTART")).getDateTime();
		// The zone id and the instant survive the write and the reparse.
		assertEquals("Europe/Berlin", startAgain.timezone);
		assertEquals(start.toMillis(false), startAgain.toMillis(false));
		assertEquals(1, eventAgain.findProperties("SUMMARY").size());
		assertEquals("second", text(eventAgain, "SUMMARY"));
		assertEquals("-PT10M", text((MimeComponent) list(eventAgain, VAlarm.class).get(0), "TRIGGER"));
	}


	@Test
	public void setTimeDropsParametersOfTheOldValue() throws Exception
	{
		// DTSTART starts as an all-day DATE value and DTEND carries a TZID; setTime with a UTC
		// time must remove both parameters.
		VEvent event = (VEvent) list(parse("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nUID:x\nDTSTART;VALUE=DATE:20250101\n"
			+ "DTEND;TZID=Europe/Berlin:20250101T110000\nEND:VEVENT\nEND:VCALENDAR\n"), VEvent.class).get(0);
		ZonedTime time = new ZonedTime("UTC");
		time.set(0, 0, 9, 1, 0, 2025);
		((DateTimeEntity) event.findProperty("DTSTART")).setTime(time);
		time.set(0, 0, 10, 1, 0, 2025);
		((DateTimeEntity) event.findProperty("DTEND")).setTime(time);

		ArrayList<String> lines = event.writeLines(new ArrayList<String>());
		// The written lines must have no parameters and end in Z. lines.toString() serves as the
		// failure message.
		assertTrue(lines.toString(), lines.contains("DTSTART:20250101T090000Z") && lines.contains("DTEND:20250101T100000Z"));
	}


	@Test
	public void rejectsMalformedText() throws Exception
	{
		// The first text has a line without a colon, and the second closes VEVENT with END:VTODO.
		// Each must throw CalendarParseException; any other exception ends the test with an error.
		for (String text : new String[] { "BEGIN:VCALENDAR\nVERSION:2.0\nno colon here\nEND:VCALENDAR\n",
			"BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:x\nEND:VTODO\nEND:VCALENDAR\n" })
		{
			try
			{
				parse(text);
				fail("parsed " + text);
			}
			catch (CalendarParseException e)
			{
				// expected
			}
		}
	}


	@Test
	public void writesOffsetsUnderAnHourWithTheirSign() throws Exception
	{
		// -1800000 ms is minus 30 minutes, and the getter must return it with its sign.
		assertEquals(-1800000L, (long) new OffsetEntity("", "TZOFFSETTO", -1800000L).getOffset());
	}
}
