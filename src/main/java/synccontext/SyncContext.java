package synccontext;

import android.content.Context;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;

import dav.DavClient;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

import util.Callback;

/**
 * Gives a sync access to the server: it hands the account's credentials, if any, to the clients the sync uses.
 */
public class SyncContext
{
	private final UsernamePasswordCredentials credentials;


	/**
	 * @param token
	 *            The account's auth token, unprotected, or <code>null</code> for anonymous access.
	 */
	public SyncContext(Context context, AuthToken token)
	{
		if (token instanceof UserCredentialsSecret)
		{
			UserCredentialsSecret secret = (UserCredentialsSecret) token;
			credentials = new UsernamePasswordCredentials(secret.getUsername(), secret.getPassword());
		}
		else
		{
			credentials = null;
		}
	}


	/**
	 * Lets the given client answer the server's authentication challenges with the account's credentials.
	 */
	public void authenticate(DavClient client)
	{
		if (credentials != null)
		{
			client.withClient(new Callback<AbstractHttpClient>()
			{
				@Override
				public void call(AbstractHttpClient httpClient)
				{
					httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
				}
			});
		}
	}
}
