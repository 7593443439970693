/*
 * Holds a named string that is compared with any StringEntity: matches() requires equal non-null
 * names, and isLinked() also requires equal labels. Direct construction gives revision 5, while
 * copying from another entity gives revision 6. isActive() stays true until update() copies from a
 * compatible entity.
 */
package calendar.sync;

import android.text.TextUtils;

import entities.StringEntity;
import entity.Entity;

/**
 * Named text value compared with other StringEntity instances by name. Its value is exposed through
 * getLabel().
 */
public class StringProperty implements StringEntity
{
    public String name;
    public String value;
    int kind = 5;
    /**
     * Set only by update(); isActive() returns its negation.
     */
    public boolean loaded = false;


    public StringProperty(String name, String value)
    {
        this.name = name;
        this.value = value;
    }


    public StringProperty(Entity props) throws Exception
    {
        // If props is not a StringEntity nothing is copied: name and value stay null and loaded
        // stays false.
        update(props);
        kind = 6;
    }


    @Override
    public String getLabel()
    {
        return value;
    }


    public boolean isCompatible(Entity entity)
    {
        return entity instanceof StringEntity;
    }


    @Override
    public void update(Entity entity) throws Exception
    {
        // An incompatible entity is ignored without an error.
        if(isCompatible(entity))
        {
            value = ((StringEntity)entity).getLabel();
            name = entity.getSource();
            loaded = true;
        }
    }


    @Override
    public String getKey()
    {
        return null;
    }


    @Override
    public String resolveKey(String query)
    {
        return null;
    }


    @Override
    public String getSource() throws Exception
    {
        return name;
    }


    @Override
    public int getRevision()
    {
        return kind;
    }


    @Override
    public boolean hasFlag(int flag)
    {
        return false;
    }


    @Override
    public boolean isLinked(Entity entity) throws Exception
    {
        // TextUtils.equals counts two nulls as equal, so a property with a null value links to a
        // same-named entity whose label is null.
        return matches(entity) && TextUtils.equals(value, ((StringEntity)entity).getLabel());
    }


    @Override
    public boolean isActive()
    {
        return !loaded;
    }


    @Override
    public boolean matches(Entity entity) throws Exception
    {
        return isCompatible(entity) && name != null && name.equals(entity.getSource());
    }
}
