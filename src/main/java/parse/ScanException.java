package parse;

import java.io.IOException;

/**
 * A scan that can't go on. It is an {@link IOException}, because scanning reads a stream.
 */
public class ScanException extends IOException
{
	public ScanException(String message)
	{
		super(message);
	}
}
