/*
 * Two-stage scanner: it first yields a PrefixScanner for the key, then a TextScanner for the rest
 * of the line. Each getNextItem call advances state, from DEFAULT to START and then from START to
 * END. When StringPrefixMatcher stores the line at END, finish moves state to FINISHED.
 */
package prefix;

import java.io.UnsupportedEncodingException;

import match.Candidate;
import match.TagMatcher;
import match.Scanner;
import parse.Item;
import parse.PrefixScanner;
import parse.ScanListener;
import parse.TextScanner;
import scan.ScanEngine;
import scan.ScanState;

public class PrefixedScanner extends Scanner<String>
{
	private final PrefixScanner prefixScanner;
	private final TextScanner textScanner;
	private final String description;
	private final String prefix;
	private final StringPrefixMatcher matcher;

	public PrefixedScanner(String key, ScanListener listener, StringPrefixMatcher matcher) throws UnsupportedEncodingException
	{
		this.prefix = key;
		this.matcher = matcher;

		prefixScanner = new PrefixScanner(key, listener);
		textScanner = new TextScanner(listener);
		// DEFAULT makes the first getNextItem call, from prepareScanners, return the prefix item.
		state = ScanState.DEFAULT;
		description = "PrefixedKeyScanner - prefix= " + key;
	}

	@Override
	public Item getNextItem()
	{
		// Trace: prepareScanners gets prefixScanner and state becomes START. The prefix item
		// matches, advanceScanner asks again and gets textScanner, and state becomes END. The text
		// item then stores the value.
		if (this.state == ScanState.DEFAULT)
		{
			this.state = ScanState.START;
			return prefixScanner;
		}

		if (this.state == ScanState.START)
		{
			this.state = ScanState.END;
			return textScanner;
		}

		// At END the matcher returns false, so the engine removes the scanner instead of asking
		// for a third item.
		throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
	}

	@Override
	protected void doScan(Candidate<String> candidate, int offset, ScanEngine scanEngine)
	{
		// Only once the text item is active does a range close finish the TextScanner; exceptions
		// from finish are ignored.
		if (this.state == ScanState.END)
		{
			try
			{
				textScanner.finish();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void finish(Candidate<String> value)
	{
		this.state = ScanState.FINISHED;
	}


	public TagMatcher<String> getMatcher()
	{
		return matcher;
	}


	@Override
	public String toString()
	{
		return description;
	}

}
