/*
 * Holds a source string and an enabled flag as a ToggleEntity for sync comparison. Instances built
 * from a source and flag start in state 5 and are active. Instances copied from another
 * ToggleEntity through update are in state 6, and the changed flag makes isActive return false.
 * Two entities match on an equal non-null source and are linked when their flags are also equal.
 */
package calendar.sync;

import entities.ToggleEntity;
import entity.Entity;

/**
 * An {@link Entity} holding a source and an enabled flag.
 */
public class SourceEntity implements ToggleEntity
{
	public String source;
	public boolean flag;
	int syncState = 5;
	public boolean changed = false;


	public SourceEntity(String source, boolean flag)
	{
		super();
		this.source = source;
		this.flag = flag;
	}


	public SourceEntity(Entity entity) throws Exception
	{
		// If entity is not a ToggleEntity, flag stays false, source stays null and changed stays
		// false.
		update(entity);
		syncState = 6;
	}


	@Override
	public boolean isEnabled()
	{
		return flag;
	}


	public boolean isCompatible(Entity entity)
	{
		return (entity instanceof ToggleEntity);
	}


	@Override
	public void update(Entity entity) throws Exception
	{
		if (isCompatible(entity))
		{
			flag = ((ToggleEntity) entity).isEnabled();
			source = entity.getSource();
			changed = true;
		}
	}


	@Override
	public String getKey()
	{
		return null;
	}


	@Override
	public String resolveKey(String key)
	{
		return null;
	}


	@Override
	public String getSource() throws Exception
	{
		return source;
	}


	@Override
	public int getRevision()
	{
		return syncState;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return false;
	}


	@Override
	public boolean isLinked(Entity entity) throws Exception
	{
		return matches(entity) && flag == ((ToggleEntity) entity).isEnabled();
	}


	@Override
	public boolean isActive()
	{
		return !changed;
	}


	@Override
	public boolean matches(Entity entity) throws Exception
	{
		// A null source never matches, not even another null source.
		return isCompatible(entity) && source != null && source.equals(entity.getSource());
	}

}
