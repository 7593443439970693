/*
 * Stand-in for PresentValues of the maker's outside library org.dmfs.iterables, which is not fetched here. Written from
 * its callers (CalendarContentProvider): the values of those Optionals of an Iterable that are present.
 */
package org.dmfs.iterables.elementary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.jems.optional.Optional;

public final class PresentValues<T> implements Iterable<T>
{
	private final Iterable<? extends Optional<? extends T>> optionals;


	public PresentValues(Iterable<? extends Optional<? extends T>> optionals)
	{
		this.optionals = optionals;
	}


	@Override
	public Iterator<T> iterator()
	{
		List<T> values = new ArrayList<T>();
		for (Optional<? extends T> optional : optionals)
		{
			if (optional.isPresent())
			{
				values.add(optional.value());
			}
		}
		return values.iterator();
	}
}
