/*
 * Holds a named list of times that is compared with any TimeListEntity by name through matches();
 * isLinked() also requires both lists to be null or equal under List.equals. Construction from a
 * name and list gives revision 5, and construction from another entity gives revision 6.
 * isActive() stays true until update() copies from a compatible entity.
 */
package calendar.sync;

import android.text.format.Time;

import entities.TimeListEntity;
import entity.Entity;

import java.util.List;

public class TimeListProperty implements TimeListEntity
{
    public String name;
    public List<Time> values;
    int kind = 5;
    public boolean loaded = false;


    public TimeListProperty(String name, List<Time> values)
    {
        this.name = name;
        // The list is stored as given, and getTimes() returns that same reference.
        this.values = values;
    }


    public TimeListProperty(Entity entity) throws Exception
    {
        update(entity);
        kind = 6;
    }


    @Override
    public List<Time> getTimes()
    {
        return values;
    }


    public boolean isCompatible(Entity entity)
    {
        return entity instanceof TimeListEntity;
    }


    @Override
    public void update(Entity entity) throws Exception
    {
        if(isCompatible(entity))
        {
            values = ((TimeListEntity)entity).getTimes();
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
        // Lists are compared element by element through List.equals; a null list links only to a
        // null list.
        return matches(entity) && (values == null && ((TimeListEntity)entity).getTimes() == null || values != null && values.equals(((TimeListEntity)entity).getTimes()));
    }


    @Override
    public boolean isActive()
    {
        return !loaded;
    }


    @Override
    public boolean matches(Entity entity) throws Exception
    {
        // A null name never matches, so a property built from an incompatible entity matches
        // nothing.
        return isCompatible(entity) && name != null && name.equals(entity.getSource());
    }
}
