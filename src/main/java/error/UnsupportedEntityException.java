package error;

/**
 * A property that the component's profile doesn't allow. {@link mime.error.UnknownPropertyException} is the same error under the name the mime.qp components use.
 */
public class UnsupportedEntityException extends mimeformat.MimeFormatException
{

	public UnsupportedEntityException(String message)
	{
		super(message);
	}


	public UnsupportedEntityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
