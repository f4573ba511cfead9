// Stand-in for the Google Play Billing Library (com.android.billingclient.api): AcknowledgePurchaseResponseListener.
// Receives the result of an acknowledgement in the in-process store.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
