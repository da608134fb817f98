// Stand-in for Google Play's in-app billing service: it answers unpaid, so no purchase is owned and
// a purchase ends without payment. Only a test may set it to paid, with a key to sign purchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    // purchase token -> { type, purchase JSON, signature }
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey paidWith;
    private int orders;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** Puts a product on sale. */
    public void addProduct(String sku, String type, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price));
    }

    /** For tests only: purchases are paid from now on and signed with this key. */
    public void setPaid(PrivateKey storeKey) {
        paidWith = storeKey;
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
        if (apiVersion < 6) return response(3);
        if (!products.containsKey(sku)) return response(4);
        if (paidWith == null) return response(1);
        try {
            String token = packageName + ".token." + ++orders;
            String json = new JSONObject().put("orderId", "GPA.stand-in." + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("obfuscatedAccountId", extraParams == null ? null : extraParams.getString("accountId"))
                    .put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(paidWith);
            signer.update(json.getBytes());
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {type, json, signature});
            // The store's purchase page, already paid: it returns these extras as its result.
            Intent page = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            Bundle bundle = response(0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, page, PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        } catch (JSONException | GeneralSecurityException e) {
            return response(6);
        }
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
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
