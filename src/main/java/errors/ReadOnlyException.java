package errors;

/**
 * Thrown when a method with a body is to be sent by a client that is read only.
 */
public class ReadOnlyException extends Exception
{
	public ReadOnlyException(String message)
	{
		super(message);
	}
}
