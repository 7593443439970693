/*
 * Stand-in for ProviderInstaller of Google Play services (com.google.android.gms.security). The real library is a
 * client of the Play services app on a device, which this host lacks. Here the platform's security provider is used as
 * it is, so the installation reports success at once.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

public class ProviderInstaller
{
	public interface ProviderInstallListener
	{
		void onProviderInstalled();


		void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
	}


	public static void installIfNeededAsync(Context context, ProviderInstallListener listener)
	{
		listener.onProviderInstalled();
	}
}
