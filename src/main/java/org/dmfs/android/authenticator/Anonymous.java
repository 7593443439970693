/*
 * Serves auth token types with the "anonymous" scheme, as picked by forAuthTokenType; it supplies
 * no label and no auth token of its own.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import auth.TokenRequest;

import org.dmfs.android.authenticator.secrets.AuthToken;

/**
 * The scheme of accounts without credentials ("anonymous:"): the server is accessed without authentication.
 */
public class Anonymous extends AuthSchemeHandler
{
	public Anonymous(Context context, Uri uri)
	{
		super(context, uri);
	}


	@Override
	public String getLabel(Context context)
	{
		return null;
	}


	@Override
	protected AuthToken createAuthToken(Context context, Account account)
	{
		return null;
	}


	@Override
	public TokenRequest<? extends AuthToken> createTokenRequest(Context requestContext, Account account)
	{
		// The request yields null, so getAuthScheme builds each sync context with a null auth
		// token.
		return new TokenRequest<AuthToken>()
		{
			@Override
			public AuthToken getAuthToken()
			{
				return null;
			}
		};
	}
}
