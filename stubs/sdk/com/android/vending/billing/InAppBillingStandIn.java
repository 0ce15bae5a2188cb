/*
 * Stand-in for the Google Play billing service behind IInAppBillingService. It answers unpaid:
 * billing is supported, the items it sells (its own price list) have details, and its buy screen
 * (PurchaseScreenStandIn) answers every purchase "user cancelled". Nothing is owned unless a test
 * calls own(); such a purchase is signed with this stand-in's own key, never with the game's.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub
{
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>();     // sku -> purchase data
    private final Map<String, String> signatures = new LinkedHashMap<>();
    private KeyPair key;

    public InAppBillingStandIn(Context context)
    {
        this.context = context;
        prices.put("com.dradavex.singingmonsters.diamonds_10", "$0.99");
        prices.put("com.dradavex.singingmonsters.diamonds_60", "$4.99");
        prices.put("com.dradavex.singingmonsters.starter_pack", "$1.99");
    }

    /** A test's own call: marks an item owned, as if bought elsewhere. */
    public synchronized void own(String sku, String developerPayload) throws Exception
    {
        String data = new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", developerPayload).put("purchaseToken", "standin-token-" + sku).toString();
        if (key == null)
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes());
        owned.put(sku, data);
        signatures.put(sku, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        try
        {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                if (prices.containsKey(sku))
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (owned.containsKey(sku))
            return response(ITEM_ALREADY_OWNED);
        if (!prices.containsKey(sku))
            return response(ITEM_UNAVAILABLE);
        Intent screen = new Intent(context, PurchaseScreenStandIn.class).putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle answer = response(OK);
        // No INAPP_PURCHASE_ITEM_LIST of skus is returned, unlike Play, and type and
        // continuationToken are ignored, so every owned item comes back in one page with no
        // continuation token.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures.values()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, String> item : owned.entrySet())
            if (item.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\""))
            {
                signatures.remove(item.getKey());
                owned.remove(item.getKey());
                return OK;
            }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
