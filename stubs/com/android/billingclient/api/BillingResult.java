/*
 * Stand-in for BillingResult of Google's Play billing library (com.android.billingclient.api), which no registry here
 * serves: the response code and message of a billing call.
 */
package com.android.billingclient.api;

public class BillingResult
{
	private final int responseCode;
	private final String debugMessage;


	BillingResult(int responseCode, String debugMessage)
	{
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}


	public int getResponseCode()
	{
		return responseCode;
	}


	public String getDebugMessage()
	{
		return debugMessage;
	}
}
