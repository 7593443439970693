/*
 * Stand-in for First of the maker's outside library org.dmfs.jems, which is not fetched here. Written from its
 * callers (CalendarContentProvider): the first element of an Iterable that satisfies a predicate, if any.
 */
package org.dmfs.jems.optional.adapters;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.dmfs.jems.optional.Optional;

public final class First<T> implements Optional<T>
{
	private final Iterable<? extends T> iterable;
	private final Predicate<? super T> predicate;


	public First(Iterable<? extends T> iterable, Predicate<? super T> predicate)
	{
		this.iterable = iterable;
		this.predicate = predicate;
	}


	@Override
	public boolean isPresent()
	{
		for (T element : iterable)
		{
			if (predicate.test(element))
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public T value()
	{
		for (T element : iterable)
		{
			if (predicate.test(element))
			{
				return element;
			}
		}
		throw new NoSuchElementException("no element matches");
	}
}
