/*
 * Handles authentication for URIs whose scheme is "password"; the constructor rejects null URIs
 * and any other scheme. The display label is looked up lazily from a string resource and cached.
 * Tokens are built from the account's stored secret: createSecret wraps it in a
 * UserCredentialsSecret and unprotects it, and createAuthToken copies its username, password and
 * extras into a UserCredentialsAuthToken. createTokenRequest hands the handler's URI to a
 * PasswordTokenRequest.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import auth.AuthException;
import auth.PasswordTokenRequest;
import auth.TokenRequest;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

/**
 * AuthSchemeHandler to handle "password" accounts.
 * 
 */
public class Password extends AuthSchemeHandler
{
	private String label = null;


	public Password(Context context, Uri uri)
	{
		super(context, uri);

		// The base constructor has already run, so this check happens after super has received the
		// URI.
		if (uri == null || !"password".equals(uri.getScheme()))
		{
			throw new IllegalArgumentException("invalid auth token type for Password authentication: " + uri);
		}
	}


	@Override
	public String getLabel(Context context)
	{
		if (label == null)
		{
			Resources res = context.getResources();
			// look up the label string resource
			int id = res.getIdentifier("org_dmfs_android_authenticator_authtoken_label_password", "string", context.getPackageName());
			// getIdentifier returns 0 when no such resource exists; label then stays null, and the
			// lookup is repeated on the next call.
			if (id != 0)
			{
				label = res.getString(id);
			}
		}
		return label;
	}


	@Override
	protected AuthToken createAuthToken(Context context, Account account)
	{
		UserCredentialsSecret cred = createSecret(context, account);
		return new UserCredentialsAuthToken(context, cred.getUsername(), cred.getPassword(), cred.getExtras());
	}


	@Override
	public TokenRequest<? extends AuthToken> createTokenRequest(Context requestContext, Account account) throws AuthenticatorException, IOException,
		AuthException
	{
		return new PasswordTokenRequest(requestContext, account, uri);
	}


	/**
	 * Creates the credentials secret of the given account and unprotects it.
	 */
	public UserCredentialsSecret createSecret(Context context, Account account)
	{
		UserCredentialsSecret cred = new UserCredentialsSecret(getStoredSecret(context, account));
		// The stored secret must be unprotected before createAuthToken reads the username and
		// password from it.
		cred.unprotect(context);
		return cred;
	}
}
