/*
 * Shared matching for prefix-then-text scanners. While the scanner is in DEFAULT or START, every
 * item matches. At END, the key is extracted from the item, stored into the candidate, and the
 * scanner is marked finished. The returned isComplete value then decides whether ScanEngine keeps
 * the scanner.
 */
package prefix;

import java.io.UnsupportedEncodingException;

import match.Candidate;
import match.TagMatcher;
import match.Scanner;
import parse.Item;
import scan.ScanState;

public abstract class PrefixMatcher<T> extends TagMatcher<T>
{
	protected String prefix;

	protected abstract String extractKey(Item scanner) throws UnsupportedEncodingException;

	@Override
	protected boolean doMatch(Candidate<T> candidate, Scanner<T> scanner, Item scannerItem, int offset)
	{
		ScanState state = scanner.getState();
		if (state == ScanState.END)
		{
			try
			{
				storeValue(candidate, extractKey(scannerItem));
				scanner.finish(candidate);
			}
			catch (UnsupportedEncodingException e)
			{
			}
			// For StringPrefixMatcher this is false, so the scanner is removed once its value is
			// stored.
			return isComplete();
		}

		// FINISHED, or a null state, ends up here and throws.
		if (state != ScanState.DEFAULT && state != ScanState.START)
		{
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + scannerItem);
		}

		return true;
	}

	protected abstract boolean isComplete();

	protected abstract void storeValue(Candidate<T> candidate, String value);
}
