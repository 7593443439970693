package parse;

import java.io.UnsupportedEncodingException;

/**
 * Recognises a key (UTF-8) at the start of a line. The recognised bytes are the key.
 */
public class PrefixScanner extends Item
{
	private final byte[] key;

	/**
	 * Whether the scanner looks for its key again after recognising it.
	 */
	private final boolean repeat;

	private boolean startScanner = false;

	/**
	 * The number of key bytes matched at the start of the current line, -1 while the current line
	 * can't match.
	 */
	private int matched = -1;

	private boolean spent = false;

	private byte[] recognised = NOTHING;


	/**
	 * A scanner of the default priority that is spent once it recognised its key.
	 */
	public PrefixScanner(String key, ScanListener listener) throws UnsupportedEncodingException
	{
		this(key, listener, null, false);
	}


	/**
	 * @param priority
	 *            the dispatch priority, null for the default 0.
	 * @param repeat
	 *            true to look for the key again after each match, false to be spent after the first
	 *            one until {@link #reset()} or a hand on ({@link Item#handOnTo(Item)}).
	 */
	public PrefixScanner(String key, ScanListener listener, Integer priority, boolean repeat) throws UnsupportedEncodingException
	{
		super(listener, priority == null ? 0 : priority);
		this.key = key.getBytes("UTF-8");
		this.repeat = repeat;
	}


	/**
	 * Marks the scanner that opens a range. A start scanner stands at the start of a line after
	 * {@link #reset()}, as at the start of the stream; any other scanner learns where a line starts
	 * from the bytes it reads or from the item that hands on to it.
	 */
	public void setStartScanner(boolean startScanner)
	{
		this.startScanner = startScanner;
	}


	/**
	 * Goes back to the state before any scanning.
	 */
	public void reset()
	{
		clear();
		setLineStart(startScanner);
	}


	@Override
	protected void scan(byte value)
	{
		if (spent)
		{
			return;
		}
		if (matched >= 0)
		{
			if (value == key[matched])
			{
				if (++matched == key.length)
				{
					recognised = key.clone();
					spent = !repeat;
					matched = value == '\n' ? 0 : -1;
					listener.onItem(this);
				}
				return;
			}
			matched = -1;
		}
		if (value == '\n')
		{
			matched = 0;
		}
	}


	@Override
	public byte[] getRecognisedBytes()
	{
		return recognised;
	}


	@Override
	public byte[] getKeyBytes()
	{
		return key;
	}


	@Override
	protected boolean atLineStart()
	{
		return matched == 0;
	}


	@Override
	protected void setLineStart(boolean lineStart)
	{
		matched = lineStart ? 0 : -1;
	}


	@Override
	public void clear()
	{
		if (matched > 0)
		{
			matched = -1;
		}
		spent = false;
		recognised = NOTHING;
	}


	@Override
	public String toString()
	{
		return "PrefixScanner - key=" + new String(key).replace("\r", "\\r").replace("\n", "\\n");
	}
}
