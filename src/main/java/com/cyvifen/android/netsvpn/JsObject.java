package com.cyvifen.android.netsvpn;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

/**
 * The "javaObject" interface that WebSite adds to its pages.
 */
public class JsObject {
    /**
     * Owned purchases, as the billing client's JSON, that BillingManager collects for the page.
     */
    public static final JSONArray purchaseList = new JSONArray();

    public JsObject(WebSite webSite) {
    }

    @JavascriptInterface
    public String getPurchaseList() {
        return purchaseList.toString();
    }
}
