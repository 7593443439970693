/*
 * Holds a named int that is compared with any CountEntity: matches() requires equal non-null
 * names, and isLinked() also requires equal values. An instance built from a name and value
 * reports revision 5 and stays active. One built from another entity reports revision 6 and
 * becomes inactive once update() has copied from a compatible source.
 */
package calendar.sync;

import entities.CountEntity;
import entity.Entity;

/**
 * Named integer compared with other CountEntity instances by name. Its value is exposed and read
 * through getValue().
 */
public class IntProperty implements CountEntity
{
    public String name;
    public int value;
    /**
     * Reported by getRevision().
     */
    int kind = 5;
    public boolean loaded = false;


    public IntProperty(String name, int value)
    {
        this.name = name;
        this.value = value;
    }


    /**
     * With an argument that is not a CountEntity nothing is copied, leaving name null, value 0 and
     * loaded false.
     */
    public IntProperty(Entity props) throws Exception
    {
        update(props);
        kind = 6;
    }


    @Override
    public int getValue()
    {
        return value;
    }


    public boolean isCompatible(Entity entity)
    {
        return entity instanceof CountEntity;
    }


    @Override
    public void update(Entity entity) throws Exception
    {
        if(isCompatible(entity))
        {
            value = ((CountEntity)entity).getValue();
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
        // matches() runs first, so the cast is reached only for a CountEntity.
        return matches(entity) && value == ((CountEntity)entity).getValue();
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
