/*
 * Calls the authenticator that AuthenticationService returns from onBind through the
 * IAccountAuthenticator interface, and collects its answers in a response stub that writes them
 * into fields. The tests then check the label of the password token type, a token built from
 * credentials stored with the account, and the refusal of an unknown token type. The assertions
 * read the fields right after each call, so they rely on the callback having run before the call
 * returned.
 */
package org.dmfs.android.authenticator;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


/**
 * Calls the authenticator through the binder of AuthenticationService, as the account manager does.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest
{
    /**
     * Account of the type that tokenFromStoredCredentials stores and the other tests ask tokens
     * for.
     */
    private final Account account = new Account("alice", "org.dmfs.android.calendarcontent.account");
    private Application context;
    private IAccountAuthenticator authenticator;
    /**
     * Set only by onResult and left null when the authenticator reports an error.
     */
    private Bundle result;
    /**
     * Set only by onError and 0 until then.
     */
    private int errorCode;


    @Before
    public void bind()
    {
        context = RuntimeEnvironment.getApplication();
        // the account manager holds this permission when it calls an authenticator
        shadowOf(context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Creates the service, binds it with the authenticator action and turns the returned
        // binder into the interface the account manager would call.
        authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticationService.class).onBind(
            new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }


    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub()
    {
        @Override
        public void onResult(Bundle value)
        {
            result = value;
        }


        @Override
        public void onRequestContinued()
        {
        }


        @Override
        public void onError(int code, String message)
        {
            errorCode = code;
        }
    };


    @Test
    public void labelOfPasswordTokenType() throws Exception
    {
        authenticator.getAuthTokenLabel(response, "password:");

        assertEquals("Password", result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
    }


    @Test
    public void tokenFromStoredCredentials() throws Exception
    {
        // The password is stored as the string form of a UserCredentialsSecret, which the
        // authenticator reads back when a token is asked for.
        AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "s3c&r:et", null).toString(), null);

        authenticator.getAuthToken(response, account, "password:", new Bundle());

        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        // The returned token must not contain the plain password.
        assertFalse(token.contains("s3c"));
        UserCredentialsAuthToken credentials = new UserCredentialsAuthToken(token);
        // The token must be unprotected with the context before the username and password can be
        // read from it.
        credentials.unprotect(context);
        assertEquals("alice", credentials.getUsername());
        assertEquals("s3c&r:et", credentials.getPassword());
        assertEquals(account.name, result.getString(AccountManager.KEY_ACCOUNT_NAME));
    }


    @Test
    public void unknownTokenTypeIsRefused() throws Exception
    {
        authenticator.getAuthToken(response, account, "oauth2:calendar", new Bundle());

        // An unknown token type gives no result and an error code of bad arguments.
        assertNull(result);
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, errorCode);
    }
}
