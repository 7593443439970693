package mime.error;

/**
 * The text is not a well-formed component: a line without a colon, an unknown component, an END that doesn't match its BEGIN or a missing END.
 */
public class CalendarParseException extends MimeReadException
{

	public CalendarParseException(String message)
	{
		super(message);
	}


	public CalendarParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
