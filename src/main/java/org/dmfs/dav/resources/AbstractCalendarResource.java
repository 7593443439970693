package org.dmfs.dav.resources;

import acl.Labeled;

/**
 * A resource that implements calDAV.
 */
public abstract class AbstractCalendarResource extends AbstractResource implements Labeled
{
	/**
	 * The component types that supportsComponent and acceptsComponent can be asked about.
	 */
	public enum ComponentType
	{
		VAVAILABILITY, VEVENT, VTODO, VTIMEZONE, VJOURNAL, VFREEBUSY, VPOLL
	}


	/**
	 * Tell whether this resource only supports certain types of components.
	 */
	public abstract boolean supportsComponent(ComponentType component);


	/**
	 * Tell whether this resource is prepared to accept components of a certain type (e.g. a VEVENT).
	 */
	public abstract boolean acceptsComponent(ComponentType component);


	/**
	 * Return the colour of the resource.
	 */
	public abstract Integer getColor();
}
