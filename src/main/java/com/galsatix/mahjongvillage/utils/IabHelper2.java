/*
 * Wraps the Play Billing client in a callback-based helper for one-time products and
 * subscriptions. initialize or reconnect connects the client; queryInventoryAsync collects owned
 * purchases and product details into an Inventory; launchPurchaseFlow starts a purchase whose
 * outcome arrives in onPurchasesUpdated; consumeAsync consumes one-time purchases and acknowledges
 * subscriptions. Inventory queries, purchases and consume batches check setup through
 * checkSetupDone and, like reconnect, claim a single async-operation slot, so only one of them
 * runs at a time. Slow work runs on a new thread that turns each asynchronous client call into a
 * blocking one with a lock, a condition and a flag, and results are posted back through a Handler
 * of the calling thread.
 */
package com.galsatix.mahjongvillage.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galsatix.mahjongvillage.MyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered as the PurchasesUpdatedListener of every BillingClient it builds, so the outcome of
 * each purchase flow comes back to onPurchasesUpdated on this instance.
 */
public class IabHelper2 implements PurchasesUpdatedListener {
    /**
     * Result code reported by onPurchasesUpdated when every returned purchase fails signature
     * verification.
     */
    public final static int IABHELPER_VERIFICATION_FAILED = -1003;
    public final static int IABHELPER_UNKNOWN_ERROR = -1008;
    /**
     * Gates logDebug only and is off until setDebugLogging(true); logError and logWarn always
     * write.
     */
    private boolean mDebugLog = false;
    private String mDebugTag = "MV_Billing_2";
    /**
     * Public key handed to Security.verifyPurchase for each purchase returned by the client; set
     * once by the constructor.
     */
    private String mSignatureBase64 = null;
    /**
     * Listener of the most recent launchPurchaseFlow; onPurchasesUpdated reports to it, and it
     * stays in place after the flow, so any later update reaches the same listener.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Static monitor guarding mAsyncInProgress and mAsyncOperation; because it is static, every
     * instance shares the monitor, though the fields it guards belong to each instance.
     */
    private static final Object lockObject = new Object();
    private Context mContext;
    private BillingClient mBillingClient;
    /**
     * Cached connection state, refreshed from isReady() by checkSetupDone and the disconnect
     * callback, and set true after a successful setup.
     */
    private boolean mBillingClientConnected = false;
    /**
     * True only after a setup or reconnect callback reports OK; dispose clears it, and initialize
     * refuses to run while it is set.
     */
    private boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    /**
     * Single async-operation slot: flagStartAsync sets it, flagEndAsync clears it, and
     * mAsyncOperation names the holder so a rejected caller's error can say what is running.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Recorded by launchPurchaseFlow for the purchase currently being started.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    /**
     * Counts reconnect attempts since the last success; a successful reconnect and a ready
     * isBillingClientConnected reset it. Passing reconnectTryMax only sends a one-time event;
     * attempts continue.
     */
    private int reconnectTry = 0;
    private final int reconnectTryMax = 10;

    /**
     * Each request kind has a lock, a condition, result slots and a flag that is true while a
     * request is outstanding. The waiting thread holds the lock while issuing the request; the
     * callback takes the same lock to fill the slots, clears the flag and signals; the waiter
     * copies the slots and resets them to null before unlocking, so the next call never sees stale
     * data.
     */
    private ReentrantLock mutex_queryProductDetails = new ReentrantLock();
    private Condition cv_queryProductDetails = mutex_queryProductDetails.newCondition();
    private BillingResult res_queryProductDetails = null;
    private List<ProductDetails> sku_queryProductDetails = null;
    private boolean b_queryProductDetails = false;
    private ReentrantLock mutex_queryPurchases = new ReentrantLock();
    private Condition cv_queryPurchases = mutex_queryPurchases.newCondition();
    private BillingResult res_queryPurchases = null;
    private List<Purchase> prc_queryPurchases = null;
    private boolean b_queryPurchases = false;
    /**
     * tkn_consumePurchase receives the token echoed by the consume callback, which consume
     * compares with the purchase's own token.
     */
    private ReentrantLock mutex_consumePurchase = new ReentrantLock();
    private Condition cv_consumePurchase = mutex_consumePurchase.newCondition();
    private BillingResult res_consumePurchase = null;
    private String tkn_consumePurchase = null;
    private boolean b_consumePurchase = false;
    /**
     * Acknowledgement returns no token, so this group keeps only a result slot.
     */
    private ReentrantLock mutex_acknowledgeSub = new ReentrantLock();
    private Condition cv_acknowledgeSub = mutex_acknowledgeSub.newCondition();
    private BillingResult res_acknowledgeSub = null;
    private boolean b_acknowledgeSub = false;
    /**
     * Each flag gates one MyActivity.javaLogEventParam0 call and is cleared right after it, so
     * each of those events is sent at most once per instance.
     */
    private boolean use_arena2019_log1 = true;
    private boolean use_arena2019_log2 = true;
    private boolean use_arena2019_log3 = true;
    private boolean use_arena2019_log4 = true;
    private boolean use_arena2019_log5 = true;
    private boolean use_arena2019_log6 = true;
    private boolean use_arena2019_log7 = true;
    private boolean use_arena2019_log8 = true;
    private boolean use_arena2019_log9 = true;

    /**
     * Last exception message caught during consume or acknowledge; when non-empty it is preferred
     * as the text of the matching failure event.
     */
    private String use_arena2019_log2_msg = "";
    private String use_arena2019_log7_msg = "";
    private int test_int = 0;

    /**
     * Keeps only the application context, so no reference to an Activity passed as ctx is held.
     * Nothing connects until initialize is called.
     */
    public IabHelper2(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        logDebug("IabHelper2 created.");
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    /**
     * Errors and warnings always reach logcat with a fixed prefix, whatever mDebugLog says.
     */
    private void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    private void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }

    /**
     * The check-and-set runs under lockObject so two threads cannot both claim the slot; the
     * exception is thrown after leaving the monitor. Example: while reconnect() holds the slot,
     * flagStartAsync("launchPurchaseFlow()") throws an IllegalStateException naming both
     * operations.
     */
    private void flagStartAsync(String operation) {
        boolean busy = false;
        String busyOperation = "";
        synchronized (lockObject) {
            if (mAsyncInProgress) {
                busyOperation = mAsyncOperation;
                busy = true;
            } else {
                mAsyncOperation = operation;
                mAsyncInProgress = true;
                logDebug("IabHelper2 : flagStartAsync() start operation: " + operation);
            }
        }
        if (busy) {
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation(" + busyOperation + ") is in progress.");
        }
    }

    /**
     * Clears the slot whatever its state; a call with nothing in progress is logged as an error
     * but still resets both fields.
     */
    private void flagEndAsync() {
        synchronized (lockObject) {
            if (!mAsyncInProgress) {
                logError("IabHelper2 : flagEndAsync() error: no op in progress!");
            }
            logDebug("IabHelper2 : flagEndAsync() end operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * The only way for code outside the class to clear the slot; launchPurchaseFlow, and
     * queryInventoryAsync on its success and IabException paths, leave it held.
     */
    public void flagEndAsyncPublic(String callerInfo) {
        logDebug("IabHelper2 : flagEndAsyncPublic() public call from caller: " + callerInfo);
        flagEndAsync();
    }

    /**
     * Refreshes the cached flag from isReady() before testing, so it reflects the client's present
     * state. Setup is tested first, so when both conditions fail the "not initialized" message is
     * the one thrown. The first connection failure also sends one event. With mBillingClient null,
     * as before initialize or after dispose, isReady() raises NullPointerException before either
     * test.
     */
    private void checkSetupDone(String operation) throws IllegalStateException {
        mBillingClientConnected = mBillingClient.isReady();
        logDebug("checkSetupDone() : mSetupDone = " + mSetupDone
                + ", mBillingClientConnected = " + mBillingClientConnected + "."
        );
        if (!mSetupDone) {
            logError("checkSetupDone() : Illegal state for operation ("
                    + operation + "): IabHelper2 is not initialized.");
            throw new IllegalStateException("IabHelper2 is not initialized. Can't perform operation: " + operation);
        }
        if (!mBillingClientConnected) {
            if (use_arena2019_log1) {
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "Billing client not connected", "Op = " + operation, 0);
                use_arena2019_log1 = false;
            }
            throw new IllegalStateException("IabHelper2 is not connected. Can't perform operation: " + operation);
        }
    }

    /**
     * Receives the setup outcome: the billing response code, or ERROR when reading the result
     * threw.
     */
    public interface OnIabInitializeFinishedListener {
        public void onIabInitializeFinished(IabResult result);
    }

    /**
     * Builds the client with pending one-time purchases enabled and this object as purchase
     * listener, then starts connecting. Both connection callbacks move to the UI thread of
     * MyActivity.getActivity() before touching state. Only an OK setup probes subscription support
     * and marks the helper set up; a non-OK code still reaches the listener and leaves mSetupDone
     * false, so initialize may be called again.
     */
    public void initialize(final OnIabInitializeFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IabHelper2 initialize() failed : already initialized.");
        logDebug("initialize() : start");
        mBillingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only refreshes the cached flag; no reconnection starts here, and reconnect() is
                // the public way to rebuild the client.
                Activity activity = MyActivity.getActivity();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("initialize() : Billing service disconnected.");
                        mBillingClientConnected = mBillingClient.isReady();
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Activity activity = MyActivity.getActivity();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("initialize() : Billing service connected.");
                        // This defaults to ERROR so it has a failure value
                        // if reading the result throws.
                        int code = BillingClient.BillingResponseCode.ERROR;
                        try {
                            code = billingResult.getResponseCode();
                            logDebug("initialize() code = " + code + ", msg = " + billingResult.getDebugMessage());
                            if (code == BillingClient.BillingResponseCode.OK) {
                                // Subscription support is probed on each successful setup; a
                                // non-OK answer makes queryInventory skip subscriptions and
                                // launchPurchaseFlow refuse them.
                                BillingResult responseSubscriptions = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                                int codeSubscriptions = responseSubscriptions.getResponseCode();
                                logDebug("initialize() subscr code = " + codeSubscriptions + ", msg = " + responseSubscriptions.getDebugMessage());
                                if (codeSubscriptions == BillingClient.BillingResponseCode.OK) {
                                    mSubscriptionsSupported = true;
                                } else {
                                    logDebug("initialize() subscriptions NOT AVAILABLE : " + getResponseDesc(codeSubscriptions));
                                    mSubscriptionsSupported = false;
                                }
                                mSetupDone = true;
                                mBillingClientConnected = true;
                            } else {
                                logDebug("initialize() code not OK : " + getResponseDesc(code));
                            }
                        } catch (Exception e) {
                            // An exception reports ERROR and returns early, so the listener is
                            // called once on either path of this callback.
                            if (listener != null) {
                                listener.onIabInitializeFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Exception while IabHelper2 initialize()"));
                            }
                            e.printStackTrace();
                            return;
                        }
                        if (listener != null) {
                            listener.onIabInitializeFinished(new IabResult(code, "Initialize finished."));
                        }
                    }
                });
            }
        });
    }

    /**
     * Dispose of object, releasing resources.
     **/
    public void dispose() {
        logDebug("dispose()");
        // mSetupDone is cleared before the client goes away, so later operations fail in
        // checkSetupDone; afterwards isBillingClientConnected returns false and initialize may run
        // again.
        mSetupDone = false;
        if (mBillingClient != null) {
            logDebug("dispose() : Unbinding from service.");
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mBillingClientConnected = false;
    }

    /**
     * Rebuilds the client from scratch: claims the async slot, returning quietly if another
     * operation holds it, disposes the old client and starts a new connection. The slot is
     * released only from a connection callback, so no other operation can start until the service
     * answers. On OK it restores the set-up state and resets reconnectTry.
     */
    public void reconnect() {
        try {
            flagStartAsync("reconnect()");
        } catch (Exception e) {
            logError("reconnect() : can't do, async in progress, exit...");
            return;
        }
        reconnectTry++;
        // Past the limit the attempt still proceeds; only a single event is logged per instance.
        // Example: with reconnectTryMax 10, the eleventh counted attempt without a reset sends the
        // event and then reconnects anyway.
        if (reconnectTry > reconnectTryMax) {
            if (use_arena2019_log5) {
                logError("reconnect() : reach max try = " + reconnectTryMax);
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "Billing client not connected", "Max try = " + reconnectTryMax, 0);
                use_arena2019_log5 = false;
            }
        }
        logDebug("reconnect() : try " + reconnectTry);
        // dispose clears mSetupDone, so checkSetupDone rejects operations until the new connection
        // reports OK; a non-OK setup leaves it cleared.
        dispose();
        mBillingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Activity activity = MyActivity.getActivity();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("reconnect() : Billing service disconnected.");
                        // Disconnect also releases the slot, so a later reconnect can be
                        // attempted.
                        flagEndAsync();
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Activity activity = MyActivity.getActivity();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("reconnect() : Billing service connected.");
                        int code = BillingClient.BillingResponseCode.ERROR;
                        try {
                            code = billingResult.getResponseCode();
                            logDebug("reconnect() code = " + code + ", msg = " + billingResult.getDebugMessage());
                            if (code == BillingClient.BillingResponseCode.OK) {
                                // Support is probed again only when it was not already known to be
                                // supported, so a true value survives reconnects.
                                if (!mSubscriptionsSupported) {
                                    BillingResult responseSubscriptions = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                                    int codeSubscriptions = responseSubscriptions.getResponseCode();
                                    logDebug("reconnect() subscr code = " + codeSubscriptions + ", msg = " + responseSubscriptions.getDebugMessage());
                                    if (codeSubscriptions == BillingClient.BillingResponseCode.OK) {
                                        mSubscriptionsSupported = true;
                                    } else {
                                        logDebug("reconnect() subscriptions NOT AVAILABLE : " + getResponseDesc(codeSubscriptions));
                                        mSubscriptionsSupported = false;
                                    }
                                }
                                mSetupDone = true;
                                mBillingClientConnected = true;
                                reconnectTry = 0;
                                if (use_arena2019_log6) {
                                    MyActivity.javaLogEventParam0("troubleshootingArena2019", "Billing client not connected", "Reconnect success", 0);
                                    use_arena2019_log6 = false;
                                }
                            } else {
                                logDebug("reconnect() code not OK : " + getResponseDesc(code));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on OK, non-OK and exception alike, so the slot claimed by
                            // reconnect is always released once setup answers.
                            flagEndAsync();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called by the client with the outcome of a purchase flow. On OK, purchases whose signature
     * fails are dropped. Example: three purchases with one bad signature give OK with the other
     * two; three bad give IABHELPER_VERIFICATION_FAILED with null; an empty list gives OK with an
     * empty list. Non-OK codes, including USER_CANCELED, give that code with null purchases. The
     * async slot is not released here.
     */
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        IabResult result;
        try {
            checkSetupDone("onPurchasesUpdated()");
            int code = billingResult.getResponseCode();
            logDebug("onPurchasesUpdated() code = " + code + ", msg = " + billingResult.getDebugMessage());
            if (code == BillingClient.BillingResponseCode.OK) {
                logDebug("onPurchasesUpdated() : code OK");
                // A null list with an OK code is reported as ERROR instead of an empty success.
                if (purchases != null) {
                    List<Purchase> verifiedPurchases = new ArrayList<>();
                    boolean verificationFailed = false;
                    for (Purchase purchase : purchases) {
                        if (purchase == null) continue;
                        String purchaseSignature = purchase.getSignature();
                        String purchaseData = purchase.getOriginalJson();
                        if (Security.verifyPurchase(mSignatureBase64, purchaseData, purchaseSignature)) {
                            verifiedPurchases.add(purchase);
                        } else {
                            logWarn("Purchase signature verification **FAILED**. Not adding item.");
                            logDebug("   Purchase data: " + purchaseData);
                            logDebug("   Signature: " + purchaseSignature);
                            verificationFailed = true;
                        }
                    }
                    // Only when every non-null purchase failed is the whole update a failure; a
                    // mix keeps the verified subset and the OK code.
                    if (verificationFailed && verifiedPurchases.isEmpty()) {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                        purchases = null;
                    } else {
                        result = new IabResult(code, "Purchases Updated.");
                        purchases = verifiedPurchases;
                    }
                } else {
                    logError("onPurchasesUpdated() code OK , purchases == null");
                    result = new IabResult(BillingClient.BillingResponseCode.ERROR, "Null purchases.");
                    purchases = null;
                }
            } else {
                if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                    logDebug("onPurchasesUpdated() : code USER_CANCELED");
                    result = new IabResult(code, "User canceled.");
                } else {
                    logDebug("onPurchasesUpdated() code not OK : " + getResponseDesc(code));
                    result = new IabResult(code, "Result code error " + getResponseDesc(code));
                }
                purchases = null;
            }
        } catch (Exception e) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Exception while IabHelper2 onPurchasesUpdated()"), null);
            }
            e.printStackTrace();
            return;
        }
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result, purchases);
        }
    }

    /**
     * Blocks the calling thread until the client's purchase query for one product type answers,
     * then adds each purchase that passes signature verification to inv. Returns ERROR if no
     * result was captured, OK when the list is null, otherwise the response code, forced to ERROR
     * if any signature failed even though valid purchases were already added. Example: two
     * purchases with the second bad leave the first in inv and return ERROR.
     */
    private int queryPurchasesAsync(final Inventory inv, String type) {
        logDebug("queryPurchasesAsync() start, item type: " + type);
        int result = BillingClient.BillingResponseCode.ERROR;
        boolean verificationFailed = false;
        BillingResult billingResult = null;
        List<Purchase> purchaseHistory = null;
        try {
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> start (lock...)");
            // Locking before the request keeps the callback from storing its result until this
            // thread is inside await(), which releases the lock. ReentrantLock also lets a
            // callback run synchronously on this thread; it then clears the flag before the loop,
            // and the wait is skipped.
            mutex_queryPurchases.lock();
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> start (locked)");
            b_queryPurchases = true;

            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(type).build();
            mBillingClient.queryPurchasesAsync(
                params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchaseHistory) {
                        try {
                            logDebug("@@@ -> onQueryPurchasesResponse() -> start (lock...)");
                            mutex_queryPurchases.lock();
                            logDebug("@@@ -> onQueryPurchasesResponse() -> start (locked)");
                            res_queryPurchases = billingResult;
                            prc_queryPurchases = purchaseHistory;
                        } catch (Exception e) {
                            logError("Exception while IabHelper2 queryPurchasesAsync() @@@ -> onQueryPurchasesResponse()");
                            e.printStackTrace();
                        } finally {
                            // Clearing the flag and signalling in finally wakes the waiter even
                            // when the callback throws; the waiter then finds whatever slots were
                            // filled.
                            b_queryPurchases = false;
                            logDebug("@@@ -> onQueryPurchasesResponse() -> finish (signal)");
                            cv_queryPurchases.signal();
                            logDebug("@@@ -> onQueryPurchasesResponse() -> finish (unlock)");
                            mutex_queryPurchases.unlock();
                        }
                    }
                }
            );

            long waitStart = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            // Re-checking the flag absorbs spurious wakeups; await() has no timeout, so the thread
            // waits until the callback arrives, and an interrupt ends in the catch with null
            // results.
            while (b_queryPurchases) {
                logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> wait in (unlock)");
                cv_queryPurchases.await();
                long waitMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - waitStart;
                logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> wait out (lock) duration ms = " + waitMs);
            }
            billingResult = res_queryPurchases;
            purchaseHistory = prc_queryPurchases;
        } catch (Exception e) {
            logError("Exception while IabHelper2 queryPurchasesAsync()");
            e.printStackTrace();
        } finally {
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> finish (unlock)");
            // Slots are reset before unlocking so the next query starts from null.
            res_queryPurchases = null;
            prc_queryPurchases = null;
            mutex_queryPurchases.unlock();
        }

        // Null here means no callback result was captured, for example after an interrupted wait;
        // ERROR makes queryInventory throw.
        if (billingResult == null) {
            logError("queryPurchasesAsync() : @NonNull billingResult empty, exit...");
            return result;
        }
        // A null purchase list counts as success with nothing added to inv.
        if (purchaseHistory == null) {
            logDebug("queryPurchasesAsync() : @Nullable purchaseHistory empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        result = billingResult.getResponseCode();
        logDebug("queryPurchasesAsync() code = " + result + ", msg = " + billingResult.getDebugMessage());
        if (result == BillingClient.BillingResponseCode.OK && purchaseHistory != null) {
            for (Purchase purchase : purchaseHistory) {
                if (purchase != null) {
                    // Record ownership and token
                    String purchaseSignature = purchase.getSignature();
                    String purchaseData = purchase.getOriginalJson();
                    boolean verificationOK = Security.verifyPurchase(mSignatureBase64, purchaseData, purchaseSignature);
                    if (verificationOK) {
                        inv.addPurchaseProduct(purchase);
                    } else {
                        logWarn("Purchase signature verification **FAILED**. Not adding item.");
                        logDebug("   Purchase data: " + purchaseData);
                        logDebug("   Signature: " + purchaseSignature);
                        verificationFailed = true;
                    }
                }
            }
        } else {
            logDebug("queryPurchasesAsync() code not OK : " + getResponseDesc(result));
        }
        // One failed signature turns the whole query into ERROR, which makes queryInventory abort.
        if (verificationFailed) result = BillingClient.BillingResponseCode.ERROR;
        logDebug("queryPurchasesAsync() end");
        return result;
    }

    /**
     * Requests details for every product already owned in inv for this type plus moreSkus, each
     * tagged with type, and adds each returned ProductDetails to inv. Owned products must already
     * be in inv, since they seed the list; duplicates are not removed. Example: owned [a] and
     * moreSkus [a, b] send a, a, b. An empty list returns OK without any request.
     */
    private int queryProductDetails(String type, final Inventory inv, List<String> moreSkus) {
        logDebug("queryProductDetails() start, item type: " + type);
        List<String> skuList = new ArrayList<> ();
        skuList.addAll(inv.getAllOwnedProducts(type));
        if (moreSkus != null) {
            skuList.addAll(moreSkus);
        }
        if (skuList.size() == 0) {
            logDebug("queryProductDetails() : productList empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String product : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType(type)
                    .build());
        }
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(productList);

        int result = BillingClient.BillingResponseCode.ERROR;
        BillingResult billingResult = null;
        List<ProductDetails> skuDetails = null;
        try {
            logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> start (lock...)");
            mutex_queryProductDetails.lock();
            logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> start (locked)");
            b_queryProductDetails = true;
            mBillingClient.queryProductDetailsAsync(
                params.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable QueryProductDetailsResult productDetailsResult) {
                        try {
                            logDebug("@@@ -> onProductDetailsResponse() -> start (lock...)");
                            mutex_queryProductDetails.lock();
                            logDebug("@@@ -> onProductDetailsResponse() -> start (locked)");
                            res_queryProductDetails = billingResult;
                            // A null productDetailsResult throws here; the BillingResult stored
                            // just above stays, the list slot stays null, and the method later
                            // returns OK with no details added.
                            sku_queryProductDetails = productDetailsResult.getProductDetailsList();
                        } catch (Exception e) {
                            logError("Exception while IabHelper2 queryProductDetails() @@@ -> onProductDetailsResponse()");
                            e.printStackTrace();
                        } finally {
                            b_queryProductDetails = false;
                            logDebug("@@@ -> onProductDetailsResponse() -> finish (signal)");
                            cv_queryProductDetails.signal();
                            logDebug("@@@ -> onProductDetailsResponse() -> finish (unlock)");
                            mutex_queryProductDetails.unlock();
                        }
                    }
                }
            );

            long waitStart = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_queryProductDetails) {
                logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> wait in (unlock)");
                cv_queryProductDetails.await();
                long waitMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - waitStart;
                logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> wait out (lock) duration ms = " + waitMs);
            }
            billingResult = res_queryProductDetails;
            skuDetails = sku_queryProductDetails;
        } catch (Exception e) {
            logError("Exception while IabHelper2 queryProductDetails()");
            e.printStackTrace();
        } finally {
            logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> finish (unlock)");
            res_queryProductDetails = null;
            sku_queryProductDetails = null;
            mutex_queryProductDetails.unlock();
        }

        if (billingResult == null) {
            logError("queryProductDetails() : @NonNull billingResult empty, exit...");
            return result;
        }
        if (skuDetails == null) {
            logDebug("queryProductDetails() : @NonNull skuDetails empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        result = billingResult.getResponseCode();
        logDebug("queryProductDetails() code = " + result + ", msg = " + billingResult.getDebugMessage());
        // Details are added only on OK; a non-OK code is returned for queryInventory to turn into
        // an exception.
        if (result == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails productDetails : skuDetails) {
                inv.addProductDetails(productDetails);
            }
        } else {
            logDebug("queryProductDetails() code not OK : " + getResponseDesc(result));
        }
        logDebug("queryProductDetails() end");
        return result;
    }

    /**
     * Queries the inventory. This will query all owned items from the server,
     * as well as information on additional skus, if specified.
     * This method may block or take long to execute. Do not call from a UI thread.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc.) will be queried as well as purchase information.
     * @param moreSkus additional PRODUCT IDs to query information on, regardless of ownership.
     *                 Ignored if null or if querySkuDetails is false.
     * @throws IabException if a problem occurs while refreshing the inventory.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Passes null for the subscription list, which the three-argument form never reads.
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /**
     * Queries the inventory. This will query all owned items from the server, as well as
     * information on additional skus, if specified. This method may block or take long to execute.
     * Do not call from a UI thread.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc.) will be queried as well
     *                        as purchase information.
     * @param moreItemSkus additional PRODUCT IDs to query information on, regardless of ownership,
     *                 for both items and subscriptions.
     *                 Ignored if null or if querySkuDetails is false.
     * @param moreSubsSkus not used.
     * @throws IabException if a problem occurs while refreshing the inventory.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        try {
            checkSetupDone("queryInventory()");
            logDebug("queryInventory() : queryPurchases() [ProductType.INAPP]");
            Inventory inv = new Inventory();
            // Owned one-time purchases come first because queryProductDetails builds its request
            // from the products already recorded in inv.
            int r = queryPurchasesAsync(inv, BillingClient.ProductType.INAPP);
            if (r != BillingClient.BillingResponseCode.OK) {
                throw new IabException(r, "Error refreshing inventory [ProductType.INAPP] (querying owned items).");
            }
            if (querySkuDetails) {
                logDebug("queryInventory() : queryProductDetails() [ProductType.INAPP]");
                r = queryProductDetails(BillingClient.ProductType.INAPP, inv, moreItemSkus);
                if (r != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(r, "Error refreshing inventory [ProductType.INAPP] (querying prices of items).");
                }
            }
            // With subscriptions unsupported the inventory holds only one-time items and no
            // subscription request is made.
            if (mSubscriptionsSupported) {
                logDebug("queryInventory() : queryPurchases() [ProductType.SUBS]");
                r = queryPurchasesAsync(inv, BillingClient.ProductType.SUBS);
                if (r != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(r, "Error refreshing inventory [ProductType.SUBS] (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    logDebug("queryInventory() : queryProductDetails() [ProductType.SUBS]");
                    // The same moreItemSkus list is sent here too, each id now tagged as a
                    // subscription product.
                    r = queryProductDetails(BillingClient.ProductType.SUBS, inv, moreItemSkus);
                    if (r != BillingClient.BillingResponseCode.OK) {
                        throw new IabException(r, "Error refreshing inventory [ProductType.SUBS] (querying prices of subscriptions).");
                    }
                }
            }
            return inv;
        } catch (Exception e) {
            // Any Exception raised in the block is rethrown as an IabException with code ERROR,
            // keeping the original as its cause.
            throw new IabException(BillingClient.BillingResponseCode.ERROR, "Exception while IabHelper2 queryInventory()", e);
        }
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Runs queryInventory on a new thread and posts the result to a Handler bound to the calling
     * thread's Looper, so the listener runs on that thread; the no-argument Handler constructor
     * needs the caller to have a Looper. Missing setup or a held slot logs and returns without
     * calling the listener. The slot is released here only on an unexpected exception, which also
     * skips the listener; after success or IabException the listener runs with the slot still
     * held.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        try {
            checkSetupDone("queryInventoryAsync()");
            flagStartAsync("queryInventoryAsync()");
        } catch (Exception e) {
            logError("Exception while IabHelper2 queryInventoryAsync() -> checkSetupDone()");
            return;
        }
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            public void run() {
                // Starts as success; an IabException replaces it with the exception's result and
                // leaves inv null.
                IabResult result = new IabResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                } catch (Exception ex) {
                    flagEndAsync();
                    return;
                }
                logDebug("queryInventoryAsync() " + getResponseDesc(result.getResponse()) + ", inv = " + inv);
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        })).start();
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, List<Purchase> purchases);
    }

    /**
     * Defaults extraData to an empty string; the next overload fixes the type to one-time product.
     */
    public void launchPurchaseFlow(Activity act, ProductDetails productDetails, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, productDetails, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity act, ProductDetails productDetails, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, productDetails, BillingClient.ProductType.INAPP, requestCode, listener, extraData);
    }

    /**
     * Subscription counterpart of launchPurchaseFlow, with extraData defaulting to an empty
     * string.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, ProductDetails productDetails, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchSubscriptionPurchaseFlow(act, productDetails, requestCode, listener, "");
    }

    public void launchSubscriptionPurchaseFlow(Activity act, ProductDetails productDetails, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, productDetails, BillingClient.ProductType.SUBS, requestCode, listener, extraData);
    }

    /**
     * Checks setup, claims the async slot, records the listener for onPurchasesUpdated and starts
     * the billing UI for one product. A missing setup or a held slot reaches the listener as
     * ERROR, and a subscription on a device without subscription support as ITEM_UNAVAILABLE. Once
     * claimed, the slot stays held on every path, including the early return and the catch.
     */
    private void launchPurchaseFlow(Activity act, ProductDetails productDetails, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            checkSetupDone("launchPurchaseFlow()");
            flagStartAsync("launchPurchaseFlow()");
            boolean isSubscription = itemType.equals(BillingClient.ProductType.SUBS);
            if (isSubscription && !mSubscriptionsSupported) {
                IabResult r = new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Subscriptions are not available.");
                if (listener != null) listener.onIabPurchaseFinished(r, null);
                return;
            }
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            String selectedOfferToken = "";
            // Picks the first offer with a non-null offer id that differs from its base plan id
            // and has a non-null token. Example: offers [entry with null offer id, intro offer
            // with token T] select T. Without such an offer the first entry's token is used below.
            if (isSubscription) {
                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                if (offers != null && !offers.isEmpty()) {
                    for (int i=0; i<offers.size(); i++) {
                        ProductDetails.SubscriptionOfferDetails sd = offers.get(i);
                        if (sd != null) {
                            String basePlanId = sd.getBasePlanId();
                            String offerId = sd.getOfferId();
                            if (offerId != null) {
                                if (basePlanId != null && offerId.equals(basePlanId)) {
                                    continue;
                                }
                                selectedOfferToken = sd.getOfferToken();
                                if (selectedOfferToken != null) {
                                    break;
                                } else {
                                    selectedOfferToken = "";
                                }
                            }
                        }
                    }
                }
            }
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
            params.setProductDetails(productDetails);
            if (!selectedOfferToken.isEmpty()) {
                params.setOfferToken(selectedOfferToken);
            } else if (isSubscription) {
                // Fallback for subscriptions without a qualifying offer: the first offer entry. A
                // null or empty offer list throws here and ends in the catch as ERROR; one-time
                // products need no offer token.
                params.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(params.build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            // The flow's result comes back through onPurchasesUpdated, which reports to the
            // mPurchaseListener set above.
            mBillingClient.launchBillingFlow(act, billingFlowParams);
        } catch (Exception e) {
            logError("Exception while launchPurchaseFlow() for sku = " + productDetails);
            e.printStackTrace();
            IabResult r = new IabResult(BillingClient.BillingResponseCode.ERROR, "Failed to launchPurchaseFlow() -> mBillingClient.launchBillingFlow()");
            if (listener != null) listener.onIabPurchaseFinished(r, null);
        }
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * results pairs with purchases and resultsSub with purchasesSub, index by index.
     */
    public interface OnConsumeMultiFinishedListener {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results, List<Purchase> purchasesSub, List<IabResult> resultsSub);
    }

    /**
     * Consumes one purchase; when setup is missing it logs and returns without calling the
     * listener. The subscription list handed on is null.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        try {
            checkSetupDone("consumeAsync()");
        } catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, null, listener, null);
    }

    /**
     * Consume-only batch: an empty acknowledgement list is passed, so resultsSub comes back empty.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        try {
            checkSetupDone("consumeAsync()");
        } catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        final List<Purchase> purchasesSub = new ArrayList<>();
        consumeAsyncInternal(purchases, purchasesSub, null, listener);
    }

    /**
     * Consumes purchases and acknowledges purchasesSub in one background batch; a setup failure
     * returns silently without calling the listener.
     */
    public void consumeAsync(final List<Purchase> purchases, final List<Purchase> purchasesSub, final OnConsumeMultiFinishedListener listener) {
        try {
            checkSetupDone("consumeAsync()");
        } catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        consumeAsyncInternal(purchases, purchasesSub, null, listener);
    }

    /**
     * Claims the async slot on the caller's thread, so a held slot throws IllegalStateException
     * straight to the caller, then consumes and acknowledges on a new thread. Each item gets
     * exactly one result, in list order, and a failure never stops the rest. Example: purchases
     * [a, b, c] with b failing give results [OK, b's error, OK].
     */
    private void consumeAsyncInternal(final List<Purchase> purchases, final List<Purchase> purchasesSub, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener) {
        flagStartAsync("consumeAsyncInternal()");
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList();
                final List<IabResult> resultsSub = new ArrayList();
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BillingClient.BillingResponseCode.OK, "Successful consume of sku: " + purchase.getProducts().get(0)));
                        logDebug("consumeAsyncInternal() consumed sku: " + purchase.getProducts().get(0));
                    } catch (IabException ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        results.add(ex.getResult());
                    } catch (Exception ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        results.add(new IabResult(BillingClient.BillingResponseCode.ERROR, "Exception error: " + ex.getMessage()));
                    }
                }
                for (Purchase purchase : purchasesSub) {
                    try {
                        acknowledge(purchase);
                        resultsSub.add(new IabResult(BillingClient.BillingResponseCode.OK, "Successful acknowledge of sku: " + purchase.getProducts().get(0)));
                        logDebug("consumeAsyncInternal() acknowledge sku: " + purchase.getProducts().get(0));
                    } catch (IabException ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        resultsSub.add(ex.getResult());
                    } catch (Exception ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        resultsSub.add(new IabResult(BillingClient.BillingResponseCode.ERROR, "Exception error: " + ex.getMessage()));
                    }
                }
                // Released before posting, so a listener running on the calling thread can start
                // the next operation without finding the slot busy.
                flagEndAsync();
                if (singleListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // The single-listener form reports only the first purchase and its
                            // result.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                    });
                }
                if (multiListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            multiListener.onConsumeMultiFinished(purchases, results, purchasesSub, resultsSub);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Blocking consume of one one-time purchase. Rejects items whose type is not INAPP and
     * purchases without a token, then waits for the consume callback with the same lock, condition
     * and flag pattern as the queries. Returns normally on OK and throws IabException otherwise,
     * apart from slow errors handled below.
     */
    private void consume(Purchase itemInfo) throws IabException {
        String proudctId = itemInfo.getProducts().get(0);
        logDebug("consume() sku = " + proudctId);
        checkSetupDone("consume()");

        String itemType = Inventory.getPurchaseTypeProduct(itemInfo);
        if (!itemType.equals(BillingClient.ProductType.INAPP)) {
            logError("consume() : Items of type '" + itemType + "' can't be consumed.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR, "Items of type '" + itemType + "' can't be consumed.");
        }
        String token = itemInfo.getPurchaseToken();
        if (token == null || token.equals("")) {
            logError("consume() : can't consume " + proudctId + ". No token.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR, "PurchaseInfo is missing token for sku: " + proudctId + " " + itemInfo);
        }
        int failCode = BillingClient.BillingResponseCode.ERROR;
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        BillingResult billingResult = null;
        String tokenResult = null;
        // tm_ms adds the elapsed time measured at each wakeup, each measured from waitStart.
        // Example: one wakeup after 12000 ms gives 12000; wakeups at 3000 and 8000 ms give 11000.
        int tm_ms = 0;
        try {
            logDebug("consume() -> mBillingClient.consumeAsync() -> start (lock...)");
            mutex_consumePurchase.lock();
            logDebug("consume() -> mBillingClient.consumeAsync() -> start (locked)");
            b_consumePurchase = true;
            mBillingClient.consumeAsync(
                    params,
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                            try {
                                logDebug("@@@ -> onConsumeResponse() -> start (lock...)");
                                mutex_consumePurchase.lock();
                                logDebug("@@@ -> onConsumeResponse() -> start (locked)");
                                res_consumePurchase = billingResult;
                                tkn_consumePurchase = outToken;
                            } catch (Exception e) {
                                logError("Exception while IabHelper2 consume() @@@ -> onConsumeResponse()");
                                e.printStackTrace();
                                use_arena2019_log2_msg = e.getMessage();
                            } finally {
                                b_consumePurchase = false;
                                logDebug("@@@ -> onConsumeResponse() -> finish (signal)");
                                cv_consumePurchase.signal();
                                logDebug("@@@ -> onConsumeResponse() -> finish (unlock)");
                                mutex_consumePurchase.unlock();
                            }
                        }
                    }
            );
            long waitStart = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_consumePurchase) {
                logDebug("consume() -> mBillingClient.consumeAsync() -> wait in (unlock)");
                cv_consumePurchase.await();
                long waitMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - waitStart;
                tm_ms += waitMs;
                logDebug("consume() -> mBillingClient.consumeAsync() -> wait out (lock) duration ms = " + waitMs + " / " + tm_ms);
            }
            billingResult = res_consumePurchase;
            tokenResult = tkn_consumePurchase;
        } catch (Exception e) {
            logError("Exception while IabHelper2 consume()");
            e.printStackTrace();
            use_arena2019_log2_msg = e.getMessage();
        } finally {
            logDebug("consume() -> mBillingClient.consumeAsync() -> finish (unlock)");
            res_consumePurchase = null;
            tkn_consumePurchase = null;
            mutex_consumePurchase.unlock();
        }
        // Sends one failure event per instance saying why no response was captured: a caught
        // exception message first, otherwise which slot stayed null.
        if ((billingResult == null || tokenResult == null)
            && use_arena2019_log2
        ) {
            if (!use_arena2019_log2_msg.isEmpty())
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail", "Msg = " + use_arena2019_log2_msg, 0);
            else
            if (billingResult == null)
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail", "billingResult == null", 0);
            else
            if (tokenResult == null)
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail", "tokenResult == null", 0);
            use_arena2019_log2 = false;
        }
        if (billingResult == null) {
            logError("consume() : @NonNull billingResult empty, exit...");
            throw new IabException(failCode, "consume @NonNull billingResult empty.");
        }
        if (tokenResult == null) {
            logError("consume() : @NonNull tokenResult empty, exit...");
            throw new IabException(failCode, "consume @NonNull tokenResult empty.");
        }
        failCode = billingResult.getResponseCode();
        logDebug("consume() code = " + failCode + ", msg = " + billingResult.getDebugMessage());
        if (failCode == BillingClient.BillingResponseCode.OK) {
            // A token mismatch on OK is only logged; the consume still counts as successful.
            if (!tokenResult.equals(token)) {
                logError("consume() tokenResult (1) != (2) purchaseToken  : (1)=" + tokenResult + ", (2)=" + token);
            } else {
                logDebug("consume() successfully consumed sku: " + proudctId);
            }
        } else {
            logDebug("consume() Error consuming consuming sku " + proudctId + ". " + getResponseDesc(failCode));
            // Troubleshooting: a slow error response with the matching token is not treated as a failure
            if (tm_ms > 10000
            && tokenResult.equals(token)
            ) {
                logError("consume() troubleshooting sku: " + proudctId);
                if (use_arena2019_log4) {
                    MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Code", "tm=" + tm_ms + ", responseCode : " + failCode, 0);
                    use_arena2019_log4 = false;
                }
                // Example: an ITEM_NOT_OWNED response after 12000 ms with the matching token
                // becomes OK and the method returns; the same response after 2000 ms throws.
                failCode = BillingClient.BillingResponseCode.OK;
            }
        }
        if (failCode == BillingClient.BillingResponseCode.OK) {
            logDebug("consume() end");
            return;
        }
        // Only the first hard failure per instance is sent as an event; every hard failure still
        // throws.
        if (use_arena2019_log3) {
            MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail", "tm=" + tm_ms + ", responseCode : " + failCode, 0);
            use_arena2019_log3 = false;
        }
        throw new IabException(failCode, "consume() Error consuming sku " + proudctId);
    }

    /**
     * Blocking acknowledgement of one purchase, used by consumeAsyncInternal for the subscription
     * list. Unlike consume it checks no product type, only the token. Same waiting pattern; OK
     * returns, anything else throws, apart from slow errors handled below.
     */
    private void acknowledge(Purchase itemInfo) throws IabException {
        String proudctId = itemInfo.getProducts().get(0);
        logDebug("acknowledge() sku = " + proudctId);
        checkSetupDone("acknowledge()");

        String token = itemInfo.getPurchaseToken();
        if (token == null || token.equals("")) {
            logError("acknowledge() : can't acknowledge " + proudctId + ". No token.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR, "PurchaseInfo is missing token for sku: " + proudctId + " " + itemInfo);
        }
        int failCode = BillingClient.BillingResponseCode.ERROR;
        BillingResult billingResult = null;
        int tm_ms = 0;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        try {
            logDebug("acknowledge() -> mBillingClient.consumeAsync() -> start (lock...)");
            mutex_acknowledgeSub.lock();
            logDebug("acknowledge() -> mBillingClient.consumeAsync() -> start (locked)");
            b_acknowledgeSub = true;
            mBillingClient.acknowledgePurchase(
                    params,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            try {
                                logDebug("@@@ -> onAcknowledgePurchaseResponse() -> start (lock...)");
                                mutex_acknowledgeSub.lock();
                                logDebug("@@@ -> onAcknowledgePurchaseResponse() -> start (locked)");
                                res_acknowledgeSub = billingResult;
                            } catch (Exception e) {
                                logError("Exception while IabHelper2 consume() @@@ -> onAcknowledgePurchaseResponse()");
                                e.printStackTrace();
                                use_arena2019_log7_msg = e.getMessage();
                            } finally {
                                b_acknowledgeSub = false;
                                logDebug("@@@ -> onAcknowledgePurchaseResponse() -> finish (signal)");
                                cv_acknowledgeSub.signal();
                                logDebug("@@@ -> onAcknowledgePurchaseResponse() -> finish (unlock)");
                                mutex_acknowledgeSub.unlock();
                            }
                        }
                    }
            );
            long waitStart = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_acknowledgeSub) {
                logDebug("acknowledge() -> mBillingClient.consumeAsync() -> wait in (unlock)");
                cv_acknowledgeSub.await();
                long waitMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - waitStart;
                tm_ms += waitMs;
                logDebug("acknowledge() -> mBillingClient.consumeAsync() -> wait out (lock) duration ms = " + waitMs + " / " + tm_ms);
            }
            billingResult = res_acknowledgeSub;
        } catch (Exception e) {
            logError("Exception while IabHelper2 consume()");
            e.printStackTrace();
            use_arena2019_log7_msg = e.getMessage();
        } finally {
            logDebug("acknowledge() -> mBillingClient.consumeAsync() -> finish (unlock)");
            res_acknowledgeSub = null;
            mutex_acknowledgeSub.unlock();
        }
        // Sends one failure event per instance when no result was captured, preferring a caught
        // exception message as its text.
        if (billingResult == null
                && use_arena2019_log7
        ) {
            if (!use_arena2019_log7_msg.isEmpty())
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail2", "Msg = " + use_arena2019_log7_msg, 0);
            else
            if (billingResult == null)
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail2", "billingResult == null", 0);
            use_arena2019_log7 = false;
        }
        if (billingResult == null) {
            logError("acknowledge() : @NonNull billingResult empty, exit...");
            throw new IabException(failCode, "acknowledge @NonNull billingResult empty.");
        }
        failCode = billingResult.getResponseCode();
        logDebug("acknowledge() code = " + failCode + ", msg = " + billingResult.getDebugMessage());
        if (failCode == BillingClient.BillingResponseCode.OK) {
            logDebug("acknowledge() successfully acknowledged sku: " + proudctId);
        } else {
            logDebug("acknowledge() Error acknowledge sku " + proudctId + ". " + getResponseDesc(failCode));
            // Troubleshooting: a slow error response is not treated as a failure
            if (tm_ms > 10000) {
                logError("acknowledge() troubleshooting sku: " + proudctId);
                if (use_arena2019_log8) {
                    MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Code2", "tm=" + tm_ms + ", responseCode : " + failCode, 0);
                    use_arena2019_log8 = false;
                }
                // Example: an error response after 15000 ms becomes OK; there is no token to
                // compare, since acknowledgement returns none.
                failCode = BillingClient.BillingResponseCode.OK;
            }
        }
        if (failCode == BillingClient.BillingResponseCode.OK) {
            logDebug("acknowledge() end");
            return;
        }
        // Only the first hard failure per instance is sent as an event; every hard failure still
        // throws.
        if (use_arena2019_log9) {
            MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail2", "tm=" + tm_ms + ", responseCode : " + failCode, 0);
            use_arena2019_log9 = false;
        }
        throw new IabException(failCode, "acknowledge() Error acknowledge sku " + proudctId);
    }

    /**
     * Maps billing response codes to readable labels used only in log text. Any other value, such
     * as 9 or IABHELPER_VERIFICATION_FAILED, yields "Code <n> : unknown". Example: 4 gives "Code 4
     * : ITEM_UNAVAILABLE".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case -3:
                return "Code -3 : SERVICE_TIMEOUT";
            case -2:
                return "Code -2 : FEATURE_NOT_SUPPORTED";
            case -1:
                return "Code -1 : SERVICE_DISCONNECTED";
            case 0:
                return "Code 0 : OK";
            case 1:
                return "Code 1 : USER_CANCELED";
            case 2:
                return "Code 2 : SERVICE_UNAVAILABLE";
            case 3:
                return "Code 3 : BILLING_UNAVAILABLE";
            case 4:
                return "Code 4 : ITEM_UNAVAILABLE";
            case 5:
                return "Code 5 : DEVELOPER_ERROR";
            case 6:
                return "Code 6 : ERROR (undefined)";
            case 7:
                return "Code 7 : ITEM_ALREADY_OWNED";
            case 8:
                return "Code 8 : ITEM_NOT_OWNED";
            default:
                return "Code " + code + " : unknown";
        }
    }

    /**
     * Reads the slot fields without taking lockObject; an empty string means nothing is in
     * progress.
     */
    public String getAsyncOperation() {
        return mAsyncOperation;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Reflects the last setup or reconnect probe; false before any successful setup.
     */
    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void setDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * False before setup or after dispose; otherwise asks the client directly and, when it is
     * ready, resets reconnectTry so the next reconnect counts from one.
     */
    public boolean isBillingClientConnected() {
        if (mBillingClient == null || !mSetupDone) return false;
        boolean connected = mBillingClient.isReady();
        if (connected) reconnectTry = 0;
        return connected;
    }

    /**
     * Fire-and-forget acknowledgement, separate from the blocking acknowledge(): no setup check,
     * no async slot and no result for the caller. The response is only logged, with Log.d
     * regardless of mDebugLog. Before initialize or after dispose it does nothing.
     */
    public void acknowledgePurchase(@NonNull final Purchase purchase) {
        if (mBillingClient == null) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(mDebugTag, "acknowledgePurchase: " + response + " " + debugMessage);
            }
        });
    }
}
