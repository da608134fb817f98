/*
 * Test billing service that, once it has a private key, turns each accepted buy request into a
 * signed, already-paid purchase. getBuyIntentExtraParams asks the parent first and returns the
 * parent's bundle unchanged when no key is set or the response code is not 1. Otherwise it builds
 * the purchase JSON, signs it with SHA1withRSA and records it in owned under its token. It then
 * returns code 0 with a PendingIntent whose intent carries the JSON and the signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

/** Test code only: the billing stand-in set to paid, signing each purchase with the store's key. */
public class PaidStore extends InAppBillingStandIn {
    /**
     * Null until setPaid is called, and while it is null every purchase stays as the parent
     * returns it.
     */
    private PrivateKey paidWith;
    /**
     * The increment comes before use, so the first purchase is order 1. For package p, its token
     * is "p.token.1".
     */
    private int orders;

    public PaidStore(Context context) {
        super(context);
    }

    /** Purchases are paid from now on and signed with this key. */
    public void setPaid(PrivateKey storeKey) {
        paidWith = storeKey;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        Bundle unpaid = super.getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, extraParams);
        if (paidWith == null || unpaid.getInt("RESPONSE_CODE") != 1) return unpaid;
        try {
            String token = packageName + ".token." + ++orders;
            String json = new JSONObject().put("orderId", "GPA.stand-in." + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("obfuscatedAccountId", extraParams == null ? null : extraParams.getString("accountId"))
                    .put("purchaseToken", token).toString();
            // The signature covers the exact bytes of the JSON string that is stored and sent, so
            // both must come from the same string.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(paidWith);
            signer.update(json.getBytes());
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            // Each owned entry holds the type, the JSON and the signature, keyed by the purchase
            // token.
            owned.put(token, new String[] {type, json, signature});
            // The store's purchase page, already paid: it returns these extras as its result.
            Intent page = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            Bundle bundle = response(0);
            // Using the order number as the request code gives each purchase its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
            // one.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, page, PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        } catch (JSONException | GeneralSecurityException e) {
            // A JSON or signing error returns code 6 with no buy intent.
            return response(6);
        }
    }
}
