/*
 * Stand-in for GoogleApiAvailability of Google Play services (com.google.android.gms.common). The real library is a
 * client of the Play services app on a device, which this host lacks. The error notification is logged.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability
{
	private final static GoogleApiAvailability INSTANCE = new GoogleApiAvailability();


	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}


	public void showErrorNotification(Context context, int errorCode)
	{
		Log.w("GoogleApiAvailability", "Play services error " + errorCode);
	}
}
