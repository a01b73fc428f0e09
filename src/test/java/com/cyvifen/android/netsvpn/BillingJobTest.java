package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {
    private Activity activity;
    private final List<BillingResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        BillingClient.reset();
        while (JsObject.purchaseList.length() > 0)
            JsObject.purchaseList.remove(0);
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        BillingManager.destroy();
    }

    private BillingManager connect() {
        BillingManager.startSubscription(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        return BillingManager.getInstance();
    }

    @Test
    public void unpaidAccountGetsThePurchaseFlowForTheProduct() {
        BillingClient.addProduct(new ProductDetails("premium", "subs", "offer-1"));
        BillingManager manager = connect();
        assertTrue(manager.isConnected());
        assertEquals(0, results.get(0).getResponseCode());

        List<BillingResult> updates = new ArrayList<>();
        manager.checkSubscriptions("premium", "owner-7", (r, list) -> updates.add(r));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, JsObject.purchaseList.length());
        assertEquals("owner-7", BillingClient.getLastFlow().getObfuscatedAccountId());
        assertEquals("offer-1", BillingClient.getLastFlow().getProductDetailsParamsList().get(0).getOfferToken());
        // The user leaves the stand-in's flow without paying.
        assertEquals(1, updates.get(0).getResponseCode());
    }

    @Test
    public void ownedPurchasesReachThePageAndAnOwnedProductStopsTheFlow() throws Exception {
        BillingClient.addProduct(new ProductDetails("premium", "subs", "offer-1"));
        BillingClient.addPurchase(new Purchase("{\"productIds\":[\"basic\"],\"skuDetailsToken\":\"t\"}", "subs"));
        BillingManager manager = connect();
        manager.checkSubscriptions("premium", "owner-7", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, JsObject.purchaseList.length());
        assertEquals("basic", JsObject.purchaseList.getJSONObject(0).getJSONArray("productIds").getString(0));
        assertFalse(JsObject.purchaseList.getJSONObject(0).has("skuDetailsToken"));
        assertEquals("owner-7", BillingClient.getLastFlow().getObfuscatedAccountId());

        BillingManager.destroy();
        BillingClient.reset();
        BillingClient.addProduct(new ProductDetails("premium", "subs", "offer-1"));
        BillingClient.addPurchase(new Purchase("{\"productIds\":[\"premium\"]}", "subs"));
        connect().checkSubscriptions("premium", "owner-7", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BillingClient.getLastFlow());
    }

    @Test
    public void failedConnectionIsReportedAndLeavesTheManagerDisconnected() {
        BillingClient.setSetupResponseCode(3);
        BillingManager manager = connect();
        assertEquals(3, results.get(0).getResponseCode());
        assertFalse(manager.isConnected());
        assertFalse(BillingManager.isResultOk(results.get(0)));
    }
}
