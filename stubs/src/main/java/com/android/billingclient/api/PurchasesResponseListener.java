// Stand-in for the Google Play Billing Library (com.android.billingclient.api): PurchasesResponseListener.
// Receives the purchases the in-process store holds for the asked product type.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
