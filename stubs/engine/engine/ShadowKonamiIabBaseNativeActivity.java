// Engine stand-in: the native side of KonamiIabBaseNativeActivity's in-app billing callbacks.
package engine;

import java.util.List;

import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KonamiIabBaseNativeActivity.class)
public class ShadowKonamiIabBaseNativeActivity extends ShadowNativeActivity {
    public static String lastCallback;
    public static IabResult lastResult;
    /** The purchase, or the list of purchases or product details, of the last callback. */
    public static Object lastValue;

    private static void received(String callback, IabResult result, Object value) {
        lastCallback = callback;
        lastResult = result;
        lastValue = value;
        System.out.println("engine: " + callback + " " + result + " " + value);
    }

    @Implementation
    protected void nativeOnGetInventoryFinished(IabResult result, List<Purchase> allPurchases) {
        received("nativeOnGetInventoryFinished", result, allPurchases);
    }

    @Implementation
    protected void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> skuDetails) {
        received("nativeOnGetItemDetailsFinished", result, skuDetails);
    }

    @Implementation
    protected void nativeOnBuyFinished(IabResult result, Purchase info) {
        received("nativeOnBuyFinished", result, info);
    }

    @Implementation
    protected void nativeOnConsumeFinished(IabResult result, Purchase purchase) {
        received("nativeOnConsumeFinished", result, purchase);
    }
}
