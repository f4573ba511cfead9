/*
 * Loads and shows rewarded video ads and rotates through a prioritised list of ad units when loads
 * fail. ReloadRewarded starts a load, and its callbacks move to the UI thread and end in
 * CompleteLoadRewarded or CompleteLoadRewardedWithError. The failure path may start the next load
 * through RewardedAdLoaded. ShowRewarded plays the held ad, and the reward, dismiss and fail
 * callbacks all end in CompleteShowRewarded, which reports a verified reward to native code and
 * starts the next load. Two remote boolean flags, read on every load, choose among the special
 * unit, the multi-unit rotation and the single S1 unit.
 */
package com.galsatix.mahjongvillage;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ads3RewardedVideo {

  /**
   * Keys of remote boolean flags, read through MyActivity.tagManager_getBoolean each time they are
   * needed, so a changed flag takes effect on the next load or retry.
   */
  private static final String AD_MULTIPLE        = "rewarded_multiple_requests";
  private static final String AD_SPECIAL_REMOTE  = "arena_single_rewarded";
  private static final String AD_ID_RV_DEBUG     = "ca-app-pub-3940256099942544/5224354917";
  private static final String AD_ID_RV_S1        = "YOUR_REWARDED_AD_UNIT_ID_S1";
  private static final String AD_ID_RV_S2        = "YOUR_REWARDED_AD_UNIT_ID_S2";
  private static final String AD_ID_RV_S3        = "YOUR_REWARDED_AD_UNIT_ID_S3";
  private static final String AD_ID_RV_SPECIAL   = "YOUR_REWARDED_AD_UNIT_ID_SPECIAL";

  private static final String TAG = MyActivity.TAG + "_rv3";
  /**
   * Rotation order: index 0 (S3) is tried first, and higher indexes come later in the same
   * rotation.
   */
  private final List<String> CurrentList = Arrays.asList(AD_ID_RV_S3, AD_ID_RV_S2, AD_ID_RV_S1);
  /**
   * Rotation window size, at most 3 slots; it is 3 with the current list.
   */
  private final int NROT = Math.min(CurrentList.size(), 3);
  private final long REQUEST_TIMEOUT = 60000;
  private final long REQUEST_TIMEOUT_SHORT = 5000;
  /**
   * Milliseconds from System.nanoTime of the last allowed CheckReload; 0 means none has been
   * allowed yet.
   */
  private       long LAST_TIME_REQUEST = 0;
  private       Timer TIMER_CHECK_RELOAD = null;

  private RewardedAd rewarded = null;
  /**
   * Atomic because CanShowRewarded may read it off the UI thread, while the other state fields are
   * changed from UI-thread runnables.
   */
  private final AtomicBoolean rewardedLoaded = new AtomicBoolean(false);
  private boolean rewardedLoading = false;
  private boolean rewardedShowStart = false;
  /**
   * Offset inside the rotation window, advanced on each failed load and reset to 0 on success.
   */
  private int rewardedLocalId = 0;
  /**
   * Window start. It moves toward 0 after a success and grows after a full window of no-fill
   * failures.
   */
  private int rewardedStartId = 0;

  private void LogPaidEvent(AdValue adValue) {
    MyActivity.logPaidEvent(adValue, "Rewarded", MyActivity.rewardedInfo);
  }

  @SuppressWarnings("SameParameterValue")
  public void CheckReload() {
    MyActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Monotonic milliseconds, so changes to the wall clock do not affect the throttle.
        final long next_time = System.nanoTime()/1000000;
        // Allows at most one check per 60000 ms. The timestamp is updated even when the check
        // below does nothing.
        if (LAST_TIME_REQUEST != 0 && next_time <= LAST_TIME_REQUEST+REQUEST_TIMEOUT) {
          Log.i(TAG, "CheckReload() rewarded - wait " + (LAST_TIME_REQUEST + REQUEST_TIMEOUT - next_time) + " ms...");
          return;
        } else {
          LAST_TIME_REQUEST = next_time;
        }
        Log.i(TAG, "CheckReload() rewarded");
        // Only reloads when no show is running, no load is pending and no ad is held.
        if (!rewardedShowStart && !rewardedLoading) {
          if (rewarded == null) ReloadRewarded();
        }
      }
    });
  }

  private void SetupCheckReloadAutoTimer() {
    if (TIMER_CHECK_RELOAD != null) {
      TIMER_CHECK_RELOAD.cancel();
      TIMER_CHECK_RELOAD = null;
    }
    final long next_time = System.nanoTime()/1000000;
    long timer_time = REQUEST_TIMEOUT;
    // Example: a request at 100000 ms and now 130000 gives 30000 ms, while now 158000 gives 2000,
    // raised to 5000. Once the window has passed it is 5000, and with no request yet it is 60000.
    if (LAST_TIME_REQUEST != 0) {
      if (next_time <= LAST_TIME_REQUEST+REQUEST_TIMEOUT) {
        timer_time = LAST_TIME_REQUEST+REQUEST_TIMEOUT-next_time;
        if (timer_time < REQUEST_TIMEOUT_SHORT) timer_time = REQUEST_TIMEOUT_SHORT;
        else if (timer_time > REQUEST_TIMEOUT) timer_time = REQUEST_TIMEOUT;
      } else timer_time = REQUEST_TIMEOUT_SHORT;
    }
    TIMER_CHECK_RELOAD = new Timer();
    TIMER_CHECK_RELOAD.schedule(new TimerTask() {
      @Override
      public void run() {
        // The timer fires on its own thread and hops to the GL thread, and CheckReload then hops
        // to the UI thread.
        MyActivity.getActivity().runOnGLThread(new Runnable() {
          @Override
          public void run() {
            CheckReload();
          }
        });
      }
    }, timer_time);
    Log.i(TAG, "SetupCheckReloadAutoTimer() rewarded to " + timer_time + " ms.");
  }

  private void ReloadRewarded() {
    if (rewardedLoading) {
      Log.i(TAG, "ReloadRewarded() : rewarded loading already in progress!");
      return;
    }
    final MyActivity context = MyActivity.getActivity();
    final boolean is_special_id = MyActivity.tagManager_getBoolean(AD_SPECIAL_REMOTE);
    final boolean is_multiple = MyActivity.tagManager_getBoolean(AD_MULTIPLE);
    // Computed before the branches reset the counters. Example: start 0 and local 1 pick index 1
    // (S2), and the min keeps it inside the list.
    final int list_index = Math.min(rewardedStartId+rewardedLocalId, CurrentList.size()-1);
    String request_id = null;
    // The special-unit flag takes precedence. Both single-unit paths restart the rotation from its
    // first slot.
    if (is_special_id) {
      rewardedStartId = 0;
      rewardedLocalId = 0;
      request_id = AD_ID_RV_SPECIAL;
    } else if (is_multiple) {
      request_id = CurrentList.get(list_index);
    } else {
      rewardedStartId = 0;
      rewardedLocalId = 0;
      request_id = AD_ID_RV_S1;
    }
    Log.i(TAG, "ReloadRewarded() : special ID remote = " + is_special_id);
    Log.i(TAG, "ReloadRewarded() : multiple requests = " + is_multiple);
    Log.i(TAG, "ReloadRewarded() : rewarded start ID = " + rewardedStartId);
    Log.i(TAG, "ReloadRewarded() : rewarded local ID = " + rewardedLocalId);
    // Marks the load as pending and drops any held ad before the asynchronous load, so
    // CheckReload, ShowRewarded and a second ReloadRewarded see a consistent state.
    rewardedLoading = true;
    rewardedLoaded.set(false);
    rewarded = null;
    MyActivity.RV_AdLoading = true;
    RewardedAd.load(context.getAdRequest(MyActivity.AdType.REWARDED, request_id), new AdLoadCallback<RewardedAd>() {
      @Override
      public void onAdLoaded(RewardedAd ad) {
        Log.i(TAG, "ReloadInterstitial() -> onAdLoaded()");
        final RewardedAd rad = ad;
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            CompleteLoadRewarded(rad);
          }
        });
        // Completion is posted to the UI thread so all state changes happen there.
        AdLoadCallback.super.onAdLoaded(ad);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError adError) {
        final int error_code = adError.getCode().getValue();
        // Only NO_FILL counts as a retryable failure for moving the rotation window, and other
        // error codes only advance the local slot.
        boolean is_no_fill = (adError.getCode() == LoadAdError.ErrorCode.NO_FILL);
        Log.i(TAG, "ReloadRewarded() -> onAdFailedToLoad() : " + adError.getMessage());
        Log.i(TAG, "ReloadRewarded() -> onAdFailedToLoad() : code = " + error_code);
        final boolean is_retry = is_no_fill;
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            CompleteLoadRewardedWithError(is_retry);
          }
        });
        AdLoadCallback.super.onAdFailedToLoad(adError);
      }
    });
  }

  private void CompleteLoadRewarded(RewardedAd rad) {
    // After a success the next rotation starts one slot earlier, favouring lower indexes.
    rewardedStartId = Math.max(rewardedStartId-1, 0);
    rewardedLocalId = 0;
    Log.i(TAG, "CompleteLoadRewarded() : next rewardedStartId = " + rewardedStartId);
    MyActivity.RV_AdLoading = false;
    rewardedLoading = false;
    rewardedLoaded.set(true);
    rewarded = rad;
    // Attaches the shared event callback so that dismiss, show failure and paid events reach this
    // object.
    rewarded.setAdEventCallback(eventCallback);
    // Stores the ad source name for later use by LogPaidEvent.
    MyActivity.rewardedInfo = rewarded.getResponseInfo().getLoadedAdSourceResponseInfo().getName();
    RewardedAdLoaded(true, false);
  }

  private void CompleteLoadRewardedWithError(@SuppressWarnings("SameParameterValue") boolean is_retry) {
    // Retry with the next ad unit while the rotation has not reached its last slot
    final boolean go_retry = (rewardedLocalId < NROT-1);
    if (is_retry) {
      if (rewardedLocalId >= NROT-1) {
        // CurrentList.size()-NROT is 0 with three units, so here the window start stays at 0.
        rewardedStartId = Math.min(rewardedStartId+1, CurrentList.size()-NROT);
        Log.i(TAG, "CompleteLoadRewardedWithError() : next rewardedStartId = " + rewardedStartId);
      }
    }
    if (rewardedLocalId >= NROT-1) rewardedLocalId = 0;
    else rewardedLocalId = Math.min(rewardedLocalId+1, NROT-1);
    Log.i(TAG, "CompleteLoadRewardedWithError() : next rewardedLocalId = " + rewardedLocalId);
    MyActivity.RV_AdLoading = false;
    rewardedLoading = false;
    rewardedLoaded.set(false);
    rewarded = null;
    RewardedAdLoaded(false, go_retry);
  }

  private void RewardedAdLoaded(boolean success, boolean request_retry) {
    Log.i(TAG, "RewardedAdLoaded(), success = " + success);
    final boolean is_multiple = MyActivity.tagManager_getBoolean(AD_MULTIPLE);
    Log.i(TAG, "RewardedAdLoaded(), multiple requests = " + is_multiple);
    // An immediate reload happens only after a failure, only with the multiple-requests flag set
    // at this moment, and only if the rotation has slots left. Otherwise CheckReload must start
    // the next load.
    if (!success) {
      if (is_multiple) {
        if (request_retry) {
          ReloadRewarded();
          Log.i(TAG, "RewardedAdLoaded() -> ReloadRewarded()");
        }
      }
    }
  }

  /**
   * Returns the flag read before CheckReloadAds runs, so a reload triggered by that call does not
   * change this result.
   */
  public boolean CanShowRewarded() {
    boolean ret = rewardedLoaded.get();
    MyActivity.getActivity().CheckReloadAds();
    return ret;
  }
  public void ShowRewarded() {
    MyActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Ignores the call while a show is in progress, so the ad is not shown twice.
        if (rewardedShowStart) {
          Log.i(TAG, "ShowRewarded() : already in show!");
          return;
        }
        if (rewardedLoading) {
          Log.i(TAG, "ShowRewarded() : rewarded is loading now...");
        }
        boolean is_ready = (rewarded != null);
        Log.i(TAG, "ShowRewarded() : isReady = " + is_ready);
        Log.i(TAG, "ShowRewarded() : ad start id = " + rewardedStartId);
        Log.i(TAG, "ShowRewarded() : ad local id = " + rewardedLocalId);
        // Set before showing, so that completion handlers know a show is in progress. Clearing it
        // in CompleteShowRewarded is what allows the next show.
        rewardedShowStart = true;
        MyActivity.RV_AdShowing = true;
        if (is_ready) {
          Log.i(TAG, "ShowRewarded() : run show...");
          MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              rewarded.show(MyActivity.getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                  Log.i(TAG, "ShowRewarded() -> onUserEarnedReward()");
                  CompleteShowRewarded(true);
                }
              });
            }
          });
        } else {
          Log.i(TAG, "ShowRewarded() : ERROR - AD is not ready!");
          // Without an ad the show fails at once. The completion still clears the show state and
          // starts a reload.
          CompleteShowRewarded(false);
        }
      }
    });
  }

  /**
   * Whichever of the reward, dismiss or fail callbacks arrives first resets the state and reloads.
   * Later calls find rewardedShowStart false and do nothing except pass on a verified reward.
   */
  private void CompleteShowRewarded(boolean is_verified) {
    if (is_verified) {
      // The reward is reported to native code on the GL thread, separately from the UI-thread
      // state reset below.
      MyActivity.getActivity().runOnGLThread(new Runnable() {
        @Override
        public void run() {
          MyActivity.cppRewardedVideoVerified();
        }
      });
    }
    if (rewardedShowStart) {
      rewardedShowStart = false;
      rewardedLoaded.set(false);
      rewarded = null;
      MyActivity.RV_AdShowing = false;
      ReloadRewarded();
    }
  }

  // === Callbacks ===============================================================================
  private RewardedAdEventCallback eventCallback = new RewardedAdEventCallback() {
    @Override
    public void onAdDismissedFullScreenContent() {
      Log.i(TAG, "rewarded fullScreenContentCallback() -> onAdDismissedFullScreenContent()");
      MyActivity.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Passes false because a dismissal itself grants nothing. The reward comes only through
          // onUserEarnedReward.
          CompleteShowRewarded(false);
        }
      });
      RewardedAdEventCallback.super.onAdDismissedFullScreenContent();
    }
    @Override
    public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
      Log.i(TAG, "rewarded fullScreenContentCallback() -> onAdFailedToShowFullScreenContent() : " + adError.getMessage());
      MyActivity.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          CompleteShowRewarded(false);
        }
      });
      RewardedAdEventCallback.super.onAdFailedToShowFullScreenContent(adError);
    }
    @Override
    public void onAdPaid(AdValue adValue) {
      RewardedAdEventCallback.super.onAdPaid(adValue);
      // Logs the paid event with the source name stored when this ad loaded.
      LogPaidEvent(adValue);
    }
  };
}
