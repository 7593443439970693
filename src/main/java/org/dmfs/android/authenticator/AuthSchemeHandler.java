package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import android.accounts.OperationCanceledException;

import auth.AuthException;
import auth.AuthScheme;
import auth.TokenRequest;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;

import synccontext.SyncContext;

/**
 * Handles one auth scheme. The auth token type of an account is a URI; its scheme selects the handler, see {@link #forAuthTokenType(Context, String)}.
 */
public abstract class AuthSchemeHandler
{
	/**
	 * The auth token type this handler was created for.
	 */
	protected final Uri uri;


	public AuthSchemeHandler(Context context, Uri uri)
	{
		this.uri = uri;
	}


	/**
	 * Returns the handler for the given auth token type.
	 * 
	 * @throws IllegalArgumentException
	 *             if no handler serves the scheme of the auth token type.
	 */
	public static AuthSchemeHandler forAuthTokenType(Context context, String authTokenType)
	{
		Uri uri = Uri.parse(authTokenType);
		if ("password".equals(uri.getScheme()))
		{
			return new Password(context, uri);
		}
		if ("anonymous".equals(uri.getScheme()))
		{
			return new Anonymous(context, uri);
		}
		throw new IllegalArgumentException("unknown auth token type: " + authTokenType);
	}


	/**
	 * Returns the auth scheme of the given account, whose sync context holds the auth token that
	 * {@link #createTokenRequest(Context, Account)} gets.
	 */
	public AuthScheme getAuthScheme(Context context, final Account account)
	{
		return new AuthScheme()
		{
			@Override
			public SyncContext createSyncContext(Context syncContext) throws AuthenticatorException, OperationCanceledException, IOException, AuthException
			{
				return new SyncContext(syncContext, createTokenRequest(syncContext, account).getAuthToken());
			}
		};
	}


	/**
	 * Returns a label of the auth token type to show to the user.
	 */
	public abstract String getLabel(Context context);


	/**
	 * Creates the auth token of the given account; the authenticator hands it out.
	 */
	protected abstract AuthToken createAuthToken(Context context, Account account);


	/**
	 * Creates a request for the auth token of the given account.
	 */
	public abstract TokenRequest<? extends AuthToken> createTokenRequest(Context requestContext, Account account) throws AuthenticatorException, IOException,
		AuthException;


	/**
	 * Returns the secret stored with the given account, in protected form.
	 */
	protected String getStoredSecret(Context context, Account account)
	{
		return AccountManager.get(context).getPassword(account);
	}
}
