/*
 * Holds a named Time that is compared with any TimeEntity: matches() needs equal non-null names,
 * and isLinked() also needs both times to be null or equal under equals(). Revision is 5 when
 * built from a name and value and 6 when copied from another entity. isActive() stays true until
 * update() copies from a compatible entity.
 */
package calendar.sync;

import android.text.format.Time;

import entities.TimeEntity;
import entity.Entity;

public class TimeProperty implements TimeEntity
{
    public String name;
    public Time value;
    int kind = 5;
    public boolean loaded = false;


    public TimeProperty(String name, Time value)
    {
        this.name = name;
        this.value = value;
    }


    public TimeProperty(Entity entity) throws Exception
    {
        update(entity);
        kind = 6;
    }


    @Override
    public Time getTime()
    {
        return value;
    }


    public boolean isCompatible(Entity entity)
    {
        return entity instanceof TimeEntity;
    }


    @Override
    public void update(Entity entity) throws Exception
    {
        if(isCompatible(entity))
        {
            // Stores the Time object returned by getTime() itself, without copying it.
            value = ((TimeEntity)entity).getTime();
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
        // A null value links only to an entity whose time is also null.
        return matches(entity) && (value == null && ((TimeEntity)entity).getTime() == null || value != null && value.equals(((TimeEntity)entity).getTime()));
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
