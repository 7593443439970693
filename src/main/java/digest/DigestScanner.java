/*
 * Feeds DigestMatcher one line at a time through a single TextScanner that is never replaced. When
 * a range closes, doScan either queues the scanner in the engine's pending list, if a line is
 * still in progress, or finishes the TextScanner.
 */
package digest;

import match.Candidate;
import match.TagMatcher;
import match.Scanner;
import parse.Item;
import parse.ScanException;
import parse.ScanListener;
import parse.TextScanner;
import scan.ScanEngine;
import scan.ScanState;

public class DigestScanner extends Scanner<byte[]>
{
	private final ScanListener listener;

	private final DigestMatcher matcher;
	private final TextScanner textScanner;

	public DigestScanner(ScanListener listener, DigestMatcher matcher)
	{
		this.listener = listener;
		this.matcher = matcher;
		textScanner = new TextScanner(listener);
		state = ScanState.START;
	}

	@Override
	public Item getNextItem()
	{
		// Returning the same item every time means advanceScanner never performs a hand-off, so
		// this one item stays registered for the whole range.
		return textScanner;
	}

	@Override
	protected void doScan(Candidate<byte[]> candidate, int offset, ScanEngine scanEngine) throws ScanException
	{
		// If the range closes mid-line, the scanner adds itself to pending so the engine scans it
		// again after its next item.
		if (textScanner.isWithinLine())
		{
			scanEngine.getPending().add(DigestScanner.this);
		}
		else
		{
			textScanner.finish();
		}
	}

	@Override
	public void finish(Candidate<byte[]> value)
	{
	}

	@Override
	public TagMatcher<byte[]> getMatcher()
	{
		return matcher;
	}
}
