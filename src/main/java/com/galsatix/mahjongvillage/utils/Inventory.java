/*
 * Caches Play Billing product details and purchases in two maps, both keyed by product id. Each
 * purchase is filed under its first product, so a later purchase with the same first product
 * replaces the earlier one.
 */
package com.galsatix.mahjongvillage.utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galsatix.mahjongvillage.BillingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, ProductDetails> mProductMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public ProductDetails getProductDetails(String productID) {
        return mProductMap.get(productID);
    }

    public Purchase getPurchase(String product) {
        return mPurchaseMap.get(product);
    }

    public boolean hasPurchase(String product) {
        return mPurchaseMap.containsKey(product);
    }

    public boolean hasProductDetails(String productName) {
        return mProductMap.containsKey(productName);
    }

    /**
     * An id that is not present is ignored.
     */
    public void erasePurchase(String productID) {
        if (mPurchaseMap.containsKey(productID)) mPurchaseMap.remove(productID);
    }

    /**
     * Returns a new list, so changing it leaves the map untouched.
     */
    List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    /**
     * The type of each purchase comes from getPurchaseTypeProduct, and the id added is the same
     * first product used as its map key.
     */
    List<String> getAllOwnedProducts(String productType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            if (getPurchaseTypeProduct(p).equals(productType)) {
                result.add(p.getProducts().get(0));
            }
        }
        return result;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addProductDetails(ProductDetails productDetail) {
        mProductMap.put(productDetail.getProductId(), productDetail);
    }

    void addPurchaseProduct(Purchase product) {
        mPurchaseMap.put(product.getProducts().get(0), product);
    }

    /**
     * Returns SUBS when the first product appears in BillingHelper.SKU_SUBS, and INAPP for any
     * other product.
     */
    public static String getPurchaseTypeProduct(Purchase purchase){
        String product = purchase.getProducts().get(0);
        for (String subSku : BillingHelper.SKU_SUBS) {
            if(product.equals(subSku))
                return BillingClient.ProductType.SUBS;
        }
        return BillingClient.ProductType.INAPP;
    }
}
