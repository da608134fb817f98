/*
 * Binds to the billing service, then runs purchases, inventory queries and consumption against it,
 * turning each outcome into an IabResult. startSetup must finish before the other calls, because
 * they use mService, which only onServiceConnected sets. launchPurchaseFlow, queryInventoryAsync
 * and consumeAsync share one busy flag, guarded by flagStartAsync and flagEndAsync. A purchase
 * keeps the flag set until handleActivityResult sees the matching request code, while the other
 * two clear it on their background thread. Owned purchases pass through verifyPurchase before they
 * reach an Inventory or a listener.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.Logger;

/**
 * Talks to Google Play's in-app billing service (API version 3, with extra parameters for the
 * purchase) on behalf of one activity. Only one asynchronous operation runs at a time, and every
 * listener is called on the UI thread. Purchases whose signature does not verify against the
 * app's public key are not accepted.
 */
public class IabHelper {
    /**
     * The service's own codes are zero or positive, while the helper's own failures use the
     * negative codes below, so both kinds fit in one IabResult response.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types passed to the service and kept on each Purchase and SkuDetails.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";

    /**
     * Keys of the bundles and intents that the service returns, and of the bundle that
     * querySkuDetails sends.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    Context mContext;
    String mSignatureBase64;
    /**
     * Posts listener calls to the main thread, so listeners run on the UI thread even when a
     * background thread produced the result.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog = false;
    /**
     * Set only by a successful setup; while it is false, queryInventoryAsync skips the
     * subscription queries.
     */
    boolean mSubscriptionsSupported = false;

    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    OnIabSetupFinishedListener mSetupListener;

    /**
     * The busy flag and the name of the running operation, read and written only inside the
     * synchronized flagStartAsync and flagEndAsync.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    /**
     * Request code and listener of the purchase flow that is waiting for its activity result; a
     * null listener means no flow is waiting.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's public key, base64 encoded, that purchase signatures are
     *                        verified with.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items, and whether it
     * supports subscriptions. The listener is told the outcome, also when the helper is disposed
     * before the service answers.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The listener is kept in a field so that dispose can fail a setup that is still waiting
        // for the service.
        mSetupListener = listener;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only mService is cleared; the connection stays bound until dispose unbinds it.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Once setup has reported, mSetupListener is null, so a later reconnection returns
                // here without setting mService again.
                if (mSetupListener == null) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                IabResult result;
                try {
                    // Subscriptions are checked only when in-app items pass, so an in-app response
                    // of 3, for example, leaves mSubscriptionsSupported false.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    }
                    // The result carries the in-app check's code; the subscription answer only
                    // sets the flag and never fails setup.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                finishSetup(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Making the intent explicit to the Play Store package means only that package's service
        // can be bound.
        serviceIntent.setPackage("com.android.vending");
        // A false return means no connection will arrive, so setup fails at once and the listener
        // still hears about it; clearing mServiceConn keeps dispose from unbinding.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(final IabResult result) {
        // Taking the listener and clearing the field before posting means a second finish finds it
        // null, which the checks in dispose and onServiceConnected skip, so each setup reports
        // once.
        final OnIabSetupFinishedListener listener = mSetupListener;
        mSetupListener = null;
        logDebug("Setup finished: " + result);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /** Unbinds from the billing service. A setup still waiting for the service fails. */
    public void dispose() {
        logDebug("Disposing.");
        // A setup that is still waiting is failed first, before the connection it waits on is
        // unbound.
        if (mSetupListener != null) {
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper disposed during setup."));
        }
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Dropping the purchase listener makes a later handleActivityResult return false.
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Asks the service for a buy intent for an in-app item, passing extraParams on to the store,
     * and starts it. The result arrives through handleActivityResult with the given request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData, Bundle extraParams) throws IabAsyncInProgressException {
        // Throws IabAsyncInProgressException, before the service is touched, when another
        // operation is running.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // This call asks for API version 6, while the helper's other service calls use version
            // 3.
            Bundle buyIntentBundle = mService.getBuyIntentExtraParams(6, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData, extraParams);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Saved only on success, so that handleActivityResult can match the returned
                // result against them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the busy flag still set; handleActivityResult clears it.
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path clears the flow and the flag, and the listener hears the failure at
        // once, on the calling thread, with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Finishes a purchase flow started by launchPurchaseFlow. Returns false when the result is
     * not the one that flow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no flow waits (after dispose,
        // or a second time), is left for other handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The flag is cleared before the result is examined, so the listener may start another
        // operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE counts as success: resultCode RESULT_OK with no code takes the
        // success branch and then depends on signature verification.
        int responseCode = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            try {
                // A null purchase data or signature makes verifyPurchase throw inside its own try
                // and return false, so it is reported as a failed verification.
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                } else {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The store's nonzero code is passed on unchanged as the result's response.
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Defaults: fetch product details, with no extra products.
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Lists the owned purchases and, if asked, the details of the owned products and of the
     * given extra ones, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // flagStartAsync runs on the calling thread, so a busy helper throws to the caller and no
        // thread is started.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    // Each step runs only while the earlier ones returned OK, so the first failing
                    // code is the one reported; subscription steps also need setup to have found
                    // subscriptions supported.
                    response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) response = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) response = queryPurchases(inv, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported && querySkuDetails) response = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // The listener receives the inventory even on failure, holding whatever the steps
                // before the failure added.
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                // Cleared on the worker thread before the post, so an operation started from the
                // listener finds the helper free.
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /** Consumes an owned in-app item on a background thread, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Subscriptions, and purchases without a token, fail here without a call to
                    // the service.
                    if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                        result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                    } else if (TextUtils.isEmpty(purchase.getToken())) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult consumeResult = result;
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned items: each call passes the last continuation token, and the loop ends
     * when the service returns none or an empty one.
     */
    int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            // A failing page ends the query, but purchases from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // The data and signature lists are read at the same index i; a purchase that fails
                // verification is left out, but the rest are still added.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // One unverified purchase makes the whole query report IABHELPER_VERIFICATION_FAILED, even
        // though the verified ones are in inv.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Asks for the owned products of this type plus the extra ones, each once; for example,
        // owned [a] with extras [a, b] asks for [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // Having nothing to ask for counts as success, and the service is not called.
        if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (detailsList == null) return IABHELPER_BAD_RESPONSE;
        for (String json : detailsList) {
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Checks that the signature over the purchase data was made with the app's key. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call; any failure in decoding, parsing or
            // verifying is logged and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes() uses the platform's default charset to turn the JSON into the bytes that
            // are checked.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    /**
     * synchronized so that the check and the set happen together across the caller's thread and
     * the worker threads that call flagEndAsync.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Logger.d(TAG, msg);
    }
}
