// Stand-in for the Play billing client: the registry serves its library, but it needs the Play
// Store's billing service, which cannot run here. A store with no payment.
// It holds the products and purchases that a test's own call puts in it (none by default), so the
// app sees an unpaid account unless a test sets a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int setupResponseCode = 0;
    private static BillingFlowParams lastFlow;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: the store offers this product. */
    public static void addProduct(ProductDetails product) {
        products.add(product);
    }

    /** A test's own call: the account owns this purchase. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** A test's own call: the response code that the next connections get. */
    public static void setSetupResponseCode(int code) {
        setupResponseCode = code;
    }

    /** The flow that the last launchBillingFlow call started, or null. */
    public static BillingFlowParams getLastFlow() {
        return lastFlow;
    }

    /** Empties the store: no products, no purchases, connections succeed. */
    public static void reset() {
        products.clear();
        purchases.clear();
        setupResponseCode = 0;
        lastFlow = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        final int code = setupResponseCode;
        connected = code == 0;
        main.post(() -> stateListener.onBillingSetupFinished(result(code, code == 0 ? "" : "Billing service unavailable")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        if (connected) {
            for (QueryProductDetailsParams.Product wanted : params.getProductList())
                for (ProductDetails p : products)
                    if (p.getProductId().equals(wanted.getProductId()) && p.getProductType().equals(wanted.getProductType()))
                        found.add(p);
        }
        final BillingResult r = connected ? result(0, "") : result(-1, "Service disconnected");
        main.post(() -> responseListener.onProductDetailsResponse(r, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>();
        if (connected)
            for (Purchase p : purchases)
                if (params.getProductType().equals(p.getProductType()))
                    owned.add(p);
        final BillingResult r = connected ? result(0, "") : result(-1, "Service disconnected");
        main.post(() -> responseListener.onQueryPurchasesResponse(r, owned));
    }

    /** Opens no payment screen: records the flow, and the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return result(-1, "Service disconnected");
        lastFlow = params;
        main.post(() -> listener.onPurchasesUpdated(result(1, "User canceled"), null));
        return result(0, "");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
