package org.dmfs.mimedir.icalendar;

/**
 * {@link AlarmEntity} under the name some components use.
 */
public class Definition extends AlarmEntity
{

	public Definition(Class<? extends VCalendarEntity> entityClass, String name, int minCount, int maxCount)
	{
		super(entityClass, name, minCount, maxCount);
	}
}
