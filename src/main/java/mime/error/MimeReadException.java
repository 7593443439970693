package mime.error;

/**
 * Reading a component or property failed.
 */
public class MimeReadException extends error.MimeException
{

	public MimeReadException(String message)
	{
		super(message);
	}


	public MimeReadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
