/*
 * Android service that builds one AccountAuthenticator in onCreate and returns that
 * authenticator's binder to every client that binds.
 */
package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that handles authentication.
 */
public class AuthenticationService extends Service
{

	private AccountAuthenticator authenticator;


	@Override
	public void onCreate()
	{

		super.onCreate();
		authenticator = new AccountAuthenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}

}
