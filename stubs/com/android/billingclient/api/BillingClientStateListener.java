/*
 * Stand-in for BillingClientStateListener of Google's Play billing library (com.android.billingclient.api), which no
 * registry here serves.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult billingResult);


	void onBillingServiceDisconnected();
}
