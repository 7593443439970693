/*
 * Drives one matcher through the parse items of a range. getNextItem supplies the item to register
 * next, and scan is called by ScanEngine when a range closes. state records the stage that
 * subclasses have reached.
 */
package match;

import parse.Item;
import parse.ScanException;
import scan.ScanEngine;
import scan.ScanState;

public abstract class Scanner<T>
{
	/**
	 * Subclasses set and advance this field; PrefixMatcher reads it to decide when to store a
	 * value.
	 */
	protected ScanState state;

	protected abstract void doScan(Candidate<T> candidate, int position, ScanEngine scanEngine) throws ScanException;

	/**
	 * The candidate cast is unchecked, as in TagMatcher.match.
	 */
	public void scan(Candidate<?> candidate, int position, ScanEngine scanEngine) throws ScanException
	{
		doScan((Candidate<T>) candidate, position, scanEngine);
	}

	public abstract void finish(Candidate<T> value);

	public abstract Item getNextItem();

	public abstract TagMatcher<T> getMatcher();

	public ScanState getState()
	{
		return state;
	}
}
