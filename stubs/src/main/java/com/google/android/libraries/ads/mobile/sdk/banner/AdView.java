// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.banner):
// a plain view that, once a load fills, takes its request's AdSize and draws one solid colour.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import java.util.concurrent.atomic.AtomicInteger;

public class AdView extends View {
    private static final String TAG = "MobileAds";
    private static final int PLACEHOLDER_COLOR = 0xFF3C8C3C;

    private final AtomicInteger loads = new AtomicInteger();
    private volatile boolean destroyed;
    private BannerAd bannerAd;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Answers on the main looper: CANCELLED if the view was destroyed or loaded again meanwhile,
     * NO_FILL if a test had set the ad unit to no fill when the load was made, otherwise a
     * placeholder banner.
     */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        final int load = loads.incrementAndGet();
        final String adUnitId = request.getAdUnitId();
        final boolean noFill = MobileAds.isNoFill(adUnitId);
        Log.i(TAG, "banner load: " + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || load != loads.get()) {
                Log.i(TAG, "banner load cancelled: " + adUnitId);
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.CANCELLED,
                        "The load of ad unit " + adUnitId + " was cancelled."));
                return;
            }
            if (noFill) {
                Log.i(TAG, "banner no fill: " + adUnitId);
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.NO_FILL,
                        "No ad to show for ad unit " + adUnitId + "."));
                return;
            }
            BannerAd ad = new BannerAd(request.getAdSize());
            bannerAd = ad;
            Log.i(TAG, "banner loaded: " + adUnitId + " " + ad.getAdSize());
            requestLayout();
            invalidate();
            callback.onAdLoaded(ad);
            reportImpressionIfShown();
        });
    }

    public void destroy() {
        Log.i(TAG, "banner destroyed");
        destroyed = true;
        bannerAd = null;
        requestLayout();
        invalidate();
    }

    /** An impression counts once per banner, when it is filled and on screen. */
    private void reportImpressionIfShown() {
        final BannerAd ad = bannerAd;
        if (ad == null || ad.impressionReported || !isShown()) {
            return;
        }
        ad.impressionReported = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "banner impression");
            ad.reportImpression();
        });
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) {
            reportImpressionIfShown();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        BannerAd ad = bannerAd;
        if (ad == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        setMeasuredDimension(
                resolveSize(ad.getAdSize().getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(ad.getAdSize().getHeightInPixels(getContext()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bannerAd != null) {
            canvas.drawColor(PLACEHOLDER_COLOR);
        }
    }
}
