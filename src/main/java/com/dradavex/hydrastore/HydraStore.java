package com.dradavex.hydrastore;

import android.content.Intent;
import android.util.Log;

import com.dradavex.singingmonsters.full.MyLib;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The store front the engine calls. Purchases the manager hands over wait in a queue and are
 * validated one at a time through the verifier on a worker thread, since it calls the server.
 */
public class HydraStore
{
	public enum ResponseCode
	{
		RESULT_SUCCESS,
		RESULT_FAILED,
		RESULT_INVALID_USER,
		RESULT_NULL_CONTENT
	}

	private static HydraStore mInstance = null;

	private IStoreVerifier mVerifier;
	private BaseManager mManager;
	private final LinkedList<Purchase> mPurchases = new LinkedList<Purchase>();
	private boolean mValidating = false;		// the first queued purchase is being validated or consumed
	private boolean mWaitingForUser = false;	// validation waits for getUser()

	public HydraStore(IStoreVerifier verifier, BaseManager manager)
	{
		mVerifier = verifier;
		mManager = manager;
		mManager.mStore = this;
		mInstance = this;
	}

	public static HydraStore getInstance()
	{
		return mInstance;
	}

	public void requestPurchase(String sku)
	{
		mManager.requestPurchase(sku);
	}

	public void checkPurchases()
	{
		mManager.checkPurchases();
	}

	public void checkInventory(String[] skus)
	{
		mManager.checkInventory(skus);
	}

	public String requestPrice(String sku)
	{
		return mManager.requestPrice(sku);
	}

	public String getPayload()
	{
		return mVerifier.getPayload();
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		mManager.handleActivityResult(requestCode, resultCode, data);
	}

	// Retries a validation the verifier held back for want of a user
	public synchronized void getUser()
	{
		if (mWaitingForUser)
		{
			mWaitingForUser = false;
			validateNext();
		}
	}

	public void destroy()
	{
		mManager.destroy();
	}

	synchronized void addPurchase(Purchase purchase)
	{
		mPurchases.add(purchase);
		validateNext();
	}

	void cancelledPurchase(String sku)
	{
		MyLib.purchaseResponse(false, sku, ResponseCode.RESULT_FAILED.ordinal());
	}

	synchronized void removeAndValidateNext(Purchase purchase)
	{
		mPurchases.remove(purchase);
		mValidating = false;
		validateNext();
	}

	private void validateNext()
	{
		if (mValidating || mWaitingForUser || mPurchases.isEmpty())
		{
			return;
		}
		mValidating = true;
		final Purchase purchase = mPurchases.getFirst();
		new Thread(new Runnable()
		{
			public void run()
			{
				validate(purchase);
			}
		}, "HydraStore").start();
	}

	private void validate(Purchase purchase)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("sku", purchase.getSku());
		parameters.put("receipt", purchase.getOriginalJson());
		parameters.put("signature", purchase.getSignature());
		ResponseCode code = mVerifier.validate(parameters);
		Log.d("HydraStore", "Validated " + purchase.getSku() + ": " + code);

		synchronized (this)
		{
			if (code == ResponseCode.RESULT_SUCCESS)
			{
				// The consume callback removes it and moves on.
				MyLib.purchaseResponse(true, purchase.getSku(), code.ordinal());
				mManager.consumePurchase(purchase);
			}
			else if (code == ResponseCode.RESULT_INVALID_USER)
			{
				mValidating = false;
				mWaitingForUser = true;
			}
			else
			{
				MyLib.purchaseResponse(false, purchase.getSku(), code.ordinal());
				removeAndValidateNext(purchase);
			}
		}
	}
}
