// Stand-in for the Amazon APS AdMob adapter (com.amazon.admob_adapter): APSAdMobCustomEvent.
// Only the class the app keys its APS extras bundle by in the ad request; it does nothing here.
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent {
}
