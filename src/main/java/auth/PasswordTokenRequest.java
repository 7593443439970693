package auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * Asks the account manager for the user credentials token of an account of the "password" scheme.
 */
public class PasswordTokenRequest implements TokenRequest<UserCredentialsAuthToken>
{
	private final Context context;
	private final Account account;
	private final Uri uri;


	public PasswordTokenRequest(Context context, Account account, Uri uri)
	{
		this.context = context;
		this.account = account;
		this.uri = uri;
	}


	@Override
	public UserCredentialsAuthToken getAuthToken() throws AuthenticatorException, OperationCanceledException, IOException, AuthException
	{
		// the auth token type is the URI of the scheme, see AuthSchemeHandler.forAuthTokenType
		String token = AccountManager.get(context).blockingGetAuthToken(account, uri.toString(), true);
		if (token == null)
		{
			throw new AuthException("no auth token for " + account.name);
		}
		UserCredentialsAuthToken result = new UserCredentialsAuthToken(token);
		result.unprotect(context);
		return result;
	}
}
