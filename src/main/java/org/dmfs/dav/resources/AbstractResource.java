package org.dmfs.dav.resources;

import android.os.Parcelable;

/**
 * A resource on a server, with a name to show. Subclasses are Parcelable.
 */
public abstract class AbstractResource implements Parcelable
{
	public abstract String getDisplayName();
}
