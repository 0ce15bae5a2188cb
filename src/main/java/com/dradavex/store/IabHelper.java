/*
 * Keeps one billing-service connection and the state of one pending purchase in its fields.
 * startSetup binds the service, and the connection callback sets mSetupDone from the service's
 * support check; checkSetupDone then requires that flag for every later call. A purchase takes two
 * calls: launchPurchaseFlow records the request code, SKU and listener, and handleActivityResult
 * matches the returned request against them and clears the listener. The async calls copy
 * mService, do their work on a new thread and post the outcome through a main-looper Handler,
 * dropping it if dispose ran in between.
 */
package com.dradavex.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the in-app billing service (API 3): binds it, buys, lists owned purchases and item
 * details, consumes. An owned purchase counts only when its signature verifies against the app's
 * public key. Queries and consumes run on a worker thread and report on the UI thread. Every
 * operation but setup throws IllegalStateException until setup has succeeded.
 */
public class IabHelper
{
	/**
	 * Codes zero and up come from the billing service; the negative codes below are produced only
	 * by this class, to report local failures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final String TAG = "IabHelper";
	/**
	 * Item type sent with the support check, the buy request, the purchase listing and the details
	 * query.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, IabPurchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(IabPurchase purchase, IabResult result);
	}

	/**
	 * Application context, taken from the given one; binding and unbinding both go through it.
	 */
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set only by a successful support check and cleared by dispose; async callbacks read it on
	 * the main thread to decide whether to deliver.
	 */
	boolean mSetupDone = false;
	/**
	 * Moves the results of worker-thread operations back onto the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Pending purchase state, written by launchPurchaseFlow and read by handleActivityResult; a
	 * null mPurchaseListener means no purchase is pending.
	 */
	int mRequestCode;
	String mPurchasingSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the billing service and checks it supports API 3 in-app items. The listener hears the
	 * outcome, at once when the device has no billing service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// After a failed setup or a dispose the flag is false, so setup may be retried.
		if (mSetupDone)
		{
			throw new IllegalStateException("IAB helper is already set up.");
		}

		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays the answer if asInterface yields null, so the listener still hears a
				// failure.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
					{
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only an OK answer enables the other operations; any other code, the
				// remote-exception code included, leaves them throwing.
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				if (listener != null)
				{
					listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
				}
			}
		};

		// The explicit package makes the bind reach only the store app's billing service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// True means the connection callback reports later; false means nothing will connect, so
		// the connection is dropped and the failure is reported now, on the caller's thread.
		if (mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			return;
		}
		mServiceConn = null;
		if (listener != null)
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		// Clearing the flag first makes any already posted async callback skip its listener, and
		// makes new operations throw until setup runs again.
		mSetupDone = false;
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	void checkSetupDone(String operation)
	{
		if (!mSetupDone)
		{
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Asks the service for the buy screen and starts it; its answer comes back through
	 * handleActivityResult. If the service refuses at once, the listener hears why.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkSetupDone("launchPurchaseFlow");
		IabResult result;
		try
		{
			// Any refusal here reaches the listener before this method returns, with a null
			// purchase.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored only once the buy screen is about to start, so a refused request leaves
				// the earlier pending state as it was.
				mRequestCode = requestCode;
				mPurchasingSku = sku;
				mPurchaseListener = listener;
				// The answer arrives in the activity's onActivityResult, which has to pass it to
				// handleActivityResult for the listener to hear it.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		}
		catch (IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Failures carry the SKU too, so the listener can tell which item failed.
		result.mSku = sku;
		if (listener != null)
		{
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Takes the buy screen's answer. Returns false when it is not for the pending purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with another request code, or arriving when no purchase is pending, are left for
		// the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any branch runs, so a second delivery of the same result returns false
		// instead of notifying twice.
		mPurchaseListener = null;

		IabResult result;
		IabPurchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
		{
			// Checked first, so a cancellation is reported as such even when data is null.
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if (data == null)
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		}
		else
		{
			int response = getResponseCodeFromBundle(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode != Activity.RESULT_OK)
			{
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
			else if (response != BILLING_RESPONSE_RESULT_OK)
			{
				result = new IabResult(response, "Problem purchasing item.");
			}
			else if (purchaseData == null || !verifyPurchase(purchaseData, signature))
			{
				// Missing purchase data and a signature that does not verify both count as a
				// verification failure, and the listener gets no purchase.
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + mPurchasingSku);
			}
			else
			{
				try
				{
					purchase = new IabPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e)
				{
					// The signature checked out but the JSON did not parse, so the result is a bad
					// response with no purchase.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// Every outcome, success or not, is tagged with the SKU that launchPurchaseFlow stored.
		result.mSku = mPurchasingSku;
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Lists the owned purchases whose signature verifies and, when asked, the details of the given
	 * SKUs, on a worker thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		checkSetupDone("queryInventory");
		// Copied so the worker keeps the service bound at call time even if dispose nulls the
		// field meanwhile.
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				int response;
				try
				{
					response = queryPurchases(service, inv);
					// Details are fetched only when the owned purchases loaded, details were asked
					// for and a SKU list was given; the one-argument overload never fetches them.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null)
					{
						response = querySkuDetails(service, inv, moreSkus);
					}
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e)
				{
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				// On any failure the listener gets null, not a partly filled inventory.
				final Inventory fInv = (response == BILLING_RESPONSE_RESULT_OK) ? inv : null;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// Runs on the main thread; if dispose ran since the query began, the
						// result is dropped without a word.
						if (mSetupDone && listener != null)
						{
							listener.onQueryInventoryFinished(result, fInv);
						}
					}
				});
			}
		}, "IabHelper").start();
	}

	public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener)
	{
		checkSetupDone("consume");
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					// The purchase token read from the purchase JSON identifies what to consume; a
					// JSON with no token field leaves an empty string here.
					response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (mSetupDone && listener != null)
						{
							listener.onConsumeFinished(purchase, result);
						}
					}
				});
			}
		}, "IabHelper").start();
	}

	/**
	 * Pages through the owned purchases: the first request passes a null token, each later one
	 * passes the previous page's continuation token, until none or an empty one comes back. Only
	 * purchases whose signature verifies are added; the others are logged and skipped.
	 */
	int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException
	{
		String continueToken = null;
		do
		{
			Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				// A failure on any page returns at once and leaves the earlier pages' purchases in
				// inv; queryInventoryAsync then hands its listener no inventory.
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null)
			{
				return IABHELPER_BAD_RESPONSE;
			}
			// Pairs data and signature by index, stopping at the shorter list; with 3 data entries
			// and 2 signatures, at most 2 purchases are added.
			for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); i++)
			{
				String purchaseData = purchaseDataList.get(i);
				if (verifyPurchase(purchaseData, signatureList.get(i)))
				{
					inv.mPurchases.add(new IabPurchase(ITEM_TYPE_INAPP, purchaseData, signatureList.get(i)));
				}
				else
				{
					Log.w(TAG, "Purchase signature verification FAILED, not adding: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		// An empty list needs no service call and succeeds with no details added.
		if (skus.isEmpty())
		{
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList, the list type putStringArrayList takes.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCodeFromBundle(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			return response;
		}
		ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		if (detailsList == null)
		{
			return IABHELPER_BAD_RESPONSE;
		}
		// A malformed entry throws JSONException, which queryInventoryAsync turns into a
		// bad-response result.
		for (String json : detailsList)
		{
			inv.mDetails.add(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// A missing code means OK; the service may send it as an int or a long.
	int getResponseCodeFromBundle(Bundle b)
	{
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		if (o == null)
		{
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (o instanceof Number)
		{
			return ((Number)o).intValue();
		}
		// Any other type, such as a String, gives the bad-response code.
		return IABHELPER_BAD_RESPONSE;
	}

	// True only when signature is the store's SHA1withRSA signature of purchaseData under the app's key
	boolean verifyPurchase(String purchaseData, String signature)
	{
		// An empty signature or an unset key fails at once, without reaching the crypto APIs.
		if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
		{
			return false;
		}
		try
		{
			// The key string is the Base64 form of an X.509-encoded RSA public key, decoded and
			// parsed again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any decoding, key or signature error counts as not verified instead of propagating.
			Log.e(TAG, "Signature check failed", e);
			return false;
		}
	}
}
