/*
 * Models the DAYLIGHT part of a time zone definition. A static table maps each allowed property
 * name to its entity class. Component asks getEntityClass for that class while reading, and any
 * name missing from the table throws UnsupportedEntityException. writeLines wraps the inherited
 * output in BEGIN and END lines.
 */
package org.dmfs.mimedir.icalendar;

import codec.CodecException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mime.Component;
import mime.qp.ComponentRegistry;
import mime.qp.QuotedPrintableReader;

import error.EntityException;
import error.MimeException;
import error.UnsupportedEntityException;

/**
 * The DAYLIGHT component.
 */
public class Daylight extends Component
{

    /**
     * Shared by all Daylight instances and keyed by property name; addDefinition can add or
     * replace entries at run time.
     */
    private final static Map<String, Definition> definitions = new HashMap<String, Definition>();
    static
    {
        addDefinition(new Definition(DateTimeEntity.class, "DTSTART", 1, 1));
        addDefinition(new Definition(OffsetEntity.class, "TZOFFSETTO", 1, 1));
        addDefinition(new Definition(OffsetEntity.class, "TZOFFSETFROM", 1, 1));
    }


    public Daylight(Integer flags) throws IOException, MimeException, UnsupportedEntityException
    {
        super(flags);
    }


    public Daylight(QuotedPrintableReader reader, Integer flags) throws IOException, MimeException
    {
        super(reader, flags);
    }


    public static void addDefinition(Definition definition)
    {
        definitions.put(definition.name, definition);
    }


    public static void register()
    {
        // Makes ComponentRegistry map the name DAYLIGHT to this class.
        ComponentRegistry.addComponent("DAYLIGHT", Daylight.class);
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


    public long getOffsetTo() throws EntityException, CodecException
    {
        // Reads the first TZOFFSETTO entity. If its value does not match the offset pattern,
        // getOffset returns null, and unboxing that to long throws NullPointerException.
        return ((OffsetEntity) getEntities("TZOFFSETTO").iterator().next()).getOffset();
    }


    @Override
    protected Class<? extends VCalendarEntity> getEntityClass(String entityName) throws UnsupportedEntityException
    {
        return findDefinition(entityName).entityClass;
    }


    @Override
    public ArrayList<String> writeLines(ArrayList<String> lines)
    {
        lines.add("BEGIN:DAYLIGHT");
        super.writeLines(lines);
        lines.add("END:DAYLIGHT");
        return lines;
    }

}
