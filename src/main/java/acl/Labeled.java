package acl;

/**
 * Implemented by classes that have a label.
 * 
 */

public interface Labeled
{

	/**
	 * Returns the label.
	 * 
	 * @return the label
	 */
	String getLabel();
}
