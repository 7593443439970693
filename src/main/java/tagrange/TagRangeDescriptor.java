package tagrange;

import java.util.Set;

import match.TagMatcher;
import parse.Item;

/**
 * A base class/interface for the descriptor of a tag range. This object should
 * know all the tags needed to complete the range.
 */
public abstract class TagRangeDescriptor {

	/**
	 * Get a new tag range object. The tag range contains the start and end
	 * offsets of the range and the tags found in it.
	 * 
	 * @return A new, empty tag range object.
	 */
	public abstract TagRange getRange();

	/**
	 * Build a new scanner.
	 * 
	 * @return A tag range scanner.
	 */
	public abstract TagRangeScanner getScanner();

	/**
	 * Updates the offsets within the tag range. This method is called by the
	 * scanners underneath when the corresponding scanner matches a certain
	 * rule. This method should set the start and end offsets of the range
	 * whenever appropriate.
	 * 
	 * @param range
	 *            The tag range currently being scanned.
	 * @param scanner
	 *            The scanner that invoked this call.
	 * @param matchingScanner
	 *            The scanner that matched the current rule. int this scanner
	 *            should know which tag was matched and how long it is.
	 * @param offset
	 *            The current offset in the file/stream.
	 * @return true if the range is not completed yet, false if it is completed
	 *         now.
	 */
	public abstract boolean updateOffset(TagRange range,
			TagRangeScanner scanner, Item matchingScanner, long offset);

	/**
	 * Return the tags that must be found by the sub-scanners
	 * 
	 * @return A {@link Set} containing the tags or an empty {@link Set} if not
	 *         tags need to be found.
	 */
	public abstract Set<TagMatcher<?>> getTags();

	/**
	 * Add a tag that must be searched by this tag range scanner.
	 * 
	 * @param tag
	 *            The tag to be searched.
	 * @return this to allow method chaining.
	 */
	public abstract TagRangeDescriptor addTag(TagMatcher<?> tag);

}
