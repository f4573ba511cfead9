// Stand-in for the Google Play Billing Library 8 (com.android.billingclient.api): ProductDetailsResponseListener.
// Receives the products the in-process store holds for the asked ids and types.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable QueryProductDetailsResult productDetailsResult);
}
