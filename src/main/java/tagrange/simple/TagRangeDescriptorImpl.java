package tagrange.simple;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import match.TagMatcher;
import parse.Item;
import parse.ScanListener;
import tagrange.TagRange;
import tagrange.TagRangeDescriptor;
import tagrange.TagRangeScanner;

/**
 * Simple implementation of a tag descriptor.
 */
public class TagRangeDescriptorImpl extends TagRangeDescriptor {

	private final String startKey;
	private final String endKey;
	private final ScanListener listener;
	private final Integer priority;
	private final Set<TagMatcher<?>> tags;

	public TagRangeDescriptorImpl(String startTag, String endTag,
			ScanListener listener, Integer priority) {
		this.startKey = startTag;
		this.endKey = endTag;
		this.listener = listener;
		this.priority = priority;
		this.tags = new HashSet<TagMatcher<?>>();
	}

	@Override
	public TagRange getRange() {
		return new TagRangeImpl(this.startKey, this.endKey, this);
	}

	@Override
	public TagRangeScanner getScanner() {
		try {
			return new TagRangeScannerImpl(this.startKey, this.endKey,
					this.listener, this, this.priority);
		} catch (UnsupportedEncodingException e) {
		}
		// Reached only when the scanner constructor threw UnsupportedEncodingException.
		throw new IllegalArgumentException(
				"Invalid encoding in key detected. startkey=" + this.startKey
						+ ",endKey=" + this.endKey);
	}

	@Override
	public boolean updateOffset(TagRange range, TagRangeScanner scanner,
			Item matchingScanner, long offset) {
		// These casts assume the scanner and range came from this class's getScanner and getRange;
		// other types fail with ClassCastException.
		TagRangeScannerImpl simpleScanner = (TagRangeScannerImpl) scanner;
		TagRangeImpl simpleRange = (TagRangeImpl) range;

		/*
		 * If the start scanner finds a match, it must be before the very first
		 * end scanner match.
		 */
		if (matchingScanner == simpleScanner.getStartScanner()) {
			// The offset points at the last byte of the start key, so the key length minus one is
			// subtracted; a 4-byte key matched at offset 13 gives a start offset of 10.
			if (simpleRange.getEndOffset() == -1) {
				/*
				 * The most current scan matched the start scanner and no end
				 * scanner match has been found yet. Now adjust the offset to
				 * the start offset of the key and start searching for end
				 * scanner matches.
				 */
				simpleRange.setStartOffset(offset - (matchingScanner.getKeyBytes().length - 1));
			} else {
				/*
				 * Throw something sensible here. The match at the start scanner
				 * must precede the match at the end scanner since an we're
				 * searching for an range.
				 */
				throw new IllegalStateException(
						"StartScanner matched. endOffset must not be set before startOffset. Offset="
								+ offset);
			}
			// true keeps the range open so scanning goes on for the end key.
			return true;
		}

		/*
		 * If the end scanner finds a match, it must be after (or the same?) at
		 * which the start scanner matched.
		 */
		if (matchingScanner == simpleScanner.getEndScanner()) {
			// set end scanner - if we already got the start
			if (simpleRange.getStartOffset() != -1) {
				// Unlike the start, this offset is not moved back by the key length; it is the
				// last byte of the end key, and readers treat it as inclusive. false reports the
				// range as complete.
				simpleRange.setEndOffset(offset); // set absolute end offset inside the
										// buffer
				return false;
			}
			// An end match with no start match before it is a state error.
			throw new IllegalStateException(
					"EndScanner matched. endOffset must not be set before startOffset. Offset="
							+ offset);
		}
		// Scanners are compared by identity, so only this scanner's own start and end sub-scanners
		// are accepted.
		throw new IllegalArgumentException("Unknown scanner. Scanner="
				+ matchingScanner);
	}

	@Override
	public Set<TagMatcher<?>> getTags() {
		// Read-only view; tags are added only through addTag.
		return Collections.unmodifiableSet(this.tags);
	}

	@Override
	public TagRangeDescriptor addTag(TagMatcher<?> tag) {
		this.tags.add(tag);
		return this;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("SimpleTagRangeDescriptor").append(" - ");
		b.append("startKey=").append(this.startKey);
		b.append(", endKey=").append(this.endKey);
		return b.toString();
	}

}
