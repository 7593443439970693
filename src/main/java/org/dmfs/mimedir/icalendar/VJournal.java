/*
 * Describes the VJOURNAL calendar component: the static initializer fills a name-to-entity-class
 * table once, getEntityClass answers the base component's lookups from it, and register() adds the
 * component to ComponentRegistry under "VJOURNAL". Names not in the table, whether never
 * registered or spelled differently, fail with UnknownPropertyException. writeLines wraps the base
 * component's lines in BEGIN:VJOURNAL and END:VJOURNAL.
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

public class VJournal extends CalendarComponent {
	/**
	 * Separate from the other components' tables, so the same name can map to a different class
	 * here; CREATED and LAST-MODIFIED, for example, are TextEntity here but DateTimeEntity in
	 * VEvent.
	 */
	private static final Map<String, EntityDefinition> entries = new HashMap<String, EntityDefinition>();

	static {
		registerEntry(new EntityDefinition(TextEntity.class, "CLASS", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "CREATED", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "LAST-MODIFIED", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "STATUS", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "SUMMARY", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "UID", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "URL", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "RECURRENCE-ID", 0, 1));

		// Entries from here pass 1 and -1 as the two numbers, where those above pass 0 and 1.
		registerEntry(new EntityDefinition(TextEntity.class, "ATTACH", 1, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "ATTENDEE", 1, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "CATEGORIES", 1, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "COMMENT", 1, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "CONTACT", 1, -1));
		registerEntry(new EntityDefinition(DateTimeListEntity.class, "EXDATE", 1, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "RSTATUS", 1, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "RELATED", 1, -1));
		registerEntry(new EntityDefinition(DateTimeListEntity.class, "RDATE", 1, -1));
		registerEntry(new EntityDefinition(UnescapedTextEntity.class, "RRULE", 1, -1));
	}

	public VJournal(Integer profile) throws IOException,
			CalendarParseException, UnknownPropertyException {
		super(profile);
	}

	public VJournal(QuotedPrintableReader reader,
			Integer profile) throws IOException, CalendarParseException {
		super(reader, profile);
	}

	/**
	 * Public, so outside code can add a name or replace an existing name's entry for every
	 * VJournal.
	 */
	public static void registerEntry(EntityDefinition entry) {
		entries.put(entry.name, entry);
	}

	public static void register() {
		ComponentRegistry.registerComponent("VJOURNAL", VJournal.class);
	}

	private static EntityDefinition findEntry(String name)
			throws UnknownPropertyException {
		EntityDefinition entry = entries.get(name);
		if (entry != null)
			return entry;

		throw new UnknownPropertyException("\"" + name
				+ "\" not applicable for current profile");

	}

	/**
	 * Returns the class only; no instance is built here, and unknown names propagate as
	 * UnknownPropertyException.
	 */
	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name)
			throws UnknownPropertyException {
		return findEntry(name).entityClass;

	}

	/**
	 * Returns the list it was given, with the base output between BEGIN and END, so calls can be
	 * chained.
	 */
	@Override
	public ArrayList<String> writeLines(ArrayList<String> lines) {
		lines.add("BEGIN:VJOURNAL");
		super.writeLines(lines);
		lines.add("END:VJOURNAL");
		return lines;
	}

}
