/*
 * Describes the VEVENT calendar component: a static table maps each allowed property name to the
 * entity class that holds its value. The class uses that table both when the base component asks
 * which class to use for a name and when callers create properties by name through reflection. The
 * table is filled once in the static initializer, and register() adds the component to
 * ComponentRegistry under "VEVENT". Every lookup goes through findEntry, so any name missing from
 * the table fails with UnknownPropertyException.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mime.qp.CalendarComponent;
import mime.qp.ComponentRegistry;
import mime.qp.QuotedPrintableReader;

import mime.error.CalendarParseException;
import mime.error.UnknownPropertyException;

public class VEvent extends CalendarComponent {

	/**
	 * Shared by all VEvent instances and keyed by the exact property name, so lookups are
	 * case-sensitive; a later entry for the same name replaces the earlier one.
	 */
	private static final Map<String, EntityDefinition> entries = new HashMap<String, EntityDefinition>();

	static {
		// Runs once, when VEvent is first initialized, before any of its own properties are put in
		// the table.
		VAlarm.register();

		registerEntry(new EntityDefinition(TextEntity.class, "CLASS", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "GEO", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0,
				1));
		registerEntry(new EntityDefinition(TextEntity.class, "LOCATION", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "PRIORITY", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "STATUS", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "SUMMARY", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "TRANSP", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "UID", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "URL", 0, 1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0,
				1));
		registerEntry(new EntityDefinition(DateTimeEntity.class, "DTEND", 0, 1));
		registerEntry(new EntityDefinition(TextEntity.class, "DURATION", 0, 1));

		// From here on, entries pass -1 as the last number instead of 1; the class also varies by
		// name, e.g. EXDATE and RDATE use DateTimeListEntity while EXRULE and RRULE use
		// UnescapedTextEntity.
		registerEntry(new EntityDefinition(TextEntity.class, "ATTACH", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "CATEGORIES", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "COMMENT", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "CONTACT", 0, -1));
		registerEntry(new EntityDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		registerEntry(new EntityDefinition(UnescapedTextEntity.class, "EXRULE", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "RSTATUS", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "RELATED", 0, -1));
		registerEntry(new EntityDefinition(TextEntity.class, "RESOURCES", 0, -1));
		registerEntry(new EntityDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		registerEntry(new EntityDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));
	}

	public VEvent(Integer profile) throws IOException, CalendarParseException,
			UnknownPropertyException {
		super(profile);
	}

	public VEvent(QuotedPrintableReader reader,
			Integer profile) throws IOException, CalendarParseException {
		super(reader, profile);
	}

	public static void registerEntry(EntityDefinition entry) {
		entries.put(entry.name, entry);
	}

	public static void register() {
		ComponentRegistry.registerComponent("VEVENT", VEvent.class);
	}

	/**
	 * The lookup is a plain map get on the static table; the profile named in the message plays no
	 * part in it.
	 */
	private static EntityDefinition findEntry(String name)
			throws UnknownPropertyException {
		EntityDefinition entry = entries.get(name);
		if (entry != null)
			return entry;

		throw new UnknownPropertyException("\"" + name
				+ "\" not applicable for current profile");

	}

	/**
	 * Picks the constructor by the exact runtime class of value, so a value whose class differs
	 * from the constructor's declared third parameter type, a subclass for instance, ends in
	 * NoSuchMethodException. A null value throws NullPointerException from value.getClass(), which
	 * is not caught here. Example: createEntity(null, "SUMMARY", "Lunch") looks up
	 * TextEntity(String, String, String) and calls it with null, "SUMMARY", "Lunch".
	 */
	public static VCalendarEntity createEntity(String group, String name,
			Object value) throws UnknownPropertyException {
		EntityDefinition entry = findEntry(name);
		try {
			return entry.entityClass.getConstructor(String.class, String.class, value.getClass()).newInstance(group, name, value);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw (UnknownPropertyException) new UnknownPropertyException("could not instantiate \""
					+ name + "\"").initCause(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw (UnknownPropertyException) new UnknownPropertyException("could not instantiate \""
					+ name + "\"").initCause(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw (UnknownPropertyException) new UnknownPropertyException("could not instantiate \""
					+ name + "\"").initCause(e);
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw (UnknownPropertyException) new UnknownPropertyException("could not instantiate \""
					+ name + "\"").initCause(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw (UnknownPropertyException) new UnknownPropertyException("could not instantiate \""
					+ name + "\"").initCause(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw (UnknownPropertyException) new UnknownPropertyException("could not instantiate \""
					+ name + "\"").initCause(e);
		}
	}

	/**
	 * Same as {@link #createEntity(String, String, Object)}.
	 */
	public static VCalendarEntity createProperty(String group, String name, Object value) throws UnknownPropertyException {
		return createEntity(group, name, value);
	}

	/**
	 * Unlike createEntity, returns only the class and builds no instance; unknown names propagate
	 * as UnknownPropertyException.
	 */
	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name)
			throws UnknownPropertyException {
		return findEntry(name).entityClass;

	}

	/**
	 * Appends to and returns the caller's list, so lines land after what it already holds; BEGIN
	 * must precede the base output and END follow it.
	 */
	@Override
	public ArrayList<String> writeLines(ArrayList<String> lines) {
		lines.add("BEGIN:VEVENT");
		super.writeLines(lines);
		lines.add("END:VEVENT");
		return lines;
	}

}
