// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded): Reward.
// The amount and type a closed placeholder rewarded ad grants.
package com.yandex.mobile.ads.rewarded;

/**
 * Yandex's getAmount and getType are absent.
 */
public final class Reward {
    private final int amount;
    private final String type;

    Reward(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
