package error;

/**
 * A property (content line) that can't be read, for instance one without a value.
 */
public class EntityException extends mime.error.MimeReadException
{

	public EntityException(String message)
	{
		super(message);
	}


	public EntityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
