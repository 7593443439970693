/*
 * Stand-in for Purchase of Google's Play billing library (com.android.billingclient.api), which no registry here
 * serves: the SKUs of one purchase, and the result of a purchase query.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Purchase
{
	private final ArrayList<String> skus;


	Purchase(String... skus)
	{
		this.skus = new ArrayList<String>(Arrays.asList(skus));
	}


	public ArrayList<String> getSkus()
	{
		return skus;
	}

	public static class PurchasesResult
	{
		private final BillingResult result;
		private final List<Purchase> purchases;


		PurchasesResult(BillingResult result, List<Purchase> purchases)
		{
			this.result = result;
			this.purchases = purchases;
		}


		public int getResponseCode()
		{
			return result.getResponseCode();
		}


		public List<Purchase> getPurchasesList()
		{
			return purchases;
		}
	}
}
