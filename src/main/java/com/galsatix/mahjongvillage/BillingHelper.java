/*
 * Connects the game's native code to Google Play Billing through IabHelper2. It loads product
 * prices, launches purchase flows, and verifies, consumes or acknowledges purchases, reporting
 * every outcome through MyActivity callbacks. init registers a fixed SKU list and starts setup.
 * When setup succeeds, getInfo queries the inventory; that result settles any owned purchases
 * through processAllPurchases and fills the details and price caches behind the index-based
 * getters. doBuy creates the singleton if needed, waits on myMonitorObject for setup, then
 * launches a flow on the UI thread. Its result also goes through processAllPurchases, and
 * consumption results end in onConsumeMultiFinished2. Static state is shared by all of these
 * paths, and each callback moves to the UI thread before it touches mHelper.
 */
package com.galsatix.mahjongvillage;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galsatix.mahjongvillage.utils.Base64;
import com.galsatix.mahjongvillage.utils.IabHelper2;
import com.galsatix.mahjongvillage.utils.IabResult;
import com.galsatix.mahjongvillage.utils.Inventory;
import com.galsatix.mahjongvillage.utils.Security;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
    /**
     * Order id and first product of the most recently processed or consumed purchase. logEvent
     * reads these two fields for every event, so they always describe whichever purchase was
     * handled last.
     */
    public static String LastOrderId;
    public static String LastSku;

    /**
     * Created in init and set to null by dispose. Each UI-thread callback checks it for null
     * before use, because a disposal can happen between posting a callback and running it.
     */
    private IabHelper2 mHelper;
    /**
     * Passed unchanged to both purchase-flow launch calls in doBuyInternal.
     */
    private String developerPayload = "kdlf'sfswgdsdg12`eadawd"; // for Purchase
    private Activity activity;
    /**
     * Becomes true only when helper initialization reports success. While it is false,
     * doBuyInternal cancels every purchase and restore does nothing.
     */
    private boolean billingSetuped;
    /**
     * Stored by doBuyInternal and passed back to cppBuyResult. It is shared instance state, so
     * purchases settled later by an inventory query also carry the value from the most recent
     * doBuy.
     */
    private int number;

    private static final boolean TEST = false;
    private static final String TAG = "MV_Billing";
    /**
     * Singleton set by init and cleared by dispose. Every static entry point reaches the helper
     * through it.
     */
    private static BillingHelper Instance;

    private static final String SKU_1 = "com.galsatix.mahjongvillage.google.purchase0";
    private static final String SKU_2 = "com.galsatix.mahjongvillage.google.purchase1";
    private static final String SKU_3 = "com.galsatix.mahjongvillage.google.purchase2";
    private static final String SKU_4 = "com.galsatix.mahjongvillage.google.purchase3";
    private static final String SKU_5 = "com.galsatix.mahjongvillage.google.purchase4";
    private static final String SKU_6 = "com.galsatix.mahjongvillage.google.purchase5";
    private static final String SKU_7 = "com.galsatix.mahjongvillage.google.purchase6";
    private static final String SKU_SO = "com.galsatix.mahjongvillage.google.purchasespecial";
    private static final String SKU_SP = "com.galsatix.mahjongvillage.google.purchasestarter";
    private static final String SKU_SO_BONUSES = "com.galsatix.mahjongvillage.google.purchasespecialbonuses1";
    private static final String SKU_SO_BONUSES2 = "com.galsatix.mahjongvillage.google.purchasespecialbonuses2";
    private static final String SKU_SO_TICKETS1 = "com.galsatix.mahjongvillage.google.purchasespecialtickets1";
    private static final String SKU_SO_TICKETS2 = "com.galsatix.mahjongvillage.google.purchasespecialtickets2";

    private static final String SKU_BUILDER1_PACK = "com.galsatix.mahjongvillage.google.purchasebuilder1";
    private static final String SKU_BUILDER2_PACK = "com.galsatix.mahjongvillage.google.purchasebuilder2";

    private static final String SKU_PACK_SMALL = "com.galsatix.mahjongvillage.google.purchasesmallpack";
    private static final String SKU_PACK_MEDIUM = "com.galsatix.mahjongvillage.google.purchasemediumpack";
    private static final String SKU_PACK_LARGE = "com.galsatix.mahjongvillage.google.purchaselargepack";

    /**
     * Used twice: to construct IabHelper2, and to build the PublicKey that verify1 and verify2
     * check each purchase signature against.
     */
    private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAz6dH6KYYVbaX1szJ6s2dNcbwRcsRDckx+wTZ66cA9iKHVPHxwW1bSp+R9jZAzd4Xq8/3gijjtzLTvxKcuibghpbVsEOpjAuMpnOKAxMY9WNWEbONlRI3u8rTzBHi0xmpHzX0zk+WzAaoRfVq0bJTam7tXWhJrRKqltCGXoyLCqROGOi86iipQe4I1dQvIpwGffDa3xinzeiZRWWy46+18YPYfkP6nJoHPpxmQ7lJRr8qgxAWp26t1NA8I8Ma8Fgd+T6gp/a27HxPN2wAX2k2o+33AHxMwccYd7opHc0DWG8MAqaKHIlnv27BiwU3oM6lxhOz7LAyQ9mC1bmt8N4AuwIDAQAB";

    /**
     * The position of each entry is the product index that native code passes to doBuy, getPrices,
     * getCurrency and getPriceMicros, and that cppBuyResult receives. Changing the order changes
     * what every index means.
     */
    private static List<BuyInfo> skuList = new ArrayList<>();
    /**
     * Maps a SKU to its store-formatted price. Only non-empty prices are stored. Reads and writes
     * happen under lockObject.
     */
    private static Map<String, String> skuPrices = new HashMap<>();
    /**
     * ProductDetails from the latest inventory query. doBuyInternal needs an entry here to launch
     * a flow for a SKU, and the price and currency getters read it.
     */
    private static Map<String, ProductDetails> productDetails = new HashMap<>();

    /**
     * The setup callback notifies on this object and doBuy waits on it. This is how a first
     * purchase blocks until billing initialization has answered.
     */
    private static final Object myMonitorObject = new Object();
    /**
     * Guards productDetails and skuPrices between the inventory-result writer and the getters that
     * native code calls.
     */
    private static Object lockObject = new Object();

    public void init(Activity activity) {
        // Reset on each init, so the status becomes 1 again only after a subscription purchase is
        // processed in this session.
        BillingHelper.subscriptionStatus = 0;
        Instance = this;
        this.activity = activity;
        mHelper = new IabHelper2(activity, base64EncodedPublicKey);
        mHelper.setDebugLogging(true);

        // Cleared first so that calling init again does not append duplicates and shift the
        // indices native code relies on.
        skuList.clear();
        // The arguments are SKU, consume-after-purchase and default price. Indexes 0 to 6 are
        // seven consumable packs, priced 1.99 through 7.99.
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_1, true, 1.99));
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_2, true, 2.99));
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_3, true, 3.99));
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_4, true, 4.99));
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_5, true, 5.99));
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_6, true, 6.99));
        skuList.add(new BuyInfo(SKU_ARENA_2019_STARS_7, true, 7.99));

        // Index 7 is the only subscription. Its consume flag is false, so the purchase is
        // acknowledged rather than consumed.
        skuList.add(new BuyInfo(SKU_ARENA_2019_SUB_1, false, 99.99, true));

        // Index 8 is a one-time product that is acknowledged. It is consumed only while resetNoAds
        // is set.
        skuList.add(new BuyInfo(SKU_ARENA_2019_NO_ADS, false, 0.99));

        mHelper.initialize(new IabHelper2.OnIabInitializeFinishedListener() {
            @Override
            public void onIabInitializeFinished(IabResult result) {
                if (result.isSuccess()) {
                    billingSetuped = true;
                    getInfo();
                }

                // Notifies whether setup succeeded or failed, so a waiting doBuy wakes at once.
                // After a failure billingSetuped stays false and the purchase is cancelled
                // downstream.
                synchronized (myMonitorObject) {
                    myMonitorObject.notify();
                }
            }
        });
    }

    /**
     * Releases the helper and clears the singleton. Any exception is swallowed. The static SKU
     * list and price caches keep their contents.
     */
    public static void dispose() {
        if (Instance != null) {
            try {
                Instance.mHelper.dispose();
                Instance.mHelper = null;
                Instance = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Re-runs the inventory query, which settles owned purchases and refreshes cached prices. It
     * requires only a live helper; unlike restore, it does not check billingSetuped.
     */
    public static void onResume() {
        if (Instance == null || Instance.mHelper == null)
            return;
        Instance.getInfo();
    }

    /**
     * Does nothing until setup has succeeded. Otherwise it posts the inventory query to the UI
     * thread.
     */
    public static void restore() {
        if (Instance == null || !Instance.billingSetuped)
            return;

        MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Instance.getInfo();
            }
        });
    }

    private void getInfo() {
        // Returns without querying while another helper operation is running, so a refresh
        // requested at that moment is dropped, not queued.
        if(mHelper.isAsyncInProgress()) {
            return;
        }

        // Requests details for every registered SKU so the price caches cover all indexes.
        List<String> additionalSkuList = new ArrayList<>();
        for (BuyInfo info : skuList) {
            additionalSkuList.add(info.sku);
        }
        mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper2.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                MyActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dispose may have cleared the helper since this was posted.
                        if (mHelper == null) return;
                        onQueryInventoryFinished2(result, inv);
                        // After handling the result, reconnects a dropped billing client so the
                        // next purchase or query can run.
                        if (!mHelper.isBillingClientConnected()) {
                            mHelper.reconnect();
                        }
                    }
                });
            }
        });
    }

    void onQueryInventoryFinished2(IabResult result, Inventory inventory) {
        // Each early exit clears the helper's async flag itself. On the normal path
        // processAllPurchases clears it. Without this, isAsyncInProgress would keep blocking later
        // queries and purchases.
        if (inventory == null) {   mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [inv == null]");     return;    }
        if (result == null)    {   mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result == null]"); return;    }
        if (result.getResponse() != BillingClient.BillingResponseCode.OK)    {   mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result != OK]");  return;  }

        // Owned purchases are settled before prices are cached. A purchase left unconsumed or
        // unacknowledged is therefore handed over again on every inventory query.
        processAllPurchases(inventory.getAllPurchases());

        synchronized (lockObject) {
            try {
                // Overwrites the cache only for SKUs the store returned. A SKU missing from this
                // result keeps its previously cached details and price.
                for (int i = 0, iSize = skuList.size(); i < iSize; ++i) {
                    BuyInfo buyInfo = skuList.get(i);
                    ProductDetails details = inventory.getProductDetails(buyInfo.sku);
                    if (details != null) {
                        productDetails.put(buyInfo.sku, details);

                        String price = getProductPrice(details);
                        // An empty price is skipped, so getPrices then reaches its null check and
                        // returns an empty string.
                        if (!price.isEmpty()) {
                            skuPrices.put(buyInfo.sku, price);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Tells native code that prices are ready. This runs after the cache update even if that
        // loop threw.
        MyActivity.cppPricesLoaded();
    }

    /**
     * For a one-time product, returns the formatted price of its one-time offer. For a
     * subscription, it walks the offers. An offer with a null id is a base plan: it records the
     * first phase's price and keeps scanning, so a later base plan overwrites it. An offer with an
     * id and at least one phase ends the scan. Example: offers [base plan 4.99, intro offer 0.99]
     * give 0.99, while [base plan 4.99] alone gives 4.99. Returns an empty string for null details
     * or when nothing is found.
     */
    public static String getProductPrice(ProductDetails details) {
        if(details != null) {
            boolean isSubscription = details.getProductType().equals(BillingClient.ProductType.SUBS);

            if(!isSubscription) {
                ProductDetails.OneTimePurchaseOfferDetails otpod = details.getOneTimePurchaseOfferDetails();
                if(otpod != null) {
                    return otpod.getFormattedPrice();
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                String price = null;

                if(offers != null && !offers.isEmpty()) {
                    for(int o=0;o<offers.size();++o) {
                        ProductDetails.SubscriptionOfferDetails sod = offers.get(o);
                        if(sod != null) {
                            if(sod.getOfferId() == null) {
                                ProductDetails.PricingPhases pp = sod.getPricingPhases();
                                if(pp != null) {
                                    List<ProductDetails.PricingPhase> ppl = pp.getPricingPhaseList();

                                    if (ppl != null && !ppl.isEmpty()) {
                                        price = ppl.get(0).getFormattedPrice();
                                    }
                                }
                            } else {
                                // the first priced offer overrides any base plan price
                                ProductDetails.PricingPhases pp = sod.getPricingPhases();
                                if(pp != null) {
                                    List<ProductDetails.PricingPhase> ppl = pp.getPricingPhaseList();

                                    if (ppl != null && !ppl.isEmpty()) {
                                        price = ppl.get(0).getFormattedPrice();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (price != null) {
                    return price;
                }
            }
        }
        return "";
    }

    /**
     * Applies the same offer selection as getProductPrice but returns the amount in micros, where
     * 1,000,000 micros is one currency unit. Zero stands for no price, so a chosen offer whose
     * first phase costs nothing also yields 0.
     */
    public static long getProductPriceMicros(ProductDetails details) {
        if (details != null) {
            boolean isSubscription = details.getProductType().equals(BillingClient.ProductType.SUBS);

            if (!isSubscription) {
                ProductDetails.OneTimePurchaseOfferDetails otpod = details.getOneTimePurchaseOfferDetails();
                if (otpod != null) {
                    return otpod.getPriceAmountMicros();
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                long micros = 0L;
                if (offers != null && !offers.isEmpty()) {
                    for (int o = 0; o < offers.size(); ++o) {
                        ProductDetails.SubscriptionOfferDetails sod = offers.get(o);
                        if (sod != null) {
                            if (sod.getOfferId() == null) {
                                ProductDetails.PricingPhases pp = sod.getPricingPhases();
                                if (pp != null) {
                                    List<ProductDetails.PricingPhase> ppl = pp.getPricingPhaseList();
                                    if (ppl != null && !ppl.isEmpty()) {
                                        micros = ppl.get(0).getPriceAmountMicros();
                                    }
                                }
                            } else {
                                // the first priced offer overrides any base plan price
                                ProductDetails.PricingPhases pp = sod.getPricingPhases();
                                if (pp != null) {
                                    List<ProductDetails.PricingPhase> ppl = pp.getPricingPhaseList();
                                    if (ppl != null && !ppl.isEmpty()) {
                                        micros = ppl.get(0).getPriceAmountMicros();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (micros != 0L) {
                    return micros;
                }
            }
        }
        return 0L;
    }

    /**
     * Applies the same offer selection as getProductPrice and returns the ISO currency code of the
     * chosen phase, or an empty string when nothing is found.
     */
    public static String getProductCurrency(ProductDetails details) {
        if (details != null) {
            boolean isSubscription = details.getProductType().equals(BillingClient.ProductType.SUBS);

            if (!isSubscription) {
                ProductDetails.OneTimePurchaseOfferDetails otpod = details.getOneTimePurchaseOfferDetails();
                if (otpod != null) {
                    return otpod.getPriceCurrencyCode();
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                String currency = null;
                if (offers != null && !offers.isEmpty()) {
                    for (int o = 0; o < offers.size(); ++o) {
                        ProductDetails.SubscriptionOfferDetails sod = offers.get(o);
                        if (sod != null) {
                            if (sod.getOfferId() == null) {
                                ProductDetails.PricingPhases pp = sod.getPricingPhases();
                                if (pp != null) {
                                    List<ProductDetails.PricingPhase> ppl = pp.getPricingPhaseList();
                                    if (ppl != null && !ppl.isEmpty()) {
                                        currency = ppl.get(0).getPriceCurrencyCode();
                                    }
                                }
                            } else {
                                // the first priced offer overrides any base plan price
                                ProductDetails.PricingPhases pp = sod.getPricingPhases();
                                if (pp != null) {
                                    List<ProductDetails.PricingPhase> ppl = pp.getPricingPhaseList();
                                    if (ppl != null && !ppl.isEmpty()) {
                                        currency = ppl.get(0).getPriceCurrencyCode();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (currency != null) {
                    return currency;
                }
            }
        }
        return "";
    }

    /**
     * Expects index to be from 0 to skuList.size() - 1. Returns an empty string when no details
     * are cached for that SKU.
     */
    public static String getCurrency(int index) {
        synchronized (lockObject) {
            ProductDetails details = productDetails.get(skuList.get(index).sku);
            if(details != null) {
                return getProductCurrency(details);
            }
        }
        return "";
    }

    /**
     * Returns an empty string for an index at or past the end of the list, or when no price is
     * cached. The index must not be negative.
     */
    public static String getPrices(int index) {
        synchronized (lockObject) {
            if (index >= skuList.size())
                return "";

            String price = skuPrices.get(skuList.get(index).sku);
            if (price == null) {
                return "";
            }

            // Swaps the ruble sign for the Cyrillic letter given in the inline comments, so a
            // price such as 199 ₽ reaches the caller as 199 Р.
            price = price.replace((char) 8381/*₽*/, (char) 1056/*Р*/);
            Log.i(TAG, "getPrices::" + price);

            return price;
        }
    }

    /**
     * Returns the price in hundredths of a unit: 1,990,000 micros divided by 10,000 gives 199.
     * Returns -1 when no details are cached and 0 when the details carry no price. Same index
     * precondition as getCurrency.
     */
    public static long getPriceMicros(int index) {
        synchronized (lockObject) {
            ProductDetails details = productDetails.get(skuList.get(index).sku);
            if(details != null) {
                return getProductPriceMicros(details)/10000L;
            }
        }
        return -1L;
    }

    /**
     * Returns null for an index outside the list.
     */
    public static BuyInfo getSku(int index) {
        if (index < 0 || index >= skuList.size())
            return null;

        return skuList.get(index);
    }

    public static String getSkuString(int index) {
        if (index < 0 || index >= skuList.size())
            return null;

        return skuList.get(index).sku;
    }

    /**
     * Linear search that maps a purchase's product id back to its skuList position. Returns -1 for
     * any SKU not registered in init.
     */
    public static int getIndex(String skuStr) {
        for (int i = 0; i < skuList.size(); ++i) {
            if (skuList.get(i).sku.equals(skuStr))
                return i;
        }
        return -1;
    }

    /**
     * Lazily creates and initializes the singleton. It then blocks the calling thread for up to
     * 10,000 ms waiting for setup. After a timeout it still goes on, and doBuyInternal then
     * cancels if setup has not succeeded. An interrupt reports a cancel, but the purchase attempt
     * is still posted afterwards.
     */
    public static void doBuy(final int index, final int number) {
        if (Instance == null) {
            Instance = new BillingHelper();

            synchronized (myMonitorObject) {
                // Setup starts inside the monitor, so its notify cannot come before the wait.
                Instance.init(MyActivity.getActivity());
                try {
                    myMonitorObject.wait(10000);
                } catch (InterruptedException e) {
                    MyActivity.cppBuyCanceled(0, "BillingHelper doBuy() error : wait billing setup failed");
                }
            }
        }

        // The purchase always starts on the UI thread. Any exception it throws becomes a
        // cppBuyCanceled call on the GL thread.
        MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Instance.doBuyInternal(index, number);
                } catch (Exception ignored) {
                    MyActivity.getActivity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            MyActivity.cppBuyCanceled(0, "BillingHelper doBuy() error : Failed doBuyInternal");
                        }
                    });
                }

            }
        });
    }

    /**
     * Checks, in this order, a valid index, successful setup and no running helper operation. Each
     * failed check reports a cancel with code 0 and returns. Only then does it pick the
     * subscription or one-time flow from the SKU's flag. The ProductDetails used come from the
     * last inventory query.
     */
    public void doBuyInternal(final int index, int number) {
        this.number = number;
        if (getSku(index) == null) {
            MyActivity.cppBuyCanceled(0, "BillingHelper doBuyInternal() error : failed find sku for index: " + index);
            return;
        }

        if (!billingSetuped) {
            MyActivity.cppBuyCanceled(0, "BillingHelper doBuyInternal() error : billingSetuped FALSE");
            return;
        }

        if (mHelper.isAsyncInProgress()) {
            MyActivity.cppBuyCanceled(0, "BillingHelper doBuyInternal() error : AsyncInProgress : " + mHelper.getAsyncOperation());
            return;
        }

        String sku = skuList.get(index).sku;
        ProductDetails details = productDetails.get(sku);

        if (skuList.get(index).subscription) {
            mHelper.launchSubscriptionPurchaseFlow(MyActivity.getActivity(), details, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        } else {
            mHelper.launchPurchaseFlow(MyActivity.getActivity(), details, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        }
    }

    // Called when a purchase flow finishes
    IabHelper2.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper2.OnIabPurchaseFinishedListener() {
        // Billing results can arrive off the UI thread, so handling is reposted to it.
        public void onIabPurchaseFinished(final IabResult result, final List<Purchase> purchasesList) {
            MyActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dispose may have cleared the helper since this was posted.
                    if (mHelper == null) return;
                    onIabPurchaseFinished2(result, purchasesList);
                    if (!mHelper.isBillingClientConnected()) {
                        mHelper.reconnect();
                    }
                }
            });
        }
    };

    /**
     * A failed flow reports the billing response code and message to native code. A user
     * cancellation is also logged as a CancelBuy event. Each exit path here clears the async flag.
     */
    void onIabPurchaseFinished2(IabResult result, List<Purchase> purchasesList) {
        if (result.isFailure()) {
            if (result.getResponse() == BillingClient.BillingResponseCode.USER_CANCELED) {
                MyActivity.logEventParam("CancelBuy", "0", "0");
            }
            MyActivity.cppBuyCanceled(result.getResponse(), result.getMessage());
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [result isFailure]");
            return;
        }

        // Code 6 is passed to native code for a missing purchase list.
        if (purchasesList == null) {   MyActivity.cppBuyCanceled(6, "purchasesList == null");             mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [list == null]");   return;    }

        // A list holding only null entries counts as empty and is cancelled with code 6 below.
        boolean notEmptyList = false;
        for (Purchase p : purchasesList) {
            if (p == null) {
                continue;
            }
            notEmptyList = true;
            break;
        }

        if (!notEmptyList) {
            MyActivity.cppBuyCanceled(6, "purchases emptyError");
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [purchases emptyError]");
            return;
        }

        // Hands the purchases over for verification and delivery. That method clears the async
        // flag itself.
        processAllPurchases(purchasesList);
    }

    /**
     * Consumes one purchase directly through the singleton, so Instance and its helper must
     * already exist. This path skips the signature checks and the consume flag used by
     * processAllPurchases. The grant to native code happens only in the consumption callback.
     */
    public static void handlePurchase(Purchase purchase) {
        List<Purchase> purchasesList = new ArrayList<>();
        purchasesList.add(purchase);

        Instance.mHelper.consumeAsync(purchasesList, Instance.mConsumeMultiFinishedListener);
    }

    /**
     * Handles purchases from both the inventory query and the purchase flow. Each purchase adds
     * one code to a list, where 0 means delivered or queued. A valid purchase is either queued for
     * consumption or granted now and queued for acknowledgment.
     */
    private void processAllPurchases(List<Purchase> purchasesList) {
        List<Purchase> toConsume = new ArrayList<>();
        List<Purchase> toAcknowledge = new ArrayList<>();

        List<Integer> purchasesListErrorCodes = new ArrayList<>();

        boolean success = false;
        // A null list records a single code 6, which ends up reported as a generic error.
        if (purchasesList == null) {
            purchasesListErrorCodes.add(6);
        } else {
            for (int i = 0; i < purchasesList.size(); i++) {
                Purchase purchase = purchasesList.get(i);
                if (purchase == null) {
                    purchasesListErrorCodes.add(6);
                    continue;
                }

                // Set before logEvent so that the PurchaseProcess event carries this purchase's
                // order id and SKU.
                LastOrderId = purchase.getOrderId();
                LastSku = purchase.getProducts().get(0);
                logEvent("PurchaseProcess");

                // Both signature checks must pass. If either fails, the purchase records
                // VALIDATION_FAILED, is logged as FAKE_BUY, and is neither consumed nor granted.
                String base64Key = base64EncodedPublicKey;
                PublicKey key = Security.generatePublicKey(base64Key);
                boolean verifyResult1 = verify1(key, purchase.getOriginalJson(), purchase.getSignature());
                boolean verifyResult2 = verify2(key, purchase.getOriginalJson(), purchase.getSignature());

                if (!verifyResult1 || !verifyResult2) {
                    purchasesListErrorCodes.add(VALIDATION_FAILED);
                    logFakeBuy(false, purchase);
                    continue;
                }

                // A product that is not in skuList records UNKNOWN_PURCHASE_RESULT and is skipped.
                int findexSku = getIndex(purchase.getProducts().get(0));
                if (findexSku < 0) {
                    purchasesListErrorCodes.add(UNKNOWN_PURCHASE_RESULT);
                    continue;
                }
                boolean doConsume = skuList.get(findexSku).consume;
                boolean isSubscription = skuList.get(findexSku).subscription;

                // A purchase that is not yet in the PURCHASED state, such as a pending one,
                // records code 8, which is reported as item not owned.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    int purchaseState = purchase.getPurchaseState();
                    purchasesListErrorCodes.add(8);
                    continue;
                }

                // Consumable packs, and the one-time product while resetNoAds is set, are only
                // queued here. The native grant for a pack waits for a successful consumption. The
                // reset case is never granted.
                if (doConsume || (!isSubscription && resetNoAds && purchase.getProducts().get(0).equals(SKU_ARENA_2019_NO_ADS))) {
                    toConsume.add(purchase);
                    purchasesListErrorCodes.add(0);
                    success = true;
                } else {
                    // A subscription is granted immediately. If native code accepts it, the
                    // subscription SKU sets subscriptionStatus to 1 and is forwarded, and an
                    // unacknowledged purchase is queued for acknowledgment. If native code rejects
                    // it, the purchase is left unacknowledged and records VALIDATION_FAILED.
                    if (isSubscription) {
                        if (MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature())) {
                            if (purchase.getProducts().get(0).equals(SKU_ARENA_2019_SUB_1)) {
                                BillingHelper.subscriptionStatus = 1;
                                MyActivity.javaSendSubscription();
                            }

                            if (!purchase.isAcknowledged()) {
                                toAcknowledge.add(purchase);
                            }

                            purchasesListErrorCodes.add(0);
                            success = true;
                        } else {
                            purchasesListErrorCodes.add(VALIDATION_FAILED);
                        }
                    } else {
                        // Other non-consumables go the same way. The no-ads SKU also sets
                        // noAdsStatus to 1 once native code accepts it.
                        if (MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature())) {
                            if (!purchase.isAcknowledged()) {
                                toAcknowledge.add(purchase);
                            }

                            if (purchase.getProducts().get(0).equals(SKU_ARENA_2019_NO_ADS)) {
                                BillingHelper.noAdsStatus = 1;
                            }

                            purchasesListErrorCodes.add(0);
                            success = true;
                        } else {
                            purchasesListErrorCodes.add(VALIDATION_FAILED);
                        }
                    }
                }
            }// end of 'for' cycle
        }

        // Reports only when nothing succeeded, and then only the first code. For example, codes
        // [8, -1003] report item not owned with code 8. An empty purchase list reports nothing, so
        // a clean inventory query stays silent.
        if (!success) {
            for (int error : purchasesListErrorCodes) {
                if (error == 0)
                    continue;

                if (error == VALIDATION_FAILED) {
                    MyActivity.cppBuyCanceled(error, "Verification failed");
                    break;
                }

                if (error == UNKNOWN_PURCHASE_RESULT) {
                    MyActivity.cppBuyCanceled(error, "Unknown sku");
                    break;
                }

                if (error == 8) {
                    MyActivity.cppBuyCanceled(error, "Item not owned");
                    break;
                }

                MyActivity.cppBuyCanceled(error, "Error");
                break;
            }
        }

        // The async flag is cleared on every path through this method, including the one that goes
        // on to start consumption.
        mHelper.flagEndAsyncPublic("processAllPurchases()");

        // With nothing to consume or acknowledge, no consumption callback will follow, so the
        // reset request is cleared here.
        if (toConsume.isEmpty() && toAcknowledge.isEmpty()) {
            resetNoAds = false;
            return;
        }

        // resetNoAds is cleared once consumption finishes
        mHelper.consumeAsync(toConsume, toAcknowledge, mConsumeMultiFinishedListener);
    }

    /**
     * consume is true when native code rejected a purchase that was already consumed, and false
     * when signature verification failed.
     */
    private void logFakeBuy(boolean consume, Purchase purchase) {
        String type = consume ? "FAKE_BUY_C" : "FAKE_BUY";
        MyActivity.logEventParam(type, purchase.getProducts().get(0), purchase.toString());
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * Any exception is swallowed, so a logging problem cannot interrupt purchase handling.
     */
    public static void logEvent(String event, Map<String, String> properties) {
        try {
            if (properties == null)
                properties = new HashMap<>();

            properties.put("OrderId", LastOrderId);
            properties.put("Sku", LastSku);

            MyActivity.logEventParam(event, LastSku, LastOrderId);
        } catch (Exception ignored) {
        }
    }

    // Called when consumption is complete
    IabHelper2.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper2.OnConsumeMultiFinishedListener() {
        // Like the other listeners, moves handling to the UI thread and then reconnects the
        // billing client if it dropped.
        public void onConsumeMultiFinished(final List<Purchase> purchases, final List<IabResult> results, final List<Purchase> purchasesSubs, final List<IabResult> resultsSubs) {
            MyActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dispose may have cleared the helper since this was posted.
                    if (mHelper == null) return;
                    onConsumeMultiFinished2(purchases, results, purchasesSubs, resultsSubs);
                    if (!mHelper.isBillingClientConnected()) {
                        mHelper.reconnect();
                    }
                }
            });
        }

    };

    /**
     * Pairs purchases[i] with results[i]. A purchase with no matching result records code 6. All
     * four lists must be non-null.
     */
    void onConsumeMultiFinished2(List<Purchase> purchases, List<IabResult> results, List<Purchase> purchasesSubs, List<IabResult> resultsSubs) {
        final int purchasesSize = purchases.size();
        final int resultsSize = results.size();
        final int purchasesSubsSize = purchasesSubs.size();
        final int resultsSubsSize = resultsSubs.size();

        List<Integer> purchasesListErrorCodes = new ArrayList<>();
        boolean success = false;

        for (int i = 0; i < purchasesSize; i++) {
            if (i >= resultsSize) {
                purchasesListErrorCodes.add(6);
                continue;
            }

            Purchase purchase = purchases.get(i);
            IabResult result = results.get(i);

            if (purchase != null) {
                LastOrderId = purchase.getOrderId();
                LastSku = purchase.getProducts().get(0);

                // After a successful consumption, the no-ads product under a reset request counts
                // as a success without a grant. Anything else is granted now. If native code
                // accepts, the sale is sent to analytics; if it rejects, FAKE_BUY_C is logged and
                // VALIDATION_FAILED recorded.
                if (result.isSuccess()) {
                    if (resetNoAds && purchase.getProducts().get(0).equals(SKU_ARENA_2019_NO_ADS)) {
                        purchasesListErrorCodes.add(0);
                        success = true;
                    } else {
                        if (MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature())) {
                            TrackPurchase(purchase);

                            purchasesListErrorCodes.add(0);
                            success = true;
                        } else {
                            logFakeBuy(true, purchase);
                            purchasesListErrorCodes.add(VALIDATION_FAILED);
                        }
                    }
                } else {
                    // A failed consumption records the billing response code, which is reported
                    // below as Error code followed by that number.
                    purchasesListErrorCodes.add(result.getResponse());
                }
                logEvent(result.isSuccess() ? "PurchaseConsumeFinish" : "PurchaseConsumeError");
            } else {
                purchasesListErrorCodes.add(UNKNOWN_PURCHASE_RESULT);
            }
        }// end of 'for' cycle

        // Uses the same first-failure rule as processAllPurchases, with different messages. It
        // stays silent when any purchase succeeded or when the list was empty.
        if (!success) {
            for (int error : purchasesListErrorCodes) {
                if (error == 0)
                    continue;

                if (error == VALIDATION_FAILED) {
                    MyActivity.cppBuyCanceled(error, "validation failed");
                    break;
                }

                if (error == UNKNOWN_PURCHASE_RESULT) {
                    MyActivity.cppBuyCanceled(error, "purchase == null");
                    break;
                }

                MyActivity.cppBuyCanceled(error, "Error code " + error);
                break;
            }
        }

        //Subs
        purchasesListErrorCodes.clear();
        success = false;

        // Entries in the second pair of lists are only checked for success. No cppBuyResult call
        // is made for them here.
        for (int i = 0; i < purchasesSubsSize; i++) {
            if (i >= resultsSubsSize) {
                purchasesListErrorCodes.add(6);
                continue;
            }

            Purchase purchase = purchasesSubs.get(i);
            IabResult result = resultsSubs.get(i);

            if (purchase != null) {
                if (result.isSuccess()) {
                    purchasesListErrorCodes.add(0);
                    success = true;
                } else {
                    purchasesListErrorCodes.add(result.getResponse());
                }
            } else {
                purchasesListErrorCodes.add(UNKNOWN_PURCHASE_RESULT);
            }
        }// end of 'for' cycle

        if (!success) {
            for (int error : purchasesListErrorCodes) {
                if (error == 0)
                    continue;

                if (error == VALIDATION_FAILED) {
                    MyActivity.cppBuyCanceled(error, "validation failed");
                    break;
                }

                if (error == UNKNOWN_PURCHASE_RESULT) {
                    MyActivity.cppBuyCanceled(error, "purchase == null");
                    break;
                }

                MyActivity.cppBuyCanceled(error, "Error code " + error);
                break;
            }
        }

        // Clearing the flag after the consumption pass means one resetNoAdsPurchase request covers
        // exactly one pass.
        resetNoAds = false;
    }

    /**
     * Returns true whenever the singleton and its helper exist. The request code, result code and
     * intent are not examined.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return (Instance != null && Instance.mHelper != null);
    }

    /**
     * Builds a SHA1withRSA verifier over the JSON bytes in the platform default charset. It then
     * calls the engineVerify method declared on SignatureSpi reflectively with the Base64-decoded
     * signature. Any exception, including a bad signature encoding, yields false.
     */
    public static boolean verify1(PublicKey publicKey, String signedData, String signature) {
        boolean ret;
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());


            Method m = SignatureSpi.class.getDeclaredMethod("engineVerify", byte[].class);
            m.setAccessible(true);
            ret = (boolean) m.invoke(sig, Base64.decode(signature));

            if (!ret) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Both codes are negative, so they cannot clash with the non-negative billing response codes
     * recorded in the same error lists.
     */
    private static final int VALIDATION_FAILED = -1003; // Verification failed
    private static final int UNKNOWN_PURCHASE_RESULT = -1008; // Unknown sku or missing purchase

    /**
     * Used by both verify1 and verify2.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the signature from the server matches the computed signature on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    public static boolean verify2(PublicKey publicKey, String signedData, String signature) {
        // Verifies through the standard Signature.verify call. A malformed key or signature throws
        // and returns false.
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * One purchasable product. consume marks a repeatable item that is consumed after purchase,
     * subscription chooses the subscription flow, and defaultPrice is the fallback returned by
     * getDefaultPrice.
     */
    static class BuyInfo {
        public String sku;
        public boolean consume;
        public double defaultPrice;
        public boolean subscription;

        BuyInfo(String sku, boolean consume, double defaultPrice) {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
            this.subscription = false;
        }

        BuyInfo(String sku, boolean consume, double defaultPrice, boolean subscription) {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
            this.subscription = subscription;
        }
    }

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    /**
     * These ids are the nine SKUs that init registers in skuList.
     */
    private static final String SKU_ARENA_2019_STARS_1 = "com.lorbevio.mahjongarena.google.purchase.1";
    private static final String SKU_ARENA_2019_STARS_2 = "com.lorbevio.mahjongarena.google.purchase.2";
    private static final String SKU_ARENA_2019_STARS_3 = "com.lorbevio.mahjongarena.google.purchase.3";
    private static final String SKU_ARENA_2019_STARS_4 = "com.lorbevio.mahjongarena.google.purchase.4";
    private static final String SKU_ARENA_2019_STARS_5 = "com.lorbevio.mahjongarena.google.purchase.5";
    private static final String SKU_ARENA_2019_STARS_6 = "com.lorbevio.mahjongarena.google.purchase.6";
    private static final String SKU_ARENA_2019_STARS_7 = "com.lorbevio.mahjongarena.google.purchase.7";

    private static final String SKU_ARENA_2019_SUB_1 = "com.lorbevio.mahjongarena.google.subscription.1";
    private static final String SKU_ARENA_2019_NO_ADS = "com.lorbevio.mahjongarena.google.removeads";
    /**
     * Splits the registered SKUs by product type: one subscription and eight one-time products.
     */
    public static final String[] SKU_SUBS = {
            SKU_ARENA_2019_SUB_1
    };

    public static final String[] SKU_INAPP = {
            SKU_ARENA_2019_STARS_1,
            SKU_ARENA_2019_STARS_2,
            SKU_ARENA_2019_STARS_3,
            SKU_ARENA_2019_STARS_4,
            SKU_ARENA_2019_STARS_5,
            SKU_ARENA_2019_STARS_6,
            SKU_ARENA_2019_STARS_7,
            SKU_ARENA_2019_NO_ADS
    };

    /**
     * Returns 0 for an unregistered SKU.
     */
    public static double getDefaultPrice(String sku) {
        for (BuyInfo info : skuList) {
            if (info.sku.equals(sku))
                return info.defaultPrice;
        }
        return 0;
    }

    /**
     * Sends an Analytics ecommerce purchase hit for a consumed purchase. The price is micros
     * divided by 1,000,000, so 1,990,000 becomes 1.99. With no cached details, the price is 0 and
     * the currency is the empty string from getProductCurrency; USD is kept only if the lookup
     * throws.
     */
    public static void TrackPurchase(Purchase purchase) {
        Log.i(TAG, "TrackPurchase");
        String sku = purchase.getProducts().get(0);
        String currency = "USD";
        double price = 0;
        double priceUnits = 0;
        ProductDetails details;
        synchronized (lockObject) {
            details = productDetails.get(sku);
        }

        try {
            // Get the purchase price in micro-units, then convert to units.
            priceUnits = getProductPriceMicros(details) / 1000000.0;
            currency = getProductCurrency(details);
            price = priceUnits;
        } catch (Exception e) {
            Log.e(TAG, "TrackPurchase() exception: price = "+priceUnits+", currency = "+currency+".", e);
        }

        Product product = new Product()
                .setId(sku)
                .setPrice(price)
                .setQuantity(1);

        // The product name is added only when details are cached.
        if (details != null)
            product = product.setName(details.getTitle());

        ProductAction productAction = new ProductAction("purchase")
                .setTransactionId(purchase.getOrderId());

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("Purchase")
                .setAction("Consume")
                .addProduct(product)
                .setProductAction(productAction);

        Tracker tracker = MyActivity.getTracker();
        Map<String, String> map = eventBuilder.build();
        // Setting the currency on the tracker applies it to this hit and to later hits sent
        // through the same tracker.
        tracker.set("&cu", currency);
        Log.i(TAG, "TrackPurchase: " + map.toString());
        tracker.send(map);
    }

    /**
     * Both statuses are 0 or 1 and become 1 only in processAllPurchases. init resets
     * subscriptionStatus, but nothing here resets noAdsStatus.
     */
    static int subscriptionStatus = 0;
    static int noAdsStatus = 0;

    public static int getSubscriptionStatus() {
        Log.i(TAG, "getSubscriptionStatus:" + subscriptionStatus);
        return subscriptionStatus;
    }

    public static int getNoAdsStatus() {
        Log.i(TAG, "getNoAdsStatus:" + noAdsStatus);
        return noAdsStatus;
    }

    /**
     * While this is true, the next purchase-processing pass consumes the no-ads product instead of
     * granting it. The flag is cleared when that pass or its consumption callback ends.
     */
    static boolean resetNoAds = false;
    /**
     * Sets the flag, then queries the inventory on the UI thread. If a helper operation is
     * running, getInfo returns early and the flag stays set until a later query completes.
     */
    public static void resetNoAdsPurchase() {
        Log.i(TAG, "resetNoAdsPurchase");
        resetNoAds = true;

        MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(BillingHelper.Instance != null) {
                    BillingHelper.Instance.getInfo();
                }
            }
        });
    }
}
