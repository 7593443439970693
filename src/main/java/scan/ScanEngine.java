/*
 * Runs one pass over an input stream, splitting it into tag ranges and collecting tag values
 * inside each. build registers each descriptor's step item with a ScanReader and reads to the end;
 * items report back through onItem, which routes step items to prepareNewRange and matcher items
 * to advanceScanner. Opening a range creates fresh scanners for the descriptor's matchers. Closing
 * it gives the current scanners a final scan, attaches every candidate to the range and
 * re-registers all steps. The maps below are the state shared by these callbacks.
 */
package scan;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import match.Candidate;
import match.TagMatcher;
import match.Scanner;
import parse.Item;
import parse.ScanException;
import parse.ScanListener;
import parse.ScanReader;
import tagrange.TagRange;
import tagrange.TagRangeDescriptor;
import tagrange.TagRangeScanner;

public class ScanEngine implements ScanListener
{
	/**
	 * One candidate per scanner, created lazily and cleared when a range opens; removing a scanner
	 * keeps its entry, so its value still reaches the range.
	 */
	private final Map<Scanner<?>, Candidate<?>> candidates;

	/**
	 * One step per descriptor, filled by collectSteps in build.
	 */
	private final Set<TagRangeScanner> steps;

	/**
	 * For each candidate, every closed range it was added to.
	 */
	private final Map<Candidate<?>, List<TagRange>> candidateRanges;

	/**
	 * Closed ranges, in the order they closed.
	 */
	private final List<TagRange> ranges;

	/**
	 * The item currently registered for each matcher scanner; a hand-off replaces the key, and
	 * removeScanner drops every key for that scanner.
	 */
	private final Map<Item, Scanner<?>> scanners;

	/**
	 * Null until a range closes, then a copy of currentScanners that scanners may append to
	 * through getPending; reset to null when a range opens.
	 */
	private List<Scanner<?>> pending;

	private final ScanReader reader;

	private final Set<TagRangeDescriptor> descriptors;
	/**
	 * Scanners created for the range that is open now.
	 */
	private final Set<Scanner<?>> currentScanners;

	/**
	 * Latest candidate per matcher; a candidate made in a later range replaces an earlier one.
	 */
	private final Map<TagMatcher<?>, Candidate<?>> matchCandidates;

	/**
	 * Step that produced each item; only the first mapping for an item is kept.
	 */
	private final Map<Item, TagRangeScanner> stepsByItem;
	/**
	 * Range being filled; null between ranges and taken from the descriptor on the next step item.
	 */
	private TagRange currentRange;


	public ScanEngine(InputStream stream)
	{
		reader = new ScanReader(stream);
		descriptors = new HashSet<TagRangeDescriptor>();
		stepsByItem = new HashMap<Item, TagRangeScanner>();
		scanners = new HashMap<Item, Scanner<?>>();
		ranges = new ArrayList<TagRange>();
		steps = new HashSet<TagRangeScanner>();
		candidates = new HashMap<Scanner<?>, Candidate<?>>();
		currentScanners = new HashSet<Scanner<?>>();
		matchCandidates = new HashMap<TagMatcher<?>, Candidate<?>>();
		candidateRanges = new HashMap<Candidate<?>, List<TagRange>>();
	}


	/**
	 * Items whose getRecognisedBytes() array is empty are ignored. Exceptions from advanceScanner are printed and
	 * swallowed; all other throwables leave unchecked.
	 */
	@Override
	public void onItem(Item scanner)
	{
		try
		{
			if (scanner.getRecognisedBytes().length == 0)
			{
				return;
			}

			// Matcher items are checked first, so an item present in both maps goes to its
			// scanner.
			if (scanners.get(scanner) != null)
			{
				try
				{
					advanceScanner(scanner);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (stepsByItem.get(scanner) != null)
			{
				prepareNewRange(scanner);
			}
			else
			{
				// Each item must be registered in scanners or stepsByItem before it is delivered.
				throw new IllegalArgumentException("Unknown scanner: " + scanner);
			}
		}
		catch (Throwable thrown)
		{
			// Throwable is caught only to be rethrown unwrapped, letting checked ScanExceptions
			// leave onItem, whose signature declares none.
			throw ScanEngine.<RuntimeException> sneakyThrow(thrown);
		}
	}


	public List<Scanner<?>> getPending()
	{
		return pending;
	}


	private void advanceScanner(Item itemScanner)
	{
		try
		{
			Scanner scanner = scanners.get(itemScanner);
			TagMatcher matcher = scanner.getMatcher();

			Candidate candidate = candidates.get(scanner);
			// A candidate exists only for scanners that have seen at least one non-empty item.
			if (candidate == null)
			{
				candidate = matcher.createCandidate();
				candidates.put(scanner, candidate);

				matchCandidates.put(matcher, candidate);
			}

			if (!matcher.match(candidate, scanner, itemScanner, reader.getOffset()))
			{
				removeScanner(scanner);
			}
			else
			{
				Item newScannerItem = scanner.getNextItem();
				// A hand-off happens only for a new, unmapped item. The new item is mapped and
				// registered before the old one is cleared, unregistered and unmapped.
				if (!scanners.containsKey(newScannerItem) && itemScanner != newScannerItem)
				{
					scanners.put(newScannerItem, scanner);

					itemScanner.handOnTo(newScannerItem);
					reader.register(newScannerItem);

					itemScanner.clear();
					reader.unregister(itemScanner);

					scanners.remove(itemScanner);
				}
			}

			// Trace with pending [D, P, D], where D re-added itself in doScan: an item for P
			// removes P, finds none left, and drops P. An item for D removes one D, finds another,
			// and scans D again. Any scanner absent from a non-empty pending list is dropped.
			if (pending != null && !pending.isEmpty())
			{
				Scanner pendingScanner = scanner;
				// With one entry left, the list is emptied and the scanner reporting now is
				// removed, whichever scanner that entry was.
				if (pending.size() == 1)
				{
					pending = null;
					removeScanner(pendingScanner);
					return;
				}

				pending.remove(pendingScanner);
				if (pending.contains(pendingScanner))
				{
					pendingScanner.scan(candidates.get(pendingScanner), reader.getOffset(), this);
				}
				else
				{
					removeScanner(pendingScanner);
					return;
				}
			}
		}
		catch (Throwable thrown)
		{
			throw ScanEngine.<RuntimeException> sneakyThrow(thrown);
		}
	}


	private void prepareNewRange(Item scannerItem) throws ScanException
	{
		TagRangeScanner currentScanner = stepsByItem.get(scannerItem);

		TagRangeDescriptor descriptor = currentScanner.getDescriptor();
		// The first step item after a close starts a new range from the descriptor.
		if (currentRange == null)
		{
			currentRange = descriptor.getRange();
		}

		int position = reader.getOffset();
		// A false return closes currentRange; true opens it or keeps it going.
		if (!descriptor.updateOffset(currentRange, currentScanner, scannerItem, position))
		{
			reader.unregister(scannerItem);

			ranges.add(currentRange);

			// A copy is used so scanners can append themselves to pending while currentScanners is
			// iterated.
			pending = new ArrayList<Scanner<?>>(currentScanners);
			for (Scanner<?> scanner : currentScanners)
			{
				scanner.scan(candidates.get(scanner), position, ScanEngine.this);
			}

			// Every candidate in the map is attached, including those whose scanners were already
			// removed.
			for (Candidate<?> candidate : candidates.values())
			{
				currentRange.addTag(candidate);
				if (candidateRanges.get(candidate) == null)
				{
					candidateRanges.put(candidate, new ArrayList<TagRange>());
				}
				candidateRanges.get(candidate).add(currentRange);
			}

			currentRange = null;

			// Advances the step that closed the range and re-registers all the others.
			walkSteps(scannerItem);
			return;
		}
		// Only this step's next item and the new scanners' first items remain registered; other
		// steps return at the next walkSteps.
		reader.unregisterAll();

		candidates.clear();

		pending = null;

		Item newScanner = currentScanner.nextScanner();
		if (!stepsByItem.containsKey(newScanner))
		{
			stepsByItem.put(newScanner, currentScanner);
		}
		reader.register(newScanner);
		prepareScanners(currentScanner, scannerItem);
	}


	/**
	 * Creates one scanner per matcher in the descriptor and registers each first item, handed on
	 * from the item that opened the range. HashSet order leaves the creation order unspecified.
	 */
	private void prepareScanners(TagRangeScanner currentScanner, Item item) throws ScanException
	{
		currentScanners.clear();

		Set<Scanner<?>> newScanners = new HashSet<Scanner<?>>();
		for (TagMatcher entry : currentScanner.getDescriptor().getTags())
		{
			newScanners.add(entry.createScanner(this));
		}

		for (Scanner<?> scanner : newScanners)
		{
			Item scannerItem = scanner.getNextItem();
			if (item != null)
			{
				item.handOnTo(scannerItem);
			}

			reader.register(scannerItem);
			scanners.put(scannerItem, scanner);
			currentScanners.add(scanner);
		}

	}


	/**
	 * Returns this for chaining; descriptors take effect only when build calls collectSteps.
	 */
	public ScanEngine addDescriptor(TagRangeDescriptor descriptor)
	{
		descriptors.add(descriptor);
		return this;
	}


	private void collectSteps()
	{
		for (TagRangeDescriptor descriptor : descriptors)
		{
			steps.add(descriptor.getScanner());
		}
	}


	/**
	 * Unregisters and unmaps every item of the scanner; its candidates entry is kept.
	 */
	public void removeScanner(Scanner<?> scanner)
	{
		Iterator<Map.Entry<Item, Scanner<?>>> iterator = scanners.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<Item, Scanner<?>> entry = iterator.next();
			if (scanner == entry.getValue())
			{
				reader.unregister(entry.getKey());
				iterator.remove();
			}
		}

		currentScanners.remove(scanner);
	}


	private void processRoot() throws ScanException
	{
		walkSteps(null);
	}


	/**
	 * The step that owns item advances to its next scanner; all others stay on their current one
	 * and are reset. At the root item is null, so every step is reset. stepsByItem keeps the first step
	 * mapped to an item.
	 */
	private void walkSteps(Item item) throws ScanException
	{
		TagRangeScanner currentStep = stepsByItem.get(item);

		boolean match;
		for (TagRangeScanner child : steps)
		{
			Item newItem;
			if ((match = (child == currentStep)))
			{
				newItem = child.nextScanner();
			}
			else
			{
				newItem = child.getCurrentScanner();
			}

			reader.register(newItem);
			if (!stepsByItem.containsKey(newItem))
			{
				stepsByItem.put(newItem, child);
			}

			if (item != null)
			{
				item.handOnTo(newItem);
			}

			if (!match)
			{
				child.reset();
			}
		}

	}


	/**
	 * Order matters: steps must be collected before the root registration, and readToEnd drives
	 * all callbacks. The result wraps these live collections.
	 */
	public ScanResult build() throws ScanException, IOException
	{
		collectSteps();
		processRoot();
		reader.readToEnd();
		return new ScanResult(ranges, matchCandidates, candidateRanges);
	}


	/**
	 * Rethrows the given throwable without requiring checked exceptions to be declared.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
