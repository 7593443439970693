package codec;

/**
 * An encoded value is malformed, for instance a quoted-printable value with a bad escape.
 */
public class DecodingException extends CodecException
{

	public DecodingException(String message)
	{
		super(message);
	}


	public DecodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
