/*
 * Checks the in-app billing layer of GameActivity against the PaidStore registered as the billing
 * service, with the engine's native callbacks recorded by ShadowKonamiIabBaseNativeActivity. setUp
 * registers two products, makes an RSA key pair whose public half is the app key given to
 * initializeIAB, and starts the activity. Each billing call reports back by a callback name plus
 * lastResult and lastValue; engineCallback waits for that name and clears it so the next call
 * starts fresh. buyPaid runs a full purchase by letting the store sign with a chosen key and
 * feeding the purchase screen's result back.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PaidStore;
import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.Launch;

import engine.ShadowKonamiIabBaseNativeActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabBaseNativeActivityTest {
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private PaidStore store;
    private KeyPair appKey;
    /**
     * Collects each setup outcome reported to the listener passed to initializeIAB.
     */
    private final List<Boolean> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The callback holder is static, so it is cleared to keep an earlier test's value from
        // satisfying engineCallback.
        ShadowKonamiIabBaseNativeActivity.lastCallback = null;
        store = Launch.registerBillingService(new PaidStore(RuntimeEnvironment.getApplication()));
        store.addProduct("gem100", "inapp", "$0.99");
        store.addProduct("gem500", "inapp", "$3.99");
        appKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    private void initialize() {
        // The public key is Base64-encoded without line breaks, the form initializeIAB takes as
        // the app's key.
        game.initializeIAB(Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP), true, told::add);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the engine's billing callback, which may come from a background thread. */
    private static String engineCallback() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds in real time; each round also runs the
        // main looper so posted callbacks are delivered. If none arrives, null is returned and the
        // caller's assertEquals fails.
        for (int i = 0; i < 500 && ShadowKonamiIabBaseNativeActivity.lastCallback == null; i++) {
            Thread.sleep(10);
            idle();
        }
        String callback = ShadowKonamiIabBaseNativeActivity.lastCallback;
        // Cleared after reading so that a later call waits for the next callback rather than
        // returning this one.
        ShadowKonamiIabBaseNativeActivity.lastCallback = null;
        return callback;
    }

    /** Buys gem100 with the stand-in set paid by the test and its store key, and returns what the engine got. */
    private Purchase buyPaid(KeyPair storeKey) throws InterruptedException {
        initialize();
        idle();
        // Setting the store paid with this private key makes it sign the purchase; the app's own
        // key verifies, any other is refused.
        store.setPaid(storeKey.getPrivate());
        game.buyItem("gem100", "payload", "account-7");
        // The store's purchase screen is the next started activity; its intent comes back as
        // RESULT_OK under request code 30573, which completes the purchase flow.
        shadowOf(game).callOnActivityResult(30573, Activity.RESULT_OK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("nativeOnBuyFinished", engineCallback());
        return (Purchase) ShadowKonamiIabBaseNativeActivity.lastValue;
    }

    @Test
    public void initializeIabMakesPaymentPossibleOnlyAfterSuccessfulSetup() {
        // The two-argument form; payment becomes possible only once the main looper has run setup.
        game.initializeIAB("key", false);
        assertFalse(game.canMakePayment());
        idle();
        assertTrue(game.canMakePayment());

        // Making the billing bind action unbindable makes setup fail, so the listener gets false
        // and payments stay off.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        initialize();
        idle();
        assertEquals(List.of(false), told);
        assertFalse(game.canMakePayment());
    }

    @Test
    public void subscriptionsAreSupportedOnceSetUp() {
        // Before setup, subscriptions read as unsupported.
        assertFalse(game.isSubscriptionsSupported());
        initialize();
        idle();
        assertTrue(game.isSubscriptionsSupported());
    }

    @Test
    public void buyingUnpaidGivesTheEngineAFailureAndNoPurchase() throws Exception {
        initialize();
        idle();
        // With no setPaid and no activity result, the buy finishes with a failure and no purchase.
        game.buyItem("gem100", "payload", "account-7");
        assertEquals("nativeOnBuyFinished", engineCallback());
        assertFalse(ShadowKonamiIabBaseNativeActivity.lastResult.isSuccess());
        assertNull(ShadowKonamiIabBaseNativeActivity.lastValue);
    }

    @Test
    public void buyingPaidGivesTheEngineThePurchaseWithTheAccountId() throws Exception {
        Purchase purchase = buyPaid(appKey);
        assertTrue(ShadowKonamiIabBaseNativeActivity.lastResult.isSuccess());
        assertEquals("gem100", purchase.getSku());
        // The account id passed to buyItem ends up in the purchase's original JSON.
        assertTrue(purchase.getOriginalJson().contains("\"account-7\""));
    }

    @Test
    public void aPurchaseNotSignedWithTheAppsKeyIsRefused() throws Exception {
        // A store key unlike the app's gives a null purchase and response -1003, and the inventory
        // afterwards is empty, so the refused purchase is not listed either.
        assertNull(buyPaid(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        assertEquals(-1003, ShadowKonamiIabBaseNativeActivity.lastResult.getResponse());
        game.getInventory();
        assertEquals("nativeOnGetInventoryFinished", engineCallback());
        assertEquals(List.of(), ShadowKonamiIabBaseNativeActivity.lastValue);
    }

    @Test
    public void getInventoryListsTheOwnedPurchases() throws Exception {
        buyPaid(appKey);
        game.getInventory();
        assertEquals("nativeOnGetInventoryFinished", engineCallback());
        List<?> purchases = (List<?>) ShadowKonamiIabBaseNativeActivity.lastValue;
        assertEquals("gem100", ((Purchase) purchases.get(0)).getSku());
        assertEquals(1, purchases.size());
    }

    @Test
    public void getItemDetailsKeepsRequestOrderAndDropsUnknownSkus() throws Exception {
        initialize();
        idle();
        // The unknown middle SKU is dropped and the rest keep the requested order: gem500 then
        // gem100, two entries from three.
        game.getItemDetails(new String[] {"gem500", "nothing", "gem100"});
        assertEquals("nativeOnGetItemDetailsFinished", engineCallback());
        List<?> details = (List<?>) ShadowKonamiIabBaseNativeActivity.lastValue;
        assertEquals(2, details.size());
        assertEquals("gem500", ((SkuDetails) details.get(0)).getSku());
        assertEquals("gem100", ((SkuDetails) details.get(1)).getSku());
    }

    @Test
    public void getItemDetailGivesOneProductsDetails() throws Exception {
        initialize();
        idle();
        game.getItemDetail("gem500");
        assertEquals("nativeOnGetItemDetailsFinished", engineCallback());
        List<?> details = (List<?>) ShadowKonamiIabBaseNativeActivity.lastValue;
        // The single-SKU call reports through the same details callback, as a list of one carrying
        // the store's price.
        assertTrue(((SkuDetails) details.get(0)).getOriginalJson().contains("$3.99"));
        assertEquals(1, details.size());
    }

    @Test
    public void consumeItemUsesThePurchaseUp() throws Exception {
        Purchase purchase = buyPaid(appKey);
        game.consumeItem(purchase);
        assertEquals("nativeOnConsumeFinished", engineCallback());
        assertTrue(ShadowKonamiIabBaseNativeActivity.lastResult.isSuccess());
        assertEquals(purchase, ShadowKonamiIabBaseNativeActivity.lastValue);
        // A second consume of the same purchase is answered with response 8 instead of success.
        game.consumeItem(purchase);
        engineCallback();
        assertEquals(8, ShadowKonamiIabBaseNativeActivity.lastResult.getResponse());
    }

    @Test
    public void aSecondCallWhileOneRunsGetsMinus1099() throws Exception {
        initialize();
        idle();
        store.setPaid(appKey.getPrivate());
        // The buy waits for an activity result that never comes, so the inventory call overlaps it
        // and is answered at once with -1099 and no value.
        game.buyItem("gem100", "payload", "account-7");
        game.getInventory();
        assertEquals("nativeOnGetInventoryFinished", engineCallback());
        assertEquals(-1099, ShadowKonamiIabBaseNativeActivity.lastResult.getResponse());
        assertNull(ShadowKonamiIabBaseNativeActivity.lastValue);
    }

    @Test
    public void destroyDuringSetupReportsBillingUnavailable() {
        initialize();
        // Destroying before the main looper runs setup still reports false to the listener and
        // leaves payments off.
        controller.pause().stop().destroy();
        idle();
        assertEquals(List.of(false), told);
        assertFalse(game.canMakePayment());
    }
}
