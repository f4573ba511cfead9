// Stand-in for the Google Play Billing Library (com.android.billingclient.api): ConsumeResponseListener.
// Receives the result of a consume in the in-process store, with the purchase token.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
