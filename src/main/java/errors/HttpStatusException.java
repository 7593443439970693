package errors;

import java.io.IOException;

/**
 * An Exception that might be thrown when a server response could be parsed, but
 * had a not OK status code.
 *
 */
public class HttpStatusException extends IOException
{

	public final int statusCode;

	public final String reason;


	/**
	 * The URI becomes the exception message; status code and reason are kept as public fields.
	 */
	public HttpStatusException(int statusCode, String reason, String uri)
	{
		super(uri);
		this.reason = reason;
		this.statusCode = statusCode;
	}


}
