/*
 * Stand-in for Mapped of the maker's outside library org.dmfs.jems, which is not fetched here. Written from its callers
 * (CalendarContentProvider): an Iterable of the results of a function applied to each element of another Iterable.
 */
package org.dmfs.jems.iterable.decorators;

import java.util.Iterator;
import java.util.function.Function;

public final class Mapped<From, To> implements Iterable<To>
{
	private final Function<? super From, ? extends To> function;
	private final Iterable<? extends From> delegate;


	public Mapped(Function<? super From, ? extends To> function, Iterable<? extends From> delegate)
	{
		this.function = function;
		this.delegate = delegate;
	}


	@Override
	public Iterator<To> iterator()
	{
		final Iterator<? extends From> iterator = delegate.iterator();
		return new Iterator<To>()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}


			@Override
			public To next()
			{
				return function.apply(iterator.next());
			}
		};
	}
}
