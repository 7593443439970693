package mime.error;

/**
 * Building or writing a component or property failed.
 */
public class MimeWriteException extends error.MimeException
{

	public MimeWriteException(String message)
	{
		super(message);
	}


	public MimeWriteException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
