package parse;

/**
 * Told by an {@link Item} each time the item recognises something in the stream that a
 * {@link ScanReader} dispatches.
 */
public interface ScanListener
{
	/**
	 * @param item
	 *            the item that recognised something; {@link Item#getRecognisedBytes()} holds the recognised bytes.
	 */
	public void onItem(Item item);
}
