/*
 * Models the top-level VCALENDAR component and its table of properties. Its static block also
 * registers the nested component classes, so loading VCalendar is what makes VEVENT, VTODO and the
 * others known to ComponentRegistry. A newly built instance gets VERSION and PRODID added; one
 * read from a reader holds only what was parsed. The text field is a separate string that only its
 * accessors read or set.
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

public class VCalendar extends Component
{

    private final static Map<String, Definition> definitions = new HashMap<String, Definition>();
    static
    {
        addDefinition(new Definition(TextEntity.class, "PRODID", 1, 1));
        addDefinition(new Definition(TextEntity.class, "VERSION", 1, 1));
        addDefinition(new Definition(TextEntity.class, "METHOD", 0, 1));
        addDefinition(new Definition(TextEntity.class, "CALSCALE", 0, 1));
        // Registration happens when this class loads. register() itself only adds VCALENDAR, so
        // nested names resolve only after VCalendar has been touched.
        VEvent.register();
        VTodo.register();
        VJournal.register();
        VFreebusy.register();
        VTimezone.register();
        VAlarm.register();
    }

    public VCalendar(Integer flags) throws IOException, MimeException, UnsupportedEntityException
    {
        super(flags);
        // Both lines go through createEntity, which uses reflection to find TextEntity's (String,
        // String, String) constructor.
        addEntity(VCalendar.createEntity("", "VERSION", "2.0"));
        addEntity(VCalendar.createEntity("", "PRODID", "-//dmfs.org//mimedir.icalendar//EN"));
    }

    public VCalendar(QuotedPrintableReader reader, Integer flags) throws IOException, MimeException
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
        ComponentRegistry.addComponent("VCALENDAR", VCalendar.class);
    }


    /**
     * Same as {@link #register()}.
     */
    public static void registerAll()
    {
        // The nested components are already registered by the static block once this class has
        // loaded.
        register();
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
            // The constructor is picked by the exact class of value. For example, a String value
            // for VERSION calls new TextEntity(group, "VERSION", value). A null value throws
            // NullPointerException, which none of the catches below handle.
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
        throw new UnsupportedEntityException("could not instantiate \"" + entityName + "\"");
    }

    @Override
    protected Class<? extends VCalendarEntity> getEntityClass(String entityName) throws UnsupportedEntityException
    {
        return findDefinition(entityName).entityClass;
    }

    @Override
    public ArrayList<String> writeLines(ArrayList<String> lines)
    {
        lines.add("BEGIN:VCALENDAR");
        super.writeLines(lines);
        lines.add("END:VCALENDAR");
        return lines;
    }

    /**
     * Only the accessors below set or read this field; writeLines does not output it.
     */
    private String text;

    public String getText()
    {
        return text;
    }


    /**
     * Same as {@link #getText()}.
     */
    public String getIcalData()
    {
        return text;
    }


    public void setText(String text)
    {
        this.text = text;
    }

}
