/*
 * Connects to Google Play Billing and runs a subscription purchase for one product id. The static
 * instance is created on the first start call, and its connected flag tracks the billing service.
 * checkSubscriptions stops and shows a switch-account prompt if the product is already owned.
 * Otherwise it queries the product details and launches the purchase flow. Results of that flow
 * come back through onPurchasesUpdated and go to whichever PurchaseListener was last stored.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;
import com.google.common.collect.ImmutableList;

import con.netspark.mobile.R;

import logging.AppLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Null until startSubscriptionOrCached first runs, and null again after destroy, so
     * getInstance can return null.
     */
    private static BillingManager instance;
    private BillingClient billingClient;
    private final Activity activity;
    /**
     * Set only by the billing client's setup and disconnect callbacks, and cleared by destroy.
     */
    private boolean connected = false;
    /**
     * Assigned just before a billing flow is launched, so purchase results from that flow go to
     * the caller of checkSubscriptions.
     */
    PurchaseListener purchaseListener;

    public interface ResultCallback {
        void onResult(BillingResult billingResult);
    }

    /**
     * Response code 0 is the billing library's OK code, and a null result counts as failed.
     */
    public static boolean isResultOk(BillingResult r) {
        return r != null && r.getResponseCode() == 0;
    }

    /**
     * Gives "{code:debugMessage}" for logs, for example "{0:}" for a success with no message, or
     * "tNull" for a null result.
     */
    public static String describeResult(BillingResult r) {
        return r == null ? "tNull" : "{" + r.getResponseCode() + ":" + r.getDebugMessage() + "}";
    }

    /**
     * Ends the client connection and drops the instance, so the next start call builds a new
     * manager for whatever activity it is given.
     */
    public static void destroy(){
        if(instance == null) {
            return;
        }
        instance.billingClient.endConnection();
        instance.connected = false;
        instance = null;
    }

    public static BillingManager getInstance() {
        return instance;
    }

    public static void startSubscription(Activity activity, ResultCallback callback) {
        startSubscriptionOrCached(activity, callback, false);
    }

    /**
     * The activity is used only when the instance is first created and is ignored while an
     * instance exists. When already connected, the callback runs only if callIfConnected is true,
     * and it gets a built OK result without contacting the service. Each call made while not
     * connected builds and connects a new client.
     */
    public static void startSubscriptionOrCached(Activity activity,
                                                   ResultCallback callback,
                                                   boolean callIfConnected) {
        if(instance == null) {
            instance = new BillingManager(activity);
        }
        if(instance.connected) {
            if(callIfConnected) {
                callback.onResult(BillingResult.newBuilder().setResponseCode(0).build());
            }
        } else {
            instance.startConnection(callback);
        }
    }

    /**
     * Registers this object as the purchase-update listener, so every purchase result of the new
     * client passes through onPurchasesUpdated.
     */
    private void startConnection(ResultCallback callback) {
        BillingClient.Builder builder = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases();
        this.billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                AppLogger.log("MyBillingImpl", "onBillingSetupFinished called - billingResult: " + describeResult(billingResult));
                if (isResultOk(billingResult)) {
                    connected = true;
                } else {
                    connected = false;
                    AppLogger.log("MyBillingImpl", "onBillingSetupFinished - fail");
                }
                // The callback runs on success and on failure alike, so callers must check the
                // result themselves. A later disconnect only clears the flag and does not call it.
                if (callback != null) {
                    callback.onResult(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppLogger.log("MyBillingImpl", "onBillingServiceDisconnected called");
                connected = false;
            }
        });
    }

    private BillingManager(Activity activity) {
        this.activity = activity;
    }

    public interface PurchaseListener {
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        AppLogger.log("MyBillingImpl", "onPurchasesUpdated called - billingResult: " + describeResult(billingResult) + ",list: " + list);
        // Reads the field once, so the null check and the call use the same listener even if the
        // field is reassigned in between.
        PurchaseListener listener = purchaseListener;
        if (listener != null) {
            listener.onPurchasesUpdated(billingResult, list);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Wraps one product id in a single-item list. The product type travels inside each product
     * entry.
     */
    public void queryProduct(String s, String productType, ProductDetailsResponseListener presetProductDetailListener) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(productType).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        queryProductDetails(productList, productType, presetProductDetailListener);
    }

    public void queryProductDetails(List productList, String productType, ProductDetailsResponseListener presetProductDetailListener) {
        AppLogger.log("MyBillingImpl", "getProductDetails called - productList: " + productList + ",productType: " + productType);
        QueryProductDetailsParams request = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        // Needs billingClient, which exists only after startConnection has run. The listener
        // receives the answer asynchronously.
        billingClient.queryProductDetailsAsync(request, presetProductDetailListener);
    }

    private void promptSwitchGoogleUser() {
        ((InstallationFlow)activity).showAlert(R.string.switch_google_user);
    }

    /**
     * The owned-purchase query and the details query are both asynchronous, so this method returns
     * before any purchase starts. powner becomes the account id attached to the purchase.
     */
    public void checkSubscriptions(String pSku, String powner, PurchaseListener purchaseListener) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            // A failed query is only logged. The loop below still runs over whatever list was
            // returned.
            if (!isResultOk(billingResult)) {
                AppLogger.log("MyBillingImpl", "popBuySubscription - cannot query google play for my owned products");
            }
            for (Purchase p : list) {
                // Owning pSku already means this account cannot buy it again. The user is asked to
                // switch Google account, and no purchase flow starts.
                if (p.getProducts().contains(pSku)) {
                    AppLogger.log("MyBillingImpl", "popBuySubscription - " + activity.getString(R.string.switch_google_user));
                    try {
                        if (activity instanceof InstallationFlow)
                            Utils.runOnUiThread(activity, this::promptSwitchGoogleUser);

                    } catch (Exception e) {
                        AppLogger.log("MyBillingImpl", "popBuySubscription got error (2131755589): " + e);
                    }
                    return;
                } else {
                    try {
                        JSONObject jo = new JSONObject(p.getOriginalJson());
                        if (jo.has("skuDetailsToken"))
                            jo.remove("skuDetailsToken");
                        // Purchases for other products seen before a match are still added,
                        // because the return comes only when the match is reached.
                        JsObject.purchaseList.put(jo);

                    } catch (JSONException ignored) {
                    }
                }
            }
            new ProductDetailsListener(this, powner);
            queryProduct(pSku, "subs", (result, productDetailsList) -> {
                try {
                    AppLogger.log("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - billingResult: " + describeResult(result) + ",productDetailsList: " + productDetailsList);
                    if (productDetailsList == null) {
                        AppLogger.log("MyBillingImpl", "popBuySubscription - productDetailsList is null");
                        return;
                    }
                    if (productDetailsList.isEmpty()) {
                        AppLogger.log("MyBillingImpl", "popBuySubscription - productDetailsList is empty");
                        return;
                    }
                    ProductDetails productDetails = productDetailsList.get(0);
                    // Stored only when a product was found, just before launching, so a null or
                    // empty answer leaves the earlier listener in place.
                    this.purchaseListener = purchaseListener;
                    launchBillingFlow(productDetails, powner);
                } catch (Exception e) {
                    AppLogger.log("MyBillingImpl", "popBuySubscription got error: " + e);
                }
            });
        });
    }

    final void launchBillingFlow(ProductDetails productDetails, String powner) {
        AppLogger.log("MyBillingImpl", "myLaunchBillingFlow called - productDetails: " + productDetails + ",purchaseId: " + powner);
        // Uses the first subscription offer's token. Any exception here is caught and logged by
        // the callers' try blocks.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productParams = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParams)
                .setObfuscatedAccountId(powner)
                .build();
        // The returned result only says whether the flow UI could start. The purchase outcome
        // arrives later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (!isResultOk(billingResult))
            AppLogger.logWarning("MyBillingImpl", "myLaunchBillingFlow - launchBillingFlow fail: " + describeResult(billingResult));
    }
}
