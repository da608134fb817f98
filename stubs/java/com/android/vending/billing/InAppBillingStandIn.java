// Stand-in for Google Play's in-app billing service: it answers unpaid, so no purchase is owned and
// a purchase ends without payment. Only test code may make a paid store of it.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    protected final Context context;
    protected final Map<String, JSONObject> products = new LinkedHashMap<>();
    // purchase token -> { type, purchase JSON, signature }
    protected final Map<String, String[]> owned = new LinkedHashMap<>();

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** Puts a product on sale. */
    public void addProduct(String sku, String type, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) return response(5);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) details.add(product.toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        // Unlike Google Play, which answers a known sku with code 0 and a BUY_INTENT pending
        // intent, this never gives an intent.
        if (apiVersion < 6) return response(3);
        if (!products.containsKey(sku)) return response(4);
        // The purchase page ends without payment: the user cancelled.
        return response(1);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        // The INAPP_PURCHASE_ITEM_LIST of skus that Google Play also returns is not put in this
        // bundle, nor is a continuation token.
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    protected static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
