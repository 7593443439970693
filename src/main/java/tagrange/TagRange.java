package tagrange;

import java.util.Set;

import match.Candidate;

/**
 * Base class for a tag range. This object holds the start and end offsets of
 * the range and the tags.
 */
public abstract class TagRange {

	/**
	 * Return the tags enclosed within this range. This method never returns
	 * null, but the returned set may be empty if the range does not contain any
	 * tags.
	 * 
	 * @return A {@link Set} containing the tags for this range.
	 */
	public abstract Set<Candidate<?>> getTags();

	/**
	 * Add a tag to the range.
	 * 
	 * @param tag
	 *            The tag that was found within this range.
	 */
	public abstract void addTag(Candidate<?> tag);

	/**
	 * Get the start offset of the range.
	 * 
	 * @return The start offset.
	 */
	public abstract long getStartOffset();

	/**
	 * Get the end offset of the range.
	 * 
	 * @return The end offset.
	 */
	public abstract long getEndOffset();
}
