package com.dradavex.hydrastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A store back end. It runs the store operations HydraStore forwards and hands each purchase it
 * gets back to HydraStore for validation.
 */
public abstract class BaseManager
{
	protected Context mContext;
	protected Activity mActivity;

	HydraStore mStore;	// set by the HydraStore this manager serves

	public BaseManager(Context context, Activity activity)
	{
		mContext = context;
		mActivity = activity;
	}

	public abstract void requestPurchase(String purchaseId);

	public abstract void checkPurchases();

	public abstract void checkInventory(String[] skus);

	public abstract void consumePurchase(Purchase purchase);

	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void destroy();

	public abstract String requestPrice(String purchaseId);

	protected void validatePurchase(Purchase purchase)
	{
		mStore.addPurchase(purchase);
	}

	protected void cancelledPurchase(String purchaseId)
	{
		mStore.cancelledPurchase(purchaseId);
	}

	protected void removeAndValidateNext(Purchase purchase)
	{
		mStore.removeAndValidateNext(purchase);
	}
}
