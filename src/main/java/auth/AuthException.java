package auth;

/**
 * Thrown when an account can not be authenticated, e.g. when no auth token can be had for it.
 */
public class AuthException extends Exception
{
	public AuthException(String message)
	{
		super(message);
	}
}
