// Stand-in for the Google Play Billing Library (com.android.billingclient.api): BillingClientStateListener.
// Told by the BillingClient stand-in when its connection to the in-process store is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
