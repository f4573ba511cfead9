// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.banner): BannerAdView.
// A plain view sized from its BannerAdSize; a filled load paints it one solid colour, an
// impression is reported once the loaded banner is attached to a window, a click reports a click.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;

public class BannerAdView extends View {
    private static final int PLACEHOLDER_COLOR = 0xFFFFCC00;

    private BannerAdSize adSize;
    private BannerAdEventListener listener;
    private ImpressionData loadedAd;
    private boolean impressionReported;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loadedAd != null && listener != null) {
                postMain(() -> {
                    if (listener != null) listener.onAdClicked();
                });
            }
        });
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public BannerAdSize getAdSize() {
        return adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        YandexAds.load(request, "banner", ad -> {
            if (destroyed) return;
            loadedAd = ad;
            impressionReported = false;
            requestLayout();
            invalidate();
            if (listener != null) listener.onAdLoaded();
            reportImpressionIfShown();
        }, error -> {
            if (destroyed) return;
            if (listener != null) listener.onAdFailedToLoad(error);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        loadedAd = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loadedAd != null) canvas.drawColor(PLACEHOLDER_COLOR);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpressionIfShown();
    }

    private void reportImpressionIfShown() {
        if (loadedAd == null || impressionReported || listener == null || !isAttachedToWindow()) return;
        impressionReported = true;
        ImpressionData ad = loadedAd;
        postMain(() -> {
            if (listener != null) listener.onImpression(ad);
        });
    }

    private static void postMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
