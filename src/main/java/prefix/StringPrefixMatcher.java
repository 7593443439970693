/*
 * Binds a literal prefix to a PrefixedScanner and a PrefixCandidate. The line text that follows
 * the prefix, read through TextScanner.getLine at END, becomes the candidate's value.
 */
package prefix;

import java.io.UnsupportedEncodingException;

import match.Candidate;
import match.Scanner;
import parse.Item;
import parse.ScanListener;
import parse.TextScanner;

public class StringPrefixMatcher extends PrefixMatcher<String>
{
	public StringPrefixMatcher(String key)
	{
		this.prefix = key;
	}

	@Override
	public Candidate<String> createCandidate()
	{
		return new PrefixCandidate(StringPrefixMatcher.this);
	}

	@Override
	public Scanner<String> createScanner(ScanListener listener)
	{
		try
		{
			return new PrefixedScanner(prefix, listener, StringPrefixMatcher.this);
		}
		catch (UnsupportedEncodingException e)
		{
			// This rethrows the checked exception as an unchecked one, so createScanner keeps the
			// signature TagMatcher declares.
			throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
		}
	}

	@Override
	protected String extractKey(Item scannerItem) throws UnsupportedEncodingException
	{
		// At END the item is the scanner's TextScanner, so the cast holds.
		return ((TextScanner) scannerItem).getLine();
	}

	@Override
	protected boolean isComplete()
	{
		// Always false, so the engine removes the scanner once the first value is stored.
		return false;
	}

	@Override
	protected void storeValue(Candidate<String> candidate, String value)
	{
		candidate.setValue(value);
	}
}
