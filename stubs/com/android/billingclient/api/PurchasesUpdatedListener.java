/*
 * Stand-in for PurchasesUpdatedListener of Google's Play billing library (com.android.billingclient.api), which no
 * registry here serves. The stand-in BillingClient never calls it: no purchase flow runs here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
