/*
 * Tests HydraStore's in-app billing under Robolectric, against AppHost's billing service and the
 * StandInServer verify endpoint. It covers setup failure, prices, owned checks, failed and refused
 * purchases, purchases whose signature is not the game's, and validation that waits for a user.
 * Store work runs on worker threads that post results to the UI thread, so tests poll with await
 * while idling the main looper. Verify POSTs are counted before and after each action because the
 * server's request list keeps earlier requests. Ownership is read back from the billing service to
 * tell whether a purchase was consumed.
 */
package com.dradavex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dradavex.AppHost;
import com.dradavex.ads.BBBAds;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.HydraStore.ResponseCode;
import com.dradavex.hydrastore.IStoreVerifier;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    static final String SKU = "com.dradavex.singingmonsters.diamonds_10";
    /**
     * The engine message expected whenever a purchase of SKU fails, with response code 1.
     */
    static final String FAILED = "MyLib.purchaseResponse(result=false, requestId=" + SKU + ", responseCode=1)";

    private MyActivity start() throws Exception
    {
        MyActivity activity = AppHost.start().get();
        // Idling lets billing setup run on the main looper, and clearing the log afterwards keeps
        // setup lines out of the test's checks.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        return activity;
    }

    // Waits for the helper's and the store's worker threads, running what they post to the UI thread
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so that posted
        // work runs; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String message)
    {
        return ShadowLog.getLogsForTag("HydraStore").stream().anyMatch(item -> item.msg.equals(message));
    }

    private static List<String> verifyRequests() throws Exception
    {
        // Keeps only the verify POSTs, in the order the server received them.
        return StandInServer.start().requests.stream()
            .filter(r -> r.startsWith("POST /purchases/android/my_singing_monsters/verify.php")).collect(Collectors.toList());
    }

    private static boolean engineTold()
    {
        return AppHost.engineLog().stream().anyMatch(line -> line.startsWith("MyLib.purchaseResponse"));
    }

    private static boolean owned()
    {
        // Asks the billing service at API version 3 for owned "inapp" items; an empty purchase
        // data list means nothing is owned.
        return !AppHost.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    private static long dialogsTitled(String title)
    {
        return ShadowDialog.getShownDialogs().stream()
            .filter(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog)d).getTitle()))).count();
    }

    @Test
    public void billingSetupSupportedOtherwiseDialogShownOnce() throws Exception
    {
        start();
        assertEquals(0, dialogsTitled("Billing not supported"));

        // Making the billing service action unbindable makes the next start fail its billing
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        start();
        assertEquals(1, dialogsTitled("Billing not supported"));
        HydraStore.getInstance().requestPurchase(SKU);
        assertEquals(1, dialogsTitled("Purchase failed"));
        start();
        // A third start leaves the count at one, so the setup dialog is shown a single time and
        // not on every start.
        assertEquals(1, dialogsTitled("Billing not supported"));
    }

    @Test
    public void priceOfASkuFromTheInventory() throws Exception
    {
        start();
        HydraStore store = HydraStore.getInstance();
        // No price is known for a SKU before the inventory has been read.
        assertEquals("", store.requestPrice(SKU));
        store.checkInventory(new String[] { SKU, "com.dradavex.singingmonsters.unknown" });
        // The inventory is read asynchronously, so the test waits until a price appears.
        await(() -> !store.requestPrice(SKU).isEmpty());
        assertEquals("$0.99", store.requestPrice(SKU));
        assertEquals("$0.99", BBBAds.getLocalizedPrice(SKU));
        // A SKU the inventory does not know keeps an empty price.
        assertEquals("", store.requestPrice("com.dradavex.singingmonsters.unknown"));
    }

    @Test
    public void checkPurchasesAndInventoryFindNothingOwned() throws Exception
    {
        start();
        int verifies = verifyRequests().size();
        HydraStore.getInstance().checkPurchases();
        await(() -> logged("Check purchases: 0"));
        // Clearing the log makes the second wait match the line from the inventory check rather
        // than the earlier one.
        ShadowLog.clear();
        HydraStore.getInstance().checkInventory(new String[] { SKU });
        await(() -> logged("Check purchases: 0"));
        // With nothing owned there is no verify request and no message to the engine.
        assertEquals(verifies, verifyRequests().size());
        assertFalse(engineTold());
    }

    @Test
    public void purchaseAnsweredNotBoughtTellsTheEngineItFailed() throws Exception
    {
        MyActivity activity = start();
        HydraStore.getInstance().requestPurchase(SKU);
        // The purchase screen is answered without a purchase, which reaches the engine as FAILED.
        AppHost.answerIntentSender(activity);
        assertTrue(AppHost.engineLog().contains(FAILED));
    }

    @Test
    public void ownedItemIsRefusedByTheVerifyServerAndNotConsumed() throws Exception
    {
        start();
        // Owning SKU with the store's own payload makes the purchase request find it as an owned
        // item and send it for verification.
        AppHost.billing.own(SKU, HydraStore.getInstance().getPayload());
        int verifies = verifyRequests().size();
        HydraStore.getInstance().requestPurchase(SKU);
        await(() -> AppHost.engineLog().contains(FAILED));
        List<String> requests = verifyRequests();
        assertEquals(verifies + 1, requests.size());
        // The new request sits at index verifies, right after the ones counted before the
        // purchase.
        String body = requests.get(verifies);
        assertTrue(body, body.contains("sku=" + SKU) && body.contains("userid=1000001") && body.contains("signature="));
        // A refused item is not consumed, so the service still lists it as owned.
        assertTrue(owned());
    }

    @Test
    public void purchasesNotSignedWithTheGameKeyAreNeverCredited() throws Exception
    {
        MyActivity activity = start();
        String payload = HydraStore.getInstance().getPayload();
        AppHost.billing.own(SKU, payload);
        int verifies = verifyRequests().size();

        // Listed by the service as owned
        HydraStore.getInstance().checkPurchases();
        // The owned item is signed by the billing service here, not by the game's key, so the
        // check counts zero purchases.
        await(() -> logged("Check purchases: 0"));

        // Answered as bought by the purchase screen
        String other = "com.dradavex.singingmonsters.diamonds_60";
        HydraStore.getInstance().requestPurchase(other);
        String data = "{\"productId\":\"" + other + "\",\"developerPayload\":" + payload + ",\"purchaseToken\":\"t\"}";
        // Hands a bought result straight to the activity: response code 0, purchase data naming
        // the other SKU with the store's payload, and a signature not made with the game's key.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK,
            new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        shadowOf(Looper.getMainLooper()).idle();
        // No event marks the absence of verification, so a fixed wait gives the worker threads
        // time before the counts are compared.
        Thread.sleep(200);

        assertEquals(verifies, verifyRequests().size());
        assertFalse(engineTold());
    }

    @Test
    public void validationWaitsForAUserThenCreditsAndConsumes() throws Exception
    {
        MyActivity activity = start();
        // Each validate call removes and returns the next answer: first an invalid user, then
        // success.
        List<ResponseCode> answers = new ArrayList<>(Arrays.asList(ResponseCode.RESULT_INVALID_USER, ResponseCode.RESULT_SUCCESS));
        HydraStore store = new HydraStore(new IStoreVerifier()
        {
            public ResponseCode validate(HashMap<String, String> parameters)
            {
                return answers.remove(0);
            }

            public String getPayload()
            {
                return "{\"userid\":1000001}";
            }
        }, new StoreManager(activity, activity));
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.billing.own(SKU, store.getPayload());

        store.requestPurchase(SKU);
        // One answer left means the first validation has run and come back as an invalid user.
        await(() -> answers.size() == 1);
        // The short wait lets any wrongly early engine message arrive before the check that none
        // was sent.
        Thread.sleep(100);
        assertFalse(engineTold());

        // Supplying the user lets validation run again; it takes the success answer, credits the
        // engine with code 0, and consumes the item so it is no longer owned.
        store.getUser();
        await(() -> AppHost.engineLog().contains("MyLib.purchaseResponse(result=true, requestId=" + SKU + ", responseCode=0)"));
        await(() -> !owned());
    }
}
