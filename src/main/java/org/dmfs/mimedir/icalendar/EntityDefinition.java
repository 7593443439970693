package org.dmfs.mimedir.icalendar;

/**
 * The definition of a property in a component's table: its name, its entity class and how often it may occur (-1:
 * any number). {@link Definition} is the same under the name some components use.
 */
public class EntityDefinition
{
	public final Class<? extends VCalendarEntity> entityClass;

	public final String name;

	public final int minCount;

	public final int maxCount;


	public EntityDefinition(Class<? extends VCalendarEntity> entityClass, String name, int minCount, int maxCount)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.minCount = minCount;
		this.maxCount = maxCount;
	}
}
