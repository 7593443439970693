/*
 * Stand-in for the optional value type of the maker's outside library org.dmfs.jems, which is not fetched here.
 * Written from its callers (CalendarContentProvider): a value that may be absent.
 */
package org.dmfs.jems.optional;

public interface Optional<T>
{
	boolean isPresent();


	/**
	 * Returns the value; throws {@link java.util.NoSuchElementException} if it's absent.
	 */
	T value();
}
