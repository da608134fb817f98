/*
 * Wraps an in-app billing helper in a native activity so that native code can buy, query and
 * consume items through JNI. initializeIAB must run first: it creates the helper and starts its
 * asynchronous setup, whose outcome is kept in mIsIabAvailable and can also be reported to a
 * listener. Each request method posts its work to the UI thread, starts an asynchronous helper
 * call and hands the result back through one of the native callbacks. If the helper throws
 * IabAsyncInProgressException, the callback instead gets an IabResult built from code -1099 and
 * the exception message, with a null payload. Activity results are offered to the helper in
 * onActivityResult, and onDestroy disposes of it.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.Logger;
import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabBaseNativeActivity extends NativeActivity {
    public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

    // The helper object
    protected IabHelper mHelper;

    // (arbitrary) request code for the purchase flow
    static final int RC_IAB_REQUEST = 30573;

    /**
     * Written only by the setup listeners of initializeIAB and reset in onCreate; it stays false
     * until a setup succeeds, and canMakePayment reports it.
     */
    protected boolean mIsIabAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes canMakePayment return false until a new setup finishes successfully.
        mIsIabAvailable = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from dispose is swallowed, so teardown always goes on to clear the field.
        try {
            // very important:
            if ( mHelper != null ) mHelper.dispose();
        } catch (Exception e) {
        }
        // Once this is null, a setup callback that arrives after destruction reports billing as
        // unavailable, and isSubscriptionsSupported returns false.
        mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if ( mHelper != null ) {
            // Every result is first offered to handleActivityResult so the helper can finish a
            // pending purchase flow; the superclass is called whether or not the helper handled
            // it.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns at once; listener is called once from the setup callback with the final
     * availability, which is false on a failed setup or if the activity was destroyed meanwhile.
     * listener is called without a null check, so it must not be null.
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable, final KonamiIabInitializationFinishedListener listener) {

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(debuggable);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logger.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Logger.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }
                mIsIabAvailable = true;
                listener.onInitializationFinished(mIsIabAvailable);
            }
        });
    }

    /**
     * Same setup as the listener version, but the outcome is only recorded in mIsIabAvailable, so
     * callers must poll canMakePayment to learn when billing is ready.
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable) {

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(debuggable);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logger.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Logger.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    mIsIabAvailable = false;
                    return;
                }
                mIsIabAvailable = true;
            }
        });
    }

    /**
     * False both while setup is still pending and after it failed, so a caller cannot tell the two
     * apart.
     */
    public boolean canMakePayment() {
        return mIsIabAvailable;
    }

    /**
     * Returns whether subscriptions are supported.
     */
    public boolean isSubscriptionsSupported() {
        // Covers calls made before initializeIAB or after onDestroy.
        if (mHelper == null) return false;
        return mHelper.subscriptionsSupported();
    }

    /**
     * Starts the in-app purchase flow on the UI thread. The result is passed to
     * {@link #nativeOnBuyFinished}.
     *
     * @param sku The SKU (product ID) to purchase.
     */

    public void buyItem(final String sku, final String developerPayload, final String accountId) {

        // buyItem returns before the purchase starts; launchPurchaseFlow runs later on the UI
        // thread, and its outcome arrives in nativeOnBuyFinished.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Bundle extraParam = new Bundle();
                    // accountId is passed to the helper in an extra-parameters Bundle under the
                    // key "accountId", alongside developerPayload.
                    extraParam.putString("accountId", accountId);
                    // RC_IAB_REQUEST is the request code given to the purchase flow;
                    // handleActivityResult later receives the matching result through
                    // onActivityResult.
                    mHelper.launchPurchaseFlow(
                            KonamiIabBaseNativeActivity.this,
                            sku,
                            RC_IAB_REQUEST,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    nativeOnBuyFinished(result, info);
                                }
                            }, developerPayload, extraParam
                    );
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    // A busy helper still produces a callback, so the native side is not left
                    // waiting; its purchase argument is null.
                    nativeOnBuyFinished(new IabResult(-1099, e.getMessage()), null);
                }
            }
        });
        return;
    }


    public void getInventory() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mHelper.queryInventoryAsync (
                        new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                // Starts empty, so a failed query gives native code an empty list;
                                // only the in-progress path below passes null.
                                List<Purchase> allPurchases = new ArrayList<Purchase>();
                                if (result.isSuccess()) {
                                    allPurchases = inv.getAllPurchases();
                                }
                                nativeOnGetInventoryFinished(result, allPurchases);
                            }
                        }
                    );
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    nativeOnGetInventoryFinished(new IabResult(-1099, e.getMessage()), null);
                }
            }
        });
    }

    /**
     * JNI native method
     */
    public native void nativeOnGetInventoryFinished (IabResult result, List<Purchase> allPurchases);


    public void getItemDetails(final String[] skus) {
        runOnUiThread(new Runnable() {
            public void run() {
                Logger.d(TAG, "getItemDetails[Array]");
                // Arrays.asList wraps the caller's array instead of copying it, so the SKU list
                // given to the query is backed by skus.
                List<String> skulist = Arrays.asList(skus);
                try {

                    // true asks for item details for skulist as well as the inventory; the null
                    // argument supplies no subscription SKUs.
                    mHelper.queryInventoryAsync(true, skulist, null,
                            new IabHelper.QueryInventoryFinishedListener() {
                                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                    List<SkuDetails> skudetails = new ArrayList<SkuDetails>();
                                    if (result.isSuccess()) {
                                        // Details are gathered in the order of skus, and any SKU
                                        // without details is skipped; e.g. skus {a, b} where only
                                        // b is known yields a one-element list holding b's
                                        // details.
                                        for (String sku:skus) {
                                            SkuDetails d = inv.getSkuDetails(sku);
                                            if ( d != null ) {
                                                skudetails.add(d);
                                            }
                                        }
                                    }
                                    nativeOnGetItemDetailsFinished(result, skudetails);
                                }
                            }
                    );
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    nativeOnGetItemDetailsFinished(new IabResult(-1099, e.getMessage()), null);
                }
            }
        });
    }


    public void getItemDetail (final String sku) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A one-element list lets this reuse the details query of getItemDetails; both
                // report through nativeOnGetItemDetailsFinished, so native code cannot tell which
                // method produced a result.
                List<String> skus = new ArrayList<String>();
                skus.add(sku);
                try {

                    mHelper.queryInventoryAsync(true, skus, null,
                        new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                List<SkuDetails> details = new ArrayList<SkuDetails>();
                                if (result.isSuccess()) {
                                    SkuDetails d = inv.getSkuDetails(sku);
                                    if ( d != null ) {
                                        details.add(d);
                                    }
                                }
                                nativeOnGetItemDetailsFinished(result, details);
                            }
                        }
                    );
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    nativeOnGetItemDetailsFinished(new IabResult(-1099, e.getMessage()), null);
                }
            }
        });
    }

    /**
     * JNI native method
     */
    public native void nativeOnGetItemDetailsFinished (IabResult result, List<SkuDetails> skuDetails);


    public void consumeItem(final Purchase purchase) {

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The inner parameter shadows the argument, so native code receives the
                    // Purchase that the consume callback supplies.
                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            nativeOnConsumeFinished(result, purchase);
                        }
                    });
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    // As with the other requests, a busy helper is reported with code -1099 and a
                    // null purchase.
                    nativeOnConsumeFinished(new IabResult(-1099, e.getMessage()), null);
                }
            }
        });
    }


    /**
     * JNI native method
     */
    public native void nativeOnBuyFinished(IabResult result, Purchase info);


    /**
     * JNI native method
     */
    public native void nativeOnConsumeFinished(IabResult result, Purchase purchase);
}
