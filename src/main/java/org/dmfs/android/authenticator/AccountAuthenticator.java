package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator of the accounts of this app. Auth tokens come from the {@link AuthSchemeHandler} of the auth token type. Accounts are added by the
 * providers, so adding, editing and confirming are not supported.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator
{
	private final Context context;


	public AccountAuthenticator(Context context)
	{
		super(context);
		this.context = context;
	}


	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		// an unknown auth token type throws IllegalArgumentException, which is reported as ERROR_CODE_BAD_ARGUMENTS
		AuthSchemeHandler handler = AuthSchemeHandler.forAuthTokenType(context, authTokenType);
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, handler.createAuthToken(context, account).toString());
		return result;
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return AuthSchemeHandler.forAuthTokenType(context, authTokenType).getLabel(context);
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		throw new UnsupportedOperationException();
	}
}
