package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.galsatix.mahjongvillage.utils.Security;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** In-app purchases against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String GAME = "cocos2dcpp";
    private static final String STARS_1 = "com.lorbevio.mahjongarena.google.purchase.1";
    private static final String STARS_2 = "com.lorbevio.mahjongarena.google.purchase.2";
    private static final String SUB = "com.lorbevio.mahjongarena.google.subscription.1";
    private static final String NO_ADS = "com.lorbevio.mahjongarena.google.removeads";
    // A purchase the test makes: its signature cannot verify with the app's key.
    private static final String SIGNATURE = "c2lnbmF0dXJl";

    /**
     * The purchase JSON as the store returns it: state 0 (purchased) and not yet acknowledged.
     */
    private static String purchase(String productId, String token) {
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + productId
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0,\"acknowledged\":false}";
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Runs the main looper (the store answers there; the inventory waits on its own thread) until text is logged. */
    private static void idleUntil(String tag, String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s in all.
        for (int i = 0; i < 500 && !logged(tag, text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure, the awaited text is the assertion message.
        assertTrue(text, logged(tag, text));
    }

    /** The game calls doBuy from its own (GL) thread. */
    private static void buyFromGame(int index) throws InterruptedException {
        Thread gl = new Thread(() -> MyActivity.doBuy(index, 1));
        gl.start();
        // join ensures the GL-thread call has returned before the test polls for its answer.
        gl.join();
    }

    /** A store offering the first star pack; the activity started and billing initialised as the game does. */
    private static ActivityController<MyActivity> startWithStore() throws InterruptedException {
        BillingClient.clearStore();
        // Prices are in micros: 199_000_000 is 199.00 in the given currency.
        BillingClient.addProduct(STARS_1, BillingClient.ProductType.INAPP, "Stars", "199,00 \u20bd", 199_000_000L, "RUB");
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity.initBilling();
        // Billing counts as ready once prices reach the game. Clearing the log leaves later checks
        // only this test's lines.
        idleUntil(GAME, "cppPricesLoaded()");
        ShadowLog.clear();
        return controller;
    }

    /** A helper left behind would refresh prices when the next test's activity resumes. */
    @After
    public void disposeBilling() {
        BillingHelper.dispose();
    }

    @Test
    public void pricesLoadAndUnpaidPurchasesEndCanceled() throws InterruptedException {
        startWithStore();
        assertEquals(STARS_1, MyActivity.getSku(0));
        // The ruble sign in the store's price reaches the game as the Cyrillic letter U+0420.
        assertEquals("199,00 \u0420", MyActivity.getPrice(0));

        buyFromGame(0);
        // A flow with no purchase set ends as a user cancel, code 1, and is reported to analytics
        // as CancelBuy.
        idleUntil(GAME, "cppBuyCanceled(1, ");
        assertTrue(logged("GAv4", "&ec=CancelBuy"));

        BillingClient.setNextFlowPurchase(purchase(STARS_1, "t1"), SIGNATURE);
        buyFromGame(0);
        // A returned purchase whose signature fails is canceled with -1003 and is neither credited
        // nor consumed.
        idleUntil(GAME, "cppBuyCanceled(-1003, ");
        assertFalse(logged(GAME, "cppBuyResult"));
        assertFalse(logged("BillingClient", "consumed"));
        assertEquals(0, MyActivity.getNoAdsStatus());
        assertEquals(0, MyActivity.getSubscriptionStatus());
    }

    @Test
    public void pricesReachTheGameFormattedAndRefreshed() throws InterruptedException {
        ActivityController<MyActivity> controller = startWithStore();
        // getPriceMicros answers hundredths: 199_000_000 / 10_000 = 19900.
        assertEquals(19900, MyActivity.getPriceMicros(0));
        // Index 2 has no loaded product, so it answers -1 and "". Index 9 lies past the list.
        assertEquals(-1, MyActivity.getPriceMicros(2));
        assertEquals("", MyActivity.getPrice(2));
        assertEquals("", MyActivity.getPrice(9));

        // askPrices: a subscription's price comes from its base plan's first phase.
        BillingClient.addProduct(SUB, BillingClient.ProductType.SUBS, "Gold", "99,99 \u20bd", 99_990_000L, "RUB");
        MyActivity.askPrices();
        idleUntil(GAME, "cppPricesLoaded()");
        // The subscription sits at index 7: 99_990_000 micros gives 9999.
        assertEquals("99,99 \u0420", MyActivity.getPrice(7));
        assertEquals(9999, MyActivity.getPriceMicros(7));

        // Back from the background, prices are asked again.
        ShadowLog.clear();
        BillingClient.addProduct(STARS_2, BillingClient.ProductType.INAPP, "Stars", "$2.99", 2_990_000L, "USD");
        controller.pause().resume();
        idleUntil(GAME, "cppPricesLoaded()");
        // A dollar price passes unchanged, and 2_990_000 gives 299.
        assertEquals("$2.99", MyActivity.getPrice(1));
        assertEquals(299, MyActivity.getPriceMicros(1));
    }

    @Test
    public void buyRefusedOutsideTheListAndWhileAnotherRuns() throws InterruptedException {
        startWithStore();
        buyFromGame(9);
        // An index with no sku is refused with code 0, and the message names the index.
        idleUntil(GAME, "cppBuyCanceled(0, BillingHelper doBuyInternal() error : failed find sku for index: 9)");

        buyFromGame(0);
        // The second buy comes while the first flow runs and is refused with AsyncInProgress. The
        // first flow still ends with code 1.
        buyFromGame(0);
        idleUntil(GAME, "cppBuyCanceled(1, ");
        assertTrue(logged(GAME, "cppBuyCanceled(0, BillingHelper doBuyInternal() error : AsyncInProgress : launchPurchaseFlow()"));

        // The ended flow frees the flag for the next one.
        ShadowLog.clear();
        buyFromGame(0);
        idleUntil(GAME, "cppBuyCanceled(1, ");
        assertFalse(logged(GAME, "cppBuyCanceled(0, "));
    }

    @Test
    public void heldPurchasesThatDoNotVerifyAreNotCredited() throws InterruptedException {
        startWithStore();
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, purchase(NO_ADS, "t2"), SIGNATURE);
        BillingClient.addPurchase(BillingClient.ProductType.SUBS, purchase(SUB, "t3"), SIGNATURE);
        // Resetting queries the held purchases. Both fail verification, so the inventory comes
        // back null and nothing is credited or consumed.
        MyActivity.resetNoAdsPurchase();
        idleUntil("MV_Billing_2", "onQueryInventoryFinished2() [inv == null]");
        idleUntil("MV_Billing_2", "end operation: queryInventoryAsync()");
        assertFalse(logged(GAME, "cppBuyResult"));
        assertFalse(logged("BillingClient", "consumed"));
        assertEquals(0, MyActivity.getNoAdsStatus());
        assertEquals(0, MyActivity.getSubscriptionStatus());
    }

    @Test
    public void securityRefusesBadOrEmptyInput() throws Exception {
        // The app's key is private. Reading it by reflection lets each check below make only one
        // argument bad.
        Field field = BillingHelper.class.getDeclaredField("base64EncodedPublicKey");
        field.setAccessible(true);
        String key = (String) field.get(null);
        String data = purchase(STARS_1, "t4");

        // An empty key, empty data or empty signature is each refused.
        assertFalse(Security.verifyPurchase("", data, SIGNATURE));
        assertFalse(Security.verifyPurchase(key, "", SIGNATURE));
        assertFalse(Security.verifyPurchase(key, data, ""));
        // A signature that is not Base64 is refused with false rather than thrown.
        assertFalse(Security.verifyPurchase(key, data, "not base64!"));
        assertFalse(Security.verifyPurchase(key, data, SIGNATURE));
        // A key that does not parse makes verifyPurchase answer false, while generatePublicKey
        // throws IllegalArgumentException.
        assertFalse(Security.verifyPurchase("bm8ga2V5", data, SIGNATURE));
        assertThrows(IllegalArgumentException.class, () -> Security.generatePublicKey("bm8ga2V5"));
    }
}
