/*
 * Connects the shared store layer in BaseManager to Google Play in-app billing through IabHelper,
 * and serves as the helper's listener for setup, inventory, purchase and consume results. The
 * constructor builds the public key from three stored preference parts and starts setup
 * asynchronously; a failed setup shows a one-time "billing unsupported" dialog. Purchase requests
 * launch the helper's flow with the shared payload. Inventory results cache SKU details for
 * requestPrice and pass owned purchases, optionally filtered by payload, to validatePurchase.
 * Query and consume calls run on the UI thread and recheck mHelper, since destroy may clear it
 * before the posted runnable runs.
 */
package com.dradavex.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.hydrastore.BaseManager;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StoreManager
	extends BaseManager
	implements	IabHelper.OnConsumeFinishedListener,
				IabHelper.OnIabPurchaseFinishedListener,
				IabHelper.OnIabSetupFinishedListener,
				IabHelper.QueryInventoryFinishedListener
{
	/**
	 * When true, owned purchases whose developer payload differs from the current payload are
	 * skipped instead of validated.
	 */
	boolean doUserCheck = true;
	/**
	 * Holds the last non-empty SKU detail list from an inventory query; it is replaced whole,
	 * never merged, and is empty before the first such query.
	 */
	private List<SkuDetails> details_ = new ArrayList<SkuDetails>();
	IabHelper mHelper;
	/**
	 * The last SKU passed to requestPurchase, used to report a cancelled purchase; it is static,
	 * so all instances share it and only the latest request is tracked.
	 */
	static String mPurchaseId;

    public StoreManager(Context context, Activity activity)
    {
    	super(context, activity);
    	
        // Setup the Google Play key.
        SharedPreferences settings = mContext.getSharedPreferences("store.google", 0);
        String v = settings.getString("v", "");
        String three = settings.getString("3", "");
        String b = settings.getString("b", "");        
        // The parts are joined in the order v, 3, b; any part missing from preferences contributes
        // nothing.
        String base64EncodedPublicKey = v + three + b;
        
        // Create the helper, passing it our context and the public key to verify signatures with
    	mHelper = new IabHelper(mContext, base64EncodedPublicKey);
    	
        try
        {
        	// Setup completes asynchronously in onIabSetupFinished; if it throws here, mHelper
        	// stays set, so later calls still go through it.
        	mHelper.startSetup(this);
        }
        catch (IllegalStateException e)
        {
        	Log.e("HydraStore", "Exception starting IabHelper: ", e);
        }
    }

    public void destroy()
    {
        if (mHelper != null)
        {
        	mHelper.dispose();
        	// Clearing the field makes later calls and already-posted runnables skip the helper.
        	mHelper = null;
        }
    }

    public void setDoUserCheck(boolean doCheck)
    {
    	doUserCheck = doCheck;
    }
    
    public void requestPurchase(String purchaseId)
    {
    	Log.d("HydraStore", "Request Purchase: " + purchaseId);
    	String payload = HydraStore.getInstance().getPayload();	// Use the receipt to verify user has not changed!!!
    	// Without a helper or a payload the request is dropped with no callback, and mPurchaseId
    	// keeps its previous value.
    	if (mHelper != null && payload != null)
    	{
    		mPurchaseId = purchaseId;
	        try
	        {
	        	// launch the purchase UI flow.
	        	// We will be notified of completion via onIabPurchaseFinished()
	        	mHelper.launchPurchaseFlow(mActivity, purchaseId, 10001, this, payload);
	        }
	        catch (IllegalStateException e)
	        {
	        	Log.e("HydraStore", "Exception while launching purchase flow");
	        	e.printStackTrace();   
	        	mActivity.runOnUiThread
	        	(
	       			new Runnable() 
	       			{
			            public void run()
			    		{
							AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
							alertDialog.setTitle(mContext.getString(R.string.purchase_failed_title));
							alertDialog.setMessage(mContext.getString(R.string.purchase_failed_message));
							alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.billing_button_ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Nothing to do right now...
									}
								});

							alertDialog.show();
			    		}
	        		}
	        	)
	        	;
	        }	    
    	}
    }

    public void checkPurchases()
    {
    	if (mHelper != null)
    	{
    		final StoreManager manager = this;
	    	mActivity.runOnUiThread
	    	(
	    		new Runnable()
	    		{
                    public void run()
                    {
						// Rechecked because destroy may have cleared the helper between posting
						// and running.
						if (mHelper != null)
						{
                            try
                            {
                                mHelper.queryInventoryAsync(manager);
                            }
                            catch (IllegalStateException e)
                            {
                                Log.e("HydraStore", "Exception while querying inventory");
                                e.printStackTrace();
                            }
						}
	    		    }
			    }
			)
	    	;
    	}
    }

	public void checkInventory(final String[] skus)
	{
		if (mHelper != null)
    	{
    		final StoreManager manager = this;
	    	mActivity.runOnUiThread
	    	(
	    		new Runnable()
	    		{
                    public void run()
                    {
						if (mHelper != null)
						{
                            try
                            {
								// The true flag asks for details of the listed SKUs;
								// onQueryInventoryFinished stores them for requestPrice.
								mHelper.queryInventoryAsync(true, Arrays.asList(skus), manager);
                            }
                            catch (IllegalStateException e)
                            {
                                Log.e("HydraStore", "Exception while querying inventory");
                                e.printStackTrace();
                            }
						}
	    		    }
			    }
			)
	    	;
    	}
	}

    public void consumePurchase(Purchase purchase)
    {
    	if (mHelper != null && purchase != null)
    	{
    		// The purchase must be an IabPurchase; the cast sits outside any try, so another
    		// subtype throws here.
    		final IabPurchase fPurchase = (IabPurchase)purchase;
    		final StoreManager manager = this;
	    	mActivity.runOnUiThread
	    	(
	    		new Runnable()
	    		{
                    public void run()
                    {
						if (mHelper != null)
						{
                            try
                            {
                                mHelper.consumeAsync(fPurchase, manager);
                            }
                            catch (IllegalStateException e)
                            {
                                Log.e("HydraStore", "Exception while trying to consume purchase");
                                e.printStackTrace();
                            }
						}
					}
			    }
			)
	    	;
    	}
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (mHelper != null)
    	{
            try
            {
                // Pass on the activity result to the helper for handling
                mHelper.handleActivityResult(requestCode, resultCode, data);
            }
            catch (IllegalStateException e)
            {
                Log.e("HydraStore", "Exception while handling activity result");
                e.printStackTrace();
            }
    	}
    }
    
    private void displayBillingUnsupported()
    {
        SharedPreferences settings = mContext.getSharedPreferences("store.google", Context.MODE_PRIVATE);
        // Defaults to true, so the first setup failure shows the dialog and later failures do not.
        Boolean displayUnsupported = settings.getBoolean("displayUnsupported", true);
        
        // Only show the dialog once
        if (displayUnsupported)
        {
	        // Save this settings
	        settings.edit().putBoolean("displayUnsupported", false).commit();
			
			// Show the dialog
	        mActivity.runOnUiThread
	        (
       			new Runnable() 
       			{
		            public void run()
		    		{
						AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
						alertDialog.setTitle(mContext.getString(R.string.billing_not_supported_title));
						alertDialog.setMessage(mContext.getString(R.string.billing_not_supported_message));
						alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.billing_button_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Nothing to do right now...
								}
							});

						alertDialog.show();
		    		}
        		}
        	)
        	;
        }
    }
    
    @Override
    public void onIabSetupFinished(IabResult result)
    {
        // A null result is treated as success and shows nothing.
        if (result != null && result.isFailure())
        {
            // Oh noes, there was a problem.
            Log.e("HydraStore", "Problem setting up in-app billing: " + result);
            displayBillingUnsupported();
        }
    }

	@Override
	public String requestPrice(String purchaseId)
	{
		// Linear search of the cached details; an unknown SKU, or a call before any inventory
		// query, yields the empty string.
		Iterator<SkuDetails> it = details_.iterator();
		while (it.hasNext())
		{
			SkuDetails detail = it.next();
			if (detail.getSku().equals(purchaseId))
			{
				return detail.getPrice();
			}
		}
		return "";
	}

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        // On failure the cached details stay as they were and no purchase is validated.
        if (result != null && result.isFailure())
        {
            // Handle failure here.
            Log.e("HydraStore", "Failed to query inventory: " + result);
        }
        else
        {
	        List<IabPurchase> purchases = null;

	        if (inventory != null)
	        {
				purchases = inventory.getAllPurchases();
				List<SkuDetails> details = inventory.getAllDetails();
				// A query returning no details keeps the previously cached prices instead of
				// clearing them.
				if (details != null && details.size() > 0)
				{
					details_ = details;
				}
	        }
	        
	        if (purchases != null)
	        {
	    		Log.d("HydraStore", "Check purchases: " + purchases.size());
	    		for (IabPurchase purchase : purchases)
		        {	        	
		            if (purchase != null)
		            {
		            	if (doUserCheck)
		            	{
			            	// Compare Purchase Payload to SKU Receipt
			            	String payload = purchase.getDeveloperPayload();
			            	// A null or differing payload skips the purchase; with doUserCheck
			            	// false, every non-null purchase is validated.
			            	if (payload == null || !payload.equals(HydraStore.getInstance().getPayload()))
			            	{
			            		continue;
			            	}
		            	}

		            	validatePurchase(purchase);
		            }
		        }
	        }
        }
    }
    
    @Override
    public void onIabPurchaseFinished(IabResult result, IabPurchase purchase)
    {
        if (result.isFailure())
        {
            // Handle error
            Log.e("HydraStore", "Problem requesting purchase: " + result);
            // The user cancelled
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
            {
            	// Reports the SKU from the latest request rather than one taken from the result.
            	cancelledPurchase(mPurchaseId);
            }
            // 7: item already owned
            else if (result.getResponse() == 7)
            {
            	if (result.getSku() != null && mHelper != null && mHelper.mService != null)
            	{
					try
					{
					    // Queries owned in-app items with billing API version 3; the null
					    // continuation token fetches only the first page.
					    Bundle ownedItems = mHelper.mService.getPurchases(3, mContext.getApplicationContext().getPackageName(), "inapp", null);
					    if (ownedItems.getInt("RESPONSE_CODE") == 0)
					    {
					        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					        ArrayList<String> purchaseSignatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					        String purchaseData;
							String purchaseSignature;
							// Bounded by the shorter list so each data entry has a matching
							// signature.
							for (int i = 0; i < purchaseDataList.size() && i < purchaseSignatureList.size(); i++)
					        {
							    purchaseData = purchaseDataList.get(i);
								String sku = new JSONObject(purchaseData).optString("productId");
								// The first owned entry whose productId matches the requested SKU
								// is validated and ends the method; with no match or an exception,
								// nothing is reported to the store layer.
								if (sku.equals(result.getSku()))
							    {
									purchaseSignature = purchaseSignatureList.get(i);
								    IabPurchase ownedPurchase = new IabPurchase("inapp", purchaseData, purchaseSignature);
								    validatePurchase(ownedPurchase);
								    return;
								}
					        }
					    }
					}
					catch (Exception ex)
					{
					    // Ignored
					}
            	}
            }
        }
        else
        {
        	// Successful purchases go straight to validation without the payload check used for
        	// inventory.
        	validatePurchase(purchase);
        }
    }

	@Override
	public void onConsumeFinished(IabPurchase purchase, IabResult result)
	{
        if (result.isFailure())
        {
            // Handle error
            Log.e("HydraStore", "Problem comsuming purchase: " + result);
        }

        // Next!
        removeAndValidateNext(purchase);
	}
}
