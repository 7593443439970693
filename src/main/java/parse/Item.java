package parse;

/**
 * Reads the bytes a {@link ScanReader} dispatches to it, one at a time, and calls
 * {@link ScanListener#onItem(Item)} when it recognises something.
 */
public abstract class Item
{
	protected final static byte[] NOTHING = new byte[0];

	protected final ScanListener listener;

	/**
	 * Items of a higher priority get each byte before those of a lower one.
	 */
	final int priority;


	protected Item(ScanListener listener, int priority)
	{
		this.listener = listener;
		this.priority = priority;
	}


	/**
	 * Takes the next byte of the stream.
	 */
	protected abstract void scan(byte value) throws ScanException;


	/**
	 * Returns the bytes recognised last, empty before anything was recognised.
	 */
	public abstract byte[] getRecognisedBytes();


	/**
	 * Returns the bytes this item looks for, empty if it takes any text.
	 */
	public abstract byte[] getKeyBytes();


	/**
	 * Tells whether the next byte begins a line.
	 */
	protected abstract boolean atLineStart();


	/**
	 * Sets whether the next byte begins a line.
	 */
	protected abstract void setLineStart(boolean lineStart);


	/**
	 * Hands on to the item that reads the stream after this one: next forgets its progress and
	 * goes on from where this item stands, at the start of a line or within one.
	 */
	public void handOnTo(Item next)
	{
		next.clear();
		next.setLineStart(atLineStart());
	}


	/**
	 * Forgets what was read since the last recognition.
	 */
	public abstract void clear();
}
