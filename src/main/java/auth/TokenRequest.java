package auth;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;

/**
 * A request for the auth token of an account.
 * 
 * @param <T>
 *            The type of the token.
 */
public interface TokenRequest<T extends AuthToken>
{
	/**
	 * Returns the auth token, ready to be used.
	 */
	public T getAuthToken() throws AuthenticatorException, OperationCanceledException, IOException, AuthException;
}
