package error;

/**
 * Base of the errors of the MIME directory model (iCalendar components and their properties).
 */
public class MimeException extends Exception
{

	public MimeException(String message)
	{
		super(message);
	}


	public MimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
