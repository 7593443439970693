/*
 * Defines one kind of tag: it makes the candidate and scanner pair and judges each reported item.
 * The unchecked casts in match rely on ScanEngine pairing a scanner with a candidate made by the
 * same matcher.
 */
package match;

import parse.Item;
import parse.ScanListener;

public abstract class TagMatcher<T>
{
	public abstract Candidate<T> createCandidate();

	public abstract Scanner<T> createScanner(ScanListener listener);

	/**
	 * A false result makes ScanEngine remove the scanner and all its items.
	 */
	protected abstract boolean doMatch(Candidate<T> candidate, Scanner<T> scanner, Item textScanner, int offset);

	public boolean match(Candidate<?> candidate, Scanner<?> scanner, Item textScanner, int offset)
	{
		return doMatch((Candidate<T>) candidate, (Scanner<T>) scanner, textScanner, offset);
	}
}
