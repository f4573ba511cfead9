package com.galsatix.mahjongvillage.utils;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of an IabHelper2 operation: a billing response code (or one of IabHelper2's own
 * negative IABHELPER_* codes) and a message. Only OK is a success.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Every other code counts as a failure, IabHelper2's negative codes included.
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The code is shown through IabHelper2's description, not as a bare number.
        return "IabResult: " + mMessage + " (" + IabHelper2.getResponseDesc(mResponse) + ")";
    }
}
