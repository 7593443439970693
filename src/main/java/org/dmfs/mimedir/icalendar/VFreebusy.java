/*
 * Describes the VFREEBUSY calendar component in the same shape as the sibling component classes:
 * register() adds it to ComponentRegistry under "VFREEBUSY", property names are resolved through
 * the static entries table via findEntry, and writeLines wraps the base component's lines in
 * BEGIN:VFREEBUSY and END:VFREEBUSY.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mime.qp.CalendarComponent;
import mime.qp.ComponentRegistry;
import mime.qp.QuotedPrintableReader;

import mime.error.CalendarParseException;
import mime.error.UnknownPropertyException;

public class VFreebusy extends CalendarComponent {
	private static final Map<String, EntityDefinition> entries = new HashMap<String, EntityDefinition>();

	public VFreebusy(Integer profile) throws IOException,
			CalendarParseException, UnknownPropertyException {
		super(profile);
	}

	public VFreebusy(QuotedPrintableReader reader,
			Integer profile) throws IOException, CalendarParseException {
		super(reader, profile);
	}

	public static void register() {
		ComponentRegistry.registerComponent("VFREEBUSY", VFreebusy.class);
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

	/**
	 * Appends to the caller's list and returns that same list, with the base output between the
	 * BEGIN and END lines.
	 */
	@Override
	public ArrayList<String> writeLines(ArrayList<String> lines) {
		lines.add("BEGIN:VFREEBUSY");
		super.writeLines(lines);
		lines.add("END:VFREEBUSY");
		return lines;
	}
}
