/*
 * Handles a product-details answer by launching the purchase flow for the first returned product,
 * with the stored owner id. A null or empty list, or any exception, is only logged. Unlike the
 * inline handler in checkSubscriptions, it does not set the manager's purchase listener.
 */
package com.cyvifen.android.netsvpn;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import logging.AppLogger;

import java.util.List;

class ProductDetailsListener implements ProductDetailsResponseListener {
    final String powner;
    final BillingManager billingManager;

    ProductDetailsListener(BillingManager billingManager, String powner) {
        this.billingManager = billingManager;
        this.powner = powner;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult,
                                         List<ProductDetails> productDetailsList) {
        try {
            AppLogger.log("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - billingResult: " + BillingManager.describeResult(billingResult) + ",productDetailsList: " + productDetailsList);
            if (productDetailsList == null) {
                AppLogger.log("MyBillingImpl", "popBuySubscription - productDetailsList is null");
                return;
            }
            if (productDetailsList.isEmpty()) {
                AppLogger.log("MyBillingImpl", "popBuySubscription - productDetailsList is empty");
                return;
            }
            // Only the first product is used, since a query for one id is expected to return one
            // match.
            ProductDetails productDetails = productDetailsList.get(0);
            billingManager.launchBillingFlow(productDetails, powner);
        } catch (Exception e) {
            AppLogger.log("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }
}
