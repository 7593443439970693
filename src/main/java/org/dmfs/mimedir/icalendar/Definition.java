package org.dmfs.mimedir.icalendar;

/**
 * {@link EntityDefinition} under the name some components use.
 */
public class Definition extends EntityDefinition
{

	public Definition(Class<? extends VCalendarEntity> entityClass, String name, int minCount, int maxCount)
	{
		super(entityClass, name, minCount, maxCount);
	}
}
