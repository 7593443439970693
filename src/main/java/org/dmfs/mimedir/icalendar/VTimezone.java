/*
 * Describes the VTIMEZONE calendar component and, when built from a reader, registers the parsed
 * zone with TimeZoneUtils and TimeZoneRegistry. The static initializer registers the Standard and
 * Daylight sub-components and allows one property, TZID. After the base constructor has read the
 * component, applyTimezone takes the TZID, the first Standard and the first Daylight child,
 * derives the offsets and a hemisphere flag, and registers the zone under its id. Ids shaped like
 * "GMT+hh:mm" are registered a second time under their first six characters.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import datetime.TimeZoneUtils;
import timezone.TimeZoneRegistry;

import mime.qp.CalendarComponent;
import mime.qp.ComponentRegistry;
import mime.qp.Property;
import mime.qp.QuotedPrintableReader;

import mime.error.CalendarParseException;
import mime.error.UnknownPropertyException;

public class VTimezone extends CalendarComponent {
	private static final Map<String, EntityDefinition> entries = new HashMap<String, EntityDefinition>();

	static {
		Daylight.register();
		Standard.register();

		registerEntry(new EntityDefinition(TextEntity.class, "TZID", 1, 1));
	}

	public VTimezone(Integer profile) throws IOException,
			CalendarParseException, UnknownPropertyException {
		super(profile);
	}

	public VTimezone(QuotedPrintableReader reader,
			Integer profile) throws IOException, CalendarParseException {
		super(reader, profile);
		// Runs after super so the TZID and child components read by the base constructor are
		// available; the profile-only constructor registers nothing.
		applyTimezone();
	}

	private void applyTimezone() {
		try {
			String id = "";
			List<Property> properties = getProperties("TZID");
			Iterator<Property> it = properties.iterator();
			// Only the first TZID is read; if that property is not a TextEntity the cast throws
			// and the outer catch logs it.
			if (it.hasNext()) {
				id = ((TextEntity) it.next()).getUnescapedText();
			}

			Standard std = null;
			Daylight dst = null;
			Set<Standard> standards = getEntries(Standard.class);
			Set<Daylight> daylights = getEntries(Daylight.class);

			preLollipop: {
				long stdOffset;
				long dstOffset;
				boolean observesDST;
				Time stdDate;

				// Throws when there are no Standard children; the outer catch then logs it and
				// nothing is registered.
				std = standards.iterator().next();
				stdOffset = std.getOffsetTo();
				dstOffset = 0;
				observesDST = false;
				stdDate = std.getStart();
				String recur = std.getRecurrenceRule();
				if (daylights != null && daylights.size() > 0) {
					dst = daylights.iterator().next();
					dstOffset = dst.getOffsetTo();
					// DST counts as observed only when a Daylight child exists and its offset
					// differs from the standard one.
					observesDST = stdOffset != dstOffset;
				}

				// get the month from RRULE if available, else from DTSTART
				int month = stdDate.month;
				if (recur != null) {
					try {
						Matcher m = monthPattern.matcher(recur);
						if (m.find()) {
							month = Integer.parseInt(m.group(1));
						}
					} catch (Exception e) {
						Log.e("org.dmfs.mimedir.icalendar.VTimezone", "exception during parsing of '" + recur + "'", e);
					}
				}

				// Standard time starts in the second half of the year north of the equator. For
				// example, BYMONTH=10 gives true and BYMONTH=4 gives false.
				boolean northernHemisphere = month >= 6;
				TimeZoneUtils.registerTimezone(id, stdOffset, dstOffset, observesDST, northernHemisphere);
				TimeZoneRegistry.register(id, this);

				// Example: "GMT+05:30" has length 9 and ':' at index 6, so it passes both checks
				// and is also registered as "GMT+05"; "GMT+5:30" fails the length check and leaves
				// after the first registration.
				if (id.length() != 9 || id.charAt(6) != ':') {
					break preLollipop;
				}
				if (!(id.startsWith("GMT+") || id.startsWith("GMT-"))) {
					break preLollipop;
				}

				// also register the zone under its "GMT+hh" prefix
				String newID = id.substring(0, 6);

				TimeZoneUtils.registerTimezone(newID, stdOffset, dstOffset, observesDST,
						northernHemisphere);

			}
		} catch (Exception e) {
			Log.e("org.dmfs.mimedir.icalendar.VTimezone", "error during Timezone evaluation ", e);
			e.printStackTrace();
		}
	}

	public static void registerEntry(EntityDefinition entry) {
		entries.put(entry.name, entry);
	}

	public static void register() {
		ComponentRegistry.registerComponent("VTIMEZONE", VTimezone.class);
	}

	private static EntityDefinition findEntry(String name)
			throws UnknownPropertyException {
		EntityDefinition entry = entries.get(name);
		if (entry != null)
			return entry;

		throw new UnknownPropertyException("\"" + name
				+ "\" not applicable for current profile");

	}

	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name)
			throws UnknownPropertyException {
		return findEntry(name).entityClass;

	}

	@Override
	public ArrayList<String> writeLines(ArrayList<String> lines) {
		lines.add("BEGIN:VTIMEZONE");
		super.writeLines(lines);
		lines.add("END:VTIMEZONE");
		return lines;
	}

	/**
	 * Captures the digits of the first BYMONTH value; for "FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU"
	 * find() yields 10.
	 */
	private static final Pattern monthPattern = Pattern.compile("BYMONTH=(\\d+)");

}
