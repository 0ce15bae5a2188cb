package com.dradavex.store;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned purchases and item details one inventory query returned.
 */
public class Inventory
{
	List<IabPurchase> mPurchases = new ArrayList<IabPurchase>();
	List<SkuDetails> mDetails = new ArrayList<SkuDetails>();

	public List<IabPurchase> getAllPurchases()
	{
		return new ArrayList<IabPurchase>(mPurchases);
	}

	public List<SkuDetails> getAllDetails()
	{
		return new ArrayList<SkuDetails>(mDetails);
	}
}
