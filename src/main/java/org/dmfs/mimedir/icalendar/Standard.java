/*
 * Models the STANDARD part of a time zone definition. It uses the same table-driven lookup as
 * Daylight: getEntityClass resolves each property name through a static definition map, and
 * unknown names throw UnsupportedEntityException. It adds accessors for the offset, the start time
 * and an optional recurrence rule. writeLines wraps the inherited output in BEGIN:STANDARD and
 * END:STANDARD.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import codec.CodecException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mime.Component;
import mime.qp.ComponentRegistry;
import mime.qp.QuotedPrintableReader;

import error.EntityException;
import error.MimeException;
import error.UnsupportedEntityException;

/**
 * The STANDARD component.
 */
public class Standard extends Component
{

    /**
     * Shared by all Standard instances; addDefinition puts entries keyed by name, so a later
     * definition replaces an earlier one with the same name.
     */
    private final static Map<String, Definition> definitions = new HashMap<String, Definition>();
    static
    {
        addDefinition(new Definition(DateTimeEntity.class, "DTSTART", 1, 1));
        addDefinition(new Definition(OffsetEntity.class, "TZOFFSETTO", 1, 1));
        addDefinition(new Definition(OffsetEntity.class, "TZOFFSETFROM", 1, 1));
        addDefinition(new Definition(TextEntity.class, "RRULE", 0, 1));
    }


    public Standard(Integer flags) throws IOException, MimeException, UnsupportedEntityException
    {
        super(flags);
    }


    public Standard(QuotedPrintableReader reader, Integer flags) throws IOException, MimeException
    {
        super(reader, flags);
    }


    public static void addDefinition(Definition definition)
    {
        definitions.put(definition.name, definition);
    }


    public static void register()
    {
        ComponentRegistry.addComponent("STANDARD", Standard.class);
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
        // Takes the first TZOFFSETTO entity. An unparsable offset makes getOffset return null,
        // which throws NullPointerException when unboxed to long.
        return ((OffsetEntity) getEntities("TZOFFSETTO").iterator().next()).getOffset();
    }


    public Time getStart() throws ParseException, EntityException, CodecException
    {
        // Returns the DTSTART value as parsed and cached by DateTimeEntity, with its zone taken
        // from TZID or the default zone.
        return ((DateTimeEntity) getEntities("DTSTART").iterator().next()).getTime();
    }
    
    public String getRecurrenceRule() throws ParseException, EntityException, CodecException
    {
        List<VCalendarEntity> entities = getEntities("RRULE");
        // Returns null when there is no RRULE. Otherwise it returns the first RRULE value with its
        // backslash escapes removed by TextEntity.
        if (entities != null && entities.size() > 0)
        {
            return ((TextEntity)entities.iterator().next()).getUnescapedText();
        }
        return null;
    }


    @Override
    protected Class<? extends VCalendarEntity> getEntityClass(String entityName) throws UnsupportedEntityException
    {
        return findDefinition(entityName).entityClass;
    }


    @Override
    public ArrayList<String> writeLines(ArrayList<String> lines)
    {
        lines.add("BEGIN:STANDARD");
        super.writeLines(lines);
        lines.add("END:STANDARD");
        return lines;
    }
}
