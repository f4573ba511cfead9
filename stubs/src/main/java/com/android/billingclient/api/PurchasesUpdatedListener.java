// Stand-in for the Google Play Billing Library (com.android.billingclient.api): PurchasesUpdatedListener.
// Receives the outcome of each billing flow of the BillingClient stand-in.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
