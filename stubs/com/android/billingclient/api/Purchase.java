// Stand-in for the Play billing client's purchase: the store's JSON of one owned product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String productType;

    /** originalJson holds "productIds" (an array of product ids). */
    public Purchase(String originalJson, String productType) {
        this.originalJson = originalJson;
        this.productType = productType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    String getProductType() {
        return productType;
    }

    public List<String> getProducts() {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(originalJson).optJSONArray("productIds");
            for (int i = 0; array != null && i < array.length(); i++)
                ids.add(array.getString(i));
        } catch (JSONException ignored) {
        }
        return ids;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
