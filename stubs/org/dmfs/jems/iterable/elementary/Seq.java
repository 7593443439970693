/*
 * Stand-in for Seq of the maker's outside library org.dmfs.jems, which is not fetched here. Written from its callers
 * (CalendarContentProvider): an Iterable over the given elements.
 */
package org.dmfs.jems.iterable.elementary;

import java.util.Arrays;
import java.util.Iterator;

public final class Seq<T> implements Iterable<T>
{
	private final T[] elements;


	@SafeVarargs
	public Seq(T... elements)
	{
		this.elements = elements;
	}


	@Override
	public Iterator<T> iterator()
	{
		return Arrays.asList(elements).iterator();
	}
}
