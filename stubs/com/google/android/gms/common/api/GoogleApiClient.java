/*
 * Stand-in for GoogleApiClient of Google Play services (com.google.android.gms.common.api): only its callback
 * interfaces, which PlayServicesLocator implements. This host has no Play services app to connect to.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle bundle);


		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
}
