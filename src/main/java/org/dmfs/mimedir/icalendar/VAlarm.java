/*
 * Models the VALARM component. A static table maps property names to entity classes. Component
 * looks classes up through getEntityClass while reading, and createEntity builds a property from a
 * value by reflection. Both paths throw UnsupportedEntityException for names not in the table.
 * writeLines puts BEGIN:VALARM and END:VALARM around the inherited output.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mime.Component;
import mime.qp.ComponentRegistry;
import mime.qp.QuotedPrintableReader;

import error.MimeException;
import error.UnsupportedEntityException;

public class VAlarm extends Component
{

	/**
	 * Shared by all VAlarm instances and keyed by name; a definition with the same name replaces
	 * the earlier one.
	 */
	private final static Map<String, Definition> definitions = new HashMap<String, Definition>();


	/**
	 * Each property here maps to TextEntity, so every alarm value is read and written as plain
	 * escaped text.
	 */
	static
	{
		addDefinition(new Definition(TextEntity.class, "ACTION", 0, 1));
		addDefinition(new Definition(TextEntity.class, "TRIGGER", 0, 1));
		addDefinition(new Definition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new Definition(TextEntity.class, "DURATION", 0, 1));
		addDefinition(new Definition(TextEntity.class, "REPEAT", 0, 1));
		addDefinition(new Definition(TextEntity.class, "ATTACH", 0, 1));
		addDefinition(new Definition(TextEntity.class, "ATTANDEE", 0, -1));
		addDefinition(new Definition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new Definition(TextEntity.class, "X-WR-ALARMUID", 0, 1));
		addDefinition(new Definition(TextEntity.class, "X-APPLE-DEFAULT-ALARM",0, 1));
		addDefinition(new Definition(TextEntity.class, "ATTENDEE", 0, -1));
	}

	
	public VAlarm(Integer flags) throws IOException, MimeException, UnsupportedEntityException 
	{
		super(flags);
	}

	public VAlarm(QuotedPrintableReader reader, Integer flags) throws IOException, MimeException 
	{
		super(reader, flags);
	}

	public static void addDefinition(Definition definition)
	{
		definitions.put(definition.name, definition);

	}
	/**
	 * Register this component in the {@link ComponentRegistry}.
	 */
	public static void register()
	{
		ComponentRegistry.addComponent("VALARM", VAlarm.class);
	}
	private static Definition findDefinition(String entityName) throws UnsupportedEntityException
	{
		Definition eDef = definitions.get(entityName);
		if (eDef != null)
		{
			return eDef;
		}
		throw new UnsupportedEntityException("\"" + entityName + "\" not applicable for current profile");
	}
	public static VCalendarEntity createEntity(String group, String entityName, Object value) throws UnsupportedEntityException
	{
		Definition eDef = findDefinition(entityName);
		try
		{
			// The constructor is chosen by the exact runtime class of value. For example,
			// createEntity("", "SUMMARY", "Wake") calls new TextEntity("", "SUMMARY", "Wake"). A
			// value whose class has no exactly matching constructor ends in NoSuchMethodException.
			// A null value throws NullPointerException before any of the catches.
			return eDef.entityClass.getConstructor(String.class, String.class, value.getClass()).newInstance(group, entityName, value);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		// Every reflection failure is printed and then reported as this single exception.
		throw new UnsupportedEntityException("could not instantiate \"" + entityName + "\"");
	}
	/**
	 * Same as {@link #createEntity(String, String, Object)}.
	 */
	public static VCalendarEntity createProperty(String group, String entityName, Object value) throws UnsupportedEntityException
	{
		return createEntity(group, entityName, value);
	}
	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String entityName) throws UnsupportedEntityException
	{
		return findDefinition(entityName).entityClass;
	}
	@Override
	public ArrayList<String> writeLines(ArrayList<String> lines)
	{
		lines.add("BEGIN:VALARM");
		super.writeLines(lines);
		lines.add("END:VALARM");
		return lines;
	}
	
}
