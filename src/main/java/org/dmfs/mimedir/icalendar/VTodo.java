/*
 * Describes the VTODO calendar component: the static initializer fills a table mapping each
 * allowed property name to its entity class, getEntityClass answers the base component's lookups
 * from it, and register() adds the component to ComponentRegistry under "VTODO". The table also
 * holds X-PINNED, so that extension property resolves like any listed one, while names not in the
 * table fail with UnknownPropertyException. writeLines wraps the base component's lines in
 * BEGIN:VTODO and END:VTODO.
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

public class VTodo extends CalendarComponent {
	/**
	 * Static and keyed by exact name, so every VTodo shares one table, and a name here resolves
	 * independently of the same name in other components' tables.
	 */
	private static final Map<String, EntityDefinition> entries = new HashMap<String, EntityDefinition>();

	static {
		registerEntry(new EntityDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "LOCATION", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "STATUS", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "SUMMARY", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "UID", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DUE", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "DURATION", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "PERCENT-COMPLETE", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "PRIORITY", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "CLASS", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "COMPLETED", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "X-PINNED", 0, 1));

		// Recurrence properties take list or unescaped classes: EXDATE and RDATE use
		// DateTimeListEntity, RRULE uses UnescapedTextEntity.
		registerEntry(new EntityDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		registerEntry(new EntityDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		registerEntry(new EntityDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));

		registerEntry(new EntityDefinition(TextEntity.class, "ATTACH", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		// Unlike VEvent and VJournal, CATEGORIES here maps to TextListEntity.
		registerEntry(new EntityDefinition(TextListEntity.class, "CATEGORIES", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "COMMENT", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "RELATED-TO", 0, -1));
	}

	public VTodo(Integer profile) throws IOException,
			CalendarParseException, UnknownPropertyException {
		super(profile);
	}

	public VTodo(QuotedPrintableReader reader,
			Integer profile) throws IOException, CalendarParseException {
		super(reader, profile);
	}

	/**
	 * Public, so outside code can add names or replace an existing name's class for all VTodo
	 * instances.
	 */
	public static void registerEntry(EntityDefinition entry) {
		entries.put(entry.name, entry);
	}

	public static void register() {
		ComponentRegistry.registerComponent("VTODO", VTodo.class);
	}

	/**
	 * The lookup is a plain map get; the profile named in the message plays no part in it.
	 */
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
	 * Appends to the caller's list and returns it, keeping the base output between the BEGIN and
	 * END lines.
	 */
	@Override
	public ArrayList<String> writeLines(ArrayList<String> lines) {
		lines.add("BEGIN:VTODO");
		super.writeLines(lines);
		lines.add("END:VTODO");
		return lines;
	}
}
