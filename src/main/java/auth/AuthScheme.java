package auth;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

import synccontext.SyncContext;

/**
 * The auth scheme of an account, as a sync uses it.
 */
public interface AuthScheme
{
	/**
	 * Returns the context a sync talks to the server with, holding the account's credentials if the scheme has any.
	 */
	public SyncContext createSyncContext(Context context) throws AuthenticatorException, OperationCanceledException, IOException, AuthException;
}
