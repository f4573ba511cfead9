// Stand-in for the Google Play Billing Library (com.android.billingclient.api): BillingClient.
// The Play Store is not here, so the store is in-process: it holds only the products and purchases
// a test's own static calls add, answers on the main looper, and ends flows in USER_CANCELED
// unless a test's own call set the next outcome.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final String TAG = "BillingClient";
    // Codes the store answers with that the app does not name.
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int ITEM_NOT_OWNED = 8;

    // The store, shared by every client (the app builds a new one on each reconnect).
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final Map<String, HeldPurchase> purchases = new LinkedHashMap<>();
    private static int nextFlowCode = BillingResponseCode.USER_CANCELED;
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always ends OK and onBillingServiceDisconnected is never called, unlike the library,
     * where setup can fail and a dropped service connection is reported.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Only subscriptions answers OK here; any other feature gives FEATURE_NOT_SUPPORTED, whereas
     * the library answers by what the installed Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /**
     * Like the other calls here, this never checks isReady(), while the library answers
     * SERVICE_DISCONNECTED on a client that is not connected.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                heldPurchases(params.productType)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(heldProducts(params.productList))));
    }

    /**
     * The activity, the offer token and all products after the first are ignored, and no purchase
     * screen is shown.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String type = params.productDetailsParamsList.get(0).productDetails.getProductType();
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final int code;
        final Purchase purchase;
        synchronized (BillingClient.class) {
            code = nextFlowCode;
            purchase = nextFlowPurchase;
            nextFlowCode = BillingResponseCode.USER_CANCELED;
            nextFlowPurchase = null;
        }
        post(() -> {
            if (purchase != null) {
                hold(type, purchase);
                Log.i(TAG, "billing flow for " + productId + " ended in a purchase: " + purchase.getOriginalJson());
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought);
            } else {
                Log.i(TAG, "billing flow for " + productId + " ended with code " + code);
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code, ""), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        post(() -> {
            boolean removed;
            synchronized (BillingClient.class) {
                removed = purchases.remove(token) != null;
            }
            Log.i(TAG, "consume " + token + (removed ? ": consumed" : ": not owned"));
            listener.onConsumeResponse(removed
                    ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(ITEM_NOT_OWNED, "Item not owned: " + token), token);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        String token = params.purchaseToken;
        post(() -> {
            boolean found = acknowledge(token);
            Log.i(TAG, "acknowledge " + token + (found ? ": acknowledged" : ": not owned"));
            listener.onAcknowledgePurchaseResponse(found
                    ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(ITEM_NOT_OWNED, "Item not owned: " + token));
        });
    }

    /** A test's own call: the store offers this product. */
    public static synchronized void addProduct(String productId, String type, String title,
                                               String formattedPrice, long priceMicros, String currencyCode) {
        products.removeIf(p -> p.getProductId().equals(productId) && p.getProductType().equals(type));
        products.add(new ProductDetails(productId, type, title, formattedPrice, priceMicros, currencyCode));
    }

    /** A test's own call: the store holds this purchase (of product type INAPP or SUBS). */
    public static void addPurchase(String type, String originalJson, String signature) {
        hold(type, parse(originalJson, signature));
    }

    /** A test's own call: the next billing flow ends OK with this purchase, which the store then holds. */
    public static synchronized void setNextFlowPurchase(String json, String signature) {
        nextFlowCode = BillingResponseCode.OK;
        nextFlowPurchase = parse(json, signature);
    }

    /** A test's own call: empties the store and forgets any set flow outcome. */
    public static synchronized void clearStore() {
        products.clear();
        purchases.clear();
        nextFlowCode = BillingResponseCode.USER_CANCELED;
        nextFlowPurchase = null;
    }

    private static Purchase parse(String json, String signature) {
        try {
            return new Purchase(json, signature);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Purchase JSON is not valid: " + json, e);
        }
    }

    private static synchronized void hold(String type, Purchase purchase) {
        purchases.put(purchase.getPurchaseToken(), new HeldPurchase(type, purchase));
    }

    private static synchronized List<Purchase> heldPurchases(String type) {
        List<Purchase> result = new ArrayList<>();
        for (HeldPurchase held : purchases.values()) {
            if (held.type.equals(type)) result.add(held.purchase);
        }
        return result;
    }

    private static synchronized List<ProductDetails> heldProducts(List<QueryProductDetailsParams.Product> asked) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : asked) {
            for (ProductDetails details : products) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)
                        && !result.contains(details)) {
                    result.add(details);
                }
            }
        }
        return result;
    }

    private static synchronized boolean acknowledge(String token) {
        HeldPurchase held = purchases.get(token);
        if (held == null) return false;
        try {
            String json = new JSONObject(held.purchase.getOriginalJson()).put("acknowledged", true).toString();
            purchases.put(token, new HeldPurchase(held.type, new Purchase(json, held.purchase.getSignature())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class HeldPurchase {
        final String type;
        final Purchase purchase;

        HeldPurchase(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    public static final class Builder {
        private PendingPurchasesParams pendingPurchasesParams;
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases(PendingPurchasesParams pendingPurchasesParams) {
            this.pendingPurchasesParams = pendingPurchasesParams;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
