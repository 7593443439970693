package org.dmfs.mimedir.icalendar;

import codec.CodecException;

import error.EntityException;

import mime.ContentLine;

/**
 * This entity holds its value as it is written, without unescaping (for instance RRULE).
 */
public class UnescapedTextEntity extends VCalendarEntity
{

	public UnescapedTextEntity(ContentLine line)
	{
		super(line);
	}


	public UnescapedTextEntity(String group, String name, String value)
	{
		super(new ContentLine(group, name));
		line.setValue(value);
	}


	/**
	 * Returns the value as it is written.
	 */
	public String getValue() throws EntityException, CodecException
	{
		return line.getValue();
	}
}
