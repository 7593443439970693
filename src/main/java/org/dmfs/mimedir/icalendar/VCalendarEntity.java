package org.dmfs.mimedir.icalendar;

import mime.error.DecodeException;
import mime.BaseEntity;
import mime.ContentLine;
import mime.Parameterized;

public class VCalendarEntity extends BaseEntity implements Parameterized
{

    /**
     * Package-private, so only classes in this package create entities. The line keeps a
     * back-reference to this entity.
     */
    VCalendarEntity(ContentLine line)
    {
        super(line);
        this.line.setEntity(this); // attach this entity to its content line
    }


    /**
     * Always returns null. Use getProperty to read the line's parameters.
     */
    @Override
    public String getParameter(String name)
    {
        return null;
    }


    /**
     * Returns the specified property.
     */
    public String getProperty(String propertyName) throws DecodeException
    {
        return line.getParameter(propertyName);
    }


    /**
     * Sets a property.
     */
    public void setProperty(String propertyName, String value) throws DecodeException
    {
        line.setParameter(propertyName, value);

    }


    /**
     * Same as {@link #getProperty(String)}.
     */
    public String getParameterValue(String propertyName) throws DecodeException
    {
        return getProperty(propertyName);
    }


    /**
     * Same as {@link #setProperty(String, String)}.
     */
    public void setParameterValue(String propertyName, String value) throws DecodeException
    {
        setProperty(propertyName, value);
    }
}
