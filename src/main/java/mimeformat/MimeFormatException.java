package mimeformat;

/**
 * A property or component that the format doesn't allow where it is put.
 */
public class MimeFormatException extends mime.error.MimeWriteException
{

	public MimeFormatException(String message)
	{
		super(message);
	}


	public MimeFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
