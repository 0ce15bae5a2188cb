package com.dradavex.store;

/**
 * The outcome of an in-app billing operation: the billing response code (0 is success, negative
 * codes are the helper's own) and, for a purchase, the SKU it was for.
 */
public class IabResult
{
	int mResponse;
	String mMessage;
	String mSku;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isFailure()
	{
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getSku()
	{
		return mSku;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
