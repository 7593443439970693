/*
 * Stand-in for the BillingClient of Google's Play billing library (com.android.billingclient.api), which no registry
 * here serves, and for the Play store's billing service behind it. It connects at once and answers unpaid: no purchase
 * is known unless a test's own call to recordPurchase records one. Nothing in the app calls recordPurchase.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int OK = 0;
	}

	public interface SkuType
	{
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	/**
	 * The purchases by SKU type; empty unless a test records one.
	 */
	private final static Map<String, List<Purchase>> purchases = new HashMap<String, List<Purchase>>();

	private boolean ready;


	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}


	/**
	 * For tests only: records a purchase of the given SKUs of the given {@link SkuType}.
	 */
	public static void recordPurchase(String skuType, String... skus)
	{
		synchronized (purchases)
		{
			if (!purchases.containsKey(skuType))
			{
				purchases.put(skuType, new ArrayList<Purchase>());
			}
			purchases.get(skuType).add(new Purchase(skus));
		}
	}


	/**
	 * For tests only: forgets the recorded purchases.
	 */
	public static void clearPurchases()
	{
		synchronized (purchases)
		{
			purchases.clear();
		}
	}


	public void startConnection(BillingClientStateListener listener)
	{
		ready = true;
		listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
	}


	public boolean isReady()
	{
		return ready;
	}


	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		synchronized (purchases)
		{
			List<Purchase> result = purchases.get(skuType);
			return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
				result == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(result));
		}
	}

	public static class Builder
	{
		public Builder setListener(PurchasesUpdatedListener listener)
		{
			return this;
		}


		public Builder enablePendingPurchases()
		{
			return this;
		}


		public BillingClient build()
		{
			return new BillingClient();
		}
	}
}
