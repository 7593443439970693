package errors;

/**
 * An exception that might get thrown when WebDav requests has been made.
 *
 */
public class DavException extends Exception
{
	/**
	 * Carries only a message; no cause or status code is kept.
	 */
	public DavException(String message)
	{
		super(message);
	}

}
