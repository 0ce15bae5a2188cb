package com.dradavex.hydrastore;

/**
 * A purchase as the store reported it: its SKU, the purchase data and the store's signature of it.
 */
public class Purchase
{
	protected String mSku;
	protected String mOriginalJson;
	protected String mSignature;

	public String getSku()
	{
		return mSku;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
