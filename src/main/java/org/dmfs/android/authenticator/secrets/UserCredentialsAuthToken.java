package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * The auth token of the "password" scheme: the user credentials in protected form.
 */
public class UserCredentialsAuthToken extends UserCredentialsSecret implements AuthToken
{
	public UserCredentialsAuthToken(String token)
	{
		super(token);
	}


	public UserCredentialsAuthToken(Context context, String username, String password, String extras)
	{
		super(context, username, password, extras);
	}
}
