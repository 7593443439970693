/*
 * Keeps a user name, password and extras as a "password" secret, protected with a null key; the
 * getters return null until unprotect fills the fields through loadData.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * The user name, password and extras of an account, protected without a key.
 */
public class UserCredentialsSecret extends ProtectedSecret
{
	private String username;
	private String password;
	private String extras;


	public UserCredentialsSecret(String secret)
	{
		super(secret);
	}


	public UserCredentialsSecret(Context context, String username, String password, String extras)
	{
		super(null, context, new Object[] { username, password, extras });
	}


	@Override
	protected void loadData(String resultData)
	{
		// Each value was Uri-encoded before joining, so an '&' inside a value cannot split it;
		// missing parts stay null.
		String[] values = splitData(resultData, 3);
		username = values[0];
		password = values[1];
		extras = values[2];
	}


	@Override
	public String getType()
	{
		return "password";
	}


	public String getUsername()
	{
		return username;
	}


	public String getPassword()
	{
		return password;
	}


	public String getExtras()
	{
		return extras;
	}
}
