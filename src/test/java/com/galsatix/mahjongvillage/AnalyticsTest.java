package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's events reach the GA tracker and Firebase Analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Counts the lines under tag that contain text; this is a substring match.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Params can be appended to event, e.g. "view_item, params={}", to match only the call without
     * params.
     */
    private static long firebase(String event) {
        return count("FA", "Logging event: name=" + event);
    }

    @Before
    public void start() {
        Robolectric.buildActivity(MyActivity.class).setup();
    }

    @Test
    public void eventsReachTheTrackerAndFirebase() {
        // Sent under category ErrorSave2; the bare ErrorSave never goes out.
        MyActivity.javaLogEventParam0("ErrorSave", "size", "12", 3);
        MyActivity.logEvent("Menu");
        MyActivity.logEventParam("Shop", "open", "diamonds");
        assertEquals(1, count("GAv4", "&t=event, &ec=ErrorSave2, &ea=size, &el=12, &ev=3}"));
        assertEquals(0, count("GAv4", "&ec=ErrorSave,"));
        // Without an action or label, 0 is sent for both and the value is 1.
        assertEquals(1, count("GAv4", "&ec=Menu, &ea=0, &el=0, &ev=1}"));
        assertEquals(1, count("GAv4", "&ec=Shop, &ea=open, &el=diamonds, &ev=1}"));

        MyActivity.javaSendEventFirebase("Spin", 5);
        // A negative value sends the event with no params.
        MyActivity.javaSendEventFirebase("Quit", -1);
        MyActivity.javaSendSubscriptionShow();
        MyActivity.javaSendDiamondShopOpen();
        MyActivity.javaSendBonusShopOpen();
        MyActivity.javaSendTicketsPurchased(2);
        MyActivity.javaSendBonusPurchased(4);
        MyActivity.javaSendLevelCompleteFirebase(7);
        assertEquals(1, count("FA", "name=Spin, params={value=5}"));
        assertEquals(1, count("FA", "name=Quit, params={}"));
        assertEquals(1, count("FA", "name=select_content, params={content_type=Dialog, item_id=Subscription}"));
        assertEquals(1, count("FA", "name=view_item_list, params={item_category=diamonds}"));
        assertEquals(1, count("FA", "name=view_item, params={item_category=bonus, item_id=bonus, item_name=bonus}"));
        assertEquals(1, count("FA", "name=spend_virtual_currency, params={item_name=tickets}"));
        assertEquals(1, count("FA", "name=spend_virtual_currency, params={item_name=bonus}"));
        assertEquals(1, count("FA", "name=level_up, params={level=7}"));
    }

    @Test
    public void leadsAndEachSubscriptionTierAreSentOnce() {
        MyActivity.javaSendGenerateLead();
        MyActivity.javaSendGenerateLead();
        MyActivity.javaSendGenerateLeadAlt();
        MyActivity.javaSendGenerateLeadAlt();
        // Repeated lead events are sent only once each.
        assertEquals(1, firebase("generate_lead"));
        assertEquals(1, firebase("view_item, params={}"));

        // While subscriptionStatus is 0, nothing is sent.
        MyActivity.javaSendSubscription();
        assertEquals(0, firebase("Subscription"));
        // Behind the purchase check: the tier a verified subscription gives.
        BillingHelper.subscriptionStatus = 2;
        MyActivity.javaSendSubscription();
        MyActivity.javaSendSubscription();
        BillingHelper.subscriptionStatus = 1;
        MyActivity.javaSendSubscription();
        MyActivity.javaSendSubscription();
        // Reset the static status so later tests start without a subscription.
        BillingHelper.subscriptionStatus = 0;
        assertEquals(1, firebase("Subscription, params={Type=Gold}"));
        assertEquals(1, firebase("Subscription, params={Type=Silver}"));
    }
}
