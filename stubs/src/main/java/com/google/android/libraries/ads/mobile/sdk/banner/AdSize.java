// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.banner):
// a banner size in dp: the standard sizes, and anchored adaptive sizes computed from a width and the display.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private static final int MIN_ADAPTIVE_HEIGHT = 50;
    private static final int MAX_ANCHORED_HEIGHT = 90;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Width in dp as given; the height keeps the 320x50 aspect ratio, at least 50 dp and at most
     * 90 dp or 15% of the display height, whichever is less.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int cap = Math.min(MAX_ANCHORED_HEIGHT, fifteenPercentOfDisplayHeight(context));
        return new AdSize(width, adaptiveHeight(width * 50f / 320f, cap));
    }

    /**
     * Width in dp as given; the height keeps the 320x100 aspect ratio, at least 50 dp and at most
     * 15% of the display height.
     */
    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, adaptiveHeight(width * 100f / 320f, fifteenPercentOfDisplayHeight(context)));
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    private static int fifteenPercentOfDisplayHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density * 0.15f);
    }

    private static int adaptiveHeight(float byAspectRatio, int cap) {
        int height = Math.min(Math.round(byAspectRatio), cap);
        return Math.max(MIN_ADAPTIVE_HEIGHT, height);
    }
}
