// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.banner): BannerAdSize.
// An inline size: the given width, and the tallest standard banner height (50, 60 or 90 dp for
// widths from 320, 468 or 728 dp) that fits under the given maximum height.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    private final int widthDp;
    private final int heightDp;
    private final float density;

    private BannerAdSize(int widthDp, int heightDp, float density) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.density = density;
    }

    public static BannerAdSize inline(Context context, int widthDp, int maxHeightDp) {
        int heightDp = widthDp >= 728 ? 90 : widthDp >= 468 ? 60 : 50;
        heightDp = Math.max(0, Math.min(heightDp, maxHeightDp));
        return new BannerAdSize(Math.max(0, widthDp), heightDp,
                context.getResources().getDisplayMetrics().density);
    }

    public int getWidthInPixels(Context context) {
        return Math.round(widthDp * density(context));
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * density(context));
    }

    // Without a context the density the size was made with is used.
    private float density(Context context) {
        return context != null ? context.getResources().getDisplayMetrics().density : density;
    }
}
