/*
 * Stand-in for Conditional of the maker's outside library org.dmfs.jems, which is not fetched here. Written from its
 * callers (CalendarContentProvider): a generated value that is present only if it satisfies a predicate. The value is
 * generated once, on first use.
 */
package org.dmfs.jems.optional.adapters;

import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.dmfs.jems.optional.Optional;

public final class Conditional<T> implements Optional<T>
{
	private final Predicate<? super T> predicate;
	private final Supplier<? extends T> generator;
	private T value;
	private boolean generated;


	public Conditional(Predicate<? super T> predicate, Supplier<? extends T> generator)
	{
		this.predicate = predicate;
		this.generator = generator;
	}


	private synchronized T generated()
	{
		if (!generated)
		{
			value = generator.get();
			generated = true;
		}
		return value;
	}


	@Override
	public boolean isPresent()
	{
		return predicate.test(generated());
	}


	@Override
	public T value()
	{
		if (!isPresent())
		{
			throw new NoSuchElementException("condition not met");
		}
		return generated();
	}
}
