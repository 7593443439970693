package parse;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Recognises each line of text; the recognised bytes are the line with its line end.
 */
public class TextScanner extends Item
{
	private final ByteArrayOutputStream line = new ByteArrayOutputStream(128);

	private byte[] recognised = NOTHING;

	private boolean finished = false;


	public TextScanner(ScanListener listener)
	{
		super(listener, 0);
	}


	@Override
	protected void scan(byte value)
	{
		if (finished)
		{
			return;
		}
		line.write(value);
		if (value == '\n')
		{
			deliver();
		}
	}


	private void deliver()
	{
		recognised = line.toByteArray();
		line.reset();
		listener.onItem(this);
	}


	/**
	 * Returns the line recognised last (UTF-8) without its CR/LF.
	 */
	public String getLine() throws UnsupportedEncodingException
	{
		int length = recognised.length;
		while (length > 0 && (recognised[length - 1] == '\n' || recognised[length - 1] == '\r'))
		{
			--length;
		}
		return new String(recognised, 0, length, "UTF-8");
	}


	/**
	 * Finishes the text: what was read of the current line is delivered as the last line (empty at
	 * the start of a line), then this scanner recognises nothing until {@link #clear()}.
	 * 
	 * @throws ScanException
	 *             if the text was finished before.
	 */
	public void finish() throws ScanException
	{
		if (finished)
		{
			throw new ScanException("text already finished");
		}
		finished = true;
		deliver();
	}


	/**
	 * Tells whether the scanner is within a line, having read bytes of a line not yet ended.
	 */
	public boolean isWithinLine()
	{
		return line.size() > 0;
	}


	@Override
	public byte[] getRecognisedBytes()
	{
		return recognised;
	}


	@Override
	public byte[] getKeyBytes()
	{
		return NOTHING;
	}


	@Override
	protected boolean atLineStart()
	{
		return !isWithinLine();
	}


	@Override
	protected void setLineStart(boolean lineStart)
	{
		// any text counts, wherever it starts
	}


	@Override
	public void clear()
	{
		line.reset();
		recognised = NOTHING;
		finished = false;
	}
}
