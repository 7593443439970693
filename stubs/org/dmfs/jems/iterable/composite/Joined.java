/*
 * Stand-in for Joined of the maker's outside library org.dmfs.jems, which is not fetched here. Written from its callers
 * (CalendarContentProvider): the elements of several Iterables, one after the other.
 */
package org.dmfs.jems.iterable.composite;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Joined<T> implements Iterable<T>
{
	private final Iterable<? extends Iterable<? extends T>> iterables;


	public Joined(Iterable<? extends Iterable<? extends T>> iterables)
	{
		this.iterables = iterables;
	}


	@Override
	public Iterator<T> iterator()
	{
		final Iterator<? extends Iterable<? extends T>> outer = iterables.iterator();
		return new Iterator<T>()
		{
			private Iterator<? extends T> current = Collections.emptyIterator();


			@Override
			public boolean hasNext()
			{
				while (!current.hasNext() && outer.hasNext())
				{
					current = outer.next().iterator();
				}
				return current.hasNext();
			}


			@Override
			public T next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				return current.next();
			}
		};
	}
}
