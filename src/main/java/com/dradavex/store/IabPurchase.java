package com.dradavex.store;

import com.dradavex.hydrastore.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: the purchase data JSON and its signature.
 */
public class IabPurchase extends Purchase
{
	String mDeveloperPayload;
	String mToken;

	public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}
}
