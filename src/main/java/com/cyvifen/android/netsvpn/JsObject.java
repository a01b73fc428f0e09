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

    private final WebSite webSite;

    public JsObject(WebSite webSite) {
        this.webSite = webSite;
    }

    @JavascriptInterface
    public String getPurchaseList() {
        return purchaseList.toString();
    }

    /**
     * Called by the page once the temporary code given by use_temporarily_code was accepted.
     */
    @JavascriptInterface
    public void startRemoval() {
        if (webSite != null)
            webSite.runOnUiThread(() -> Remove.startRemoval(webSite));
    }
}
