package tagrange;

import parse.Item;

/**
 * Scanner for tag ranges. The scanner should act as a wrapper for two internal
 * scanners of type {@link PrefixScanner}, called start scanner and end scanner.
 * The start scanner searches for the start of a range and the end scanner
 * searches for the end of a range.
 * 
 * During the range search the scanner should call
 * {@link TagRangeDescriptor#updateOffset(TagRange, TagRangeScanner, Item, long)}
 * when one of the sub-scanner finds a match.
 */
public abstract class TagRangeScanner {

	/**
	 * Returns the currently active scanner. It can be one of start or end
	 * scanner that are both of {@link PrefixScanner} type.
	 * 
	 * @return The active scanner.
	 */
	public abstract Item getCurrentScanner();

	/**
	 * Update the scanner. This switches between the start and the end scanner
	 * and makes the other one the currently active scanner.
	 * 
	 * @return The newly active scanner.
	 */
	public abstract Item nextScanner();

	/**
	 * Get the descriptor for this scanner.
	 * 
	 * @return The {@link TagRangeDescriptor} for this scanner.
	 */
	public abstract TagRangeDescriptor getDescriptor();

	/**
	 * Reset the scanner to the state it was before any scanning was performed.
	 * This method resets the sub scanners too.
	 */
	public abstract void reset();
}
