package mime.error;

/**
 * A property that the component's profile doesn't allow (see {@link error.UnsupportedEntityException}).
 */
public class UnknownPropertyException extends error.UnsupportedEntityException
{

	public UnknownPropertyException(String message)
	{
		super(message);
	}


	public UnknownPropertyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
