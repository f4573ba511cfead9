package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Android (Robolectric) creates, starts and resumes MyActivity, as README's start does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * True when any line of the tag contains text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void launchStartsTheGameAndItsServices() throws InterruptedException {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view sits in a wrapper that is the content's first child, not directly in the
        // content view.
        assertSame(content.getChildAt(0), activity.getGLSurfaceView().getParent());
        assertSame(activity, MyActivity.getActivity());
        assertNotNull(activity.mHelper);
        assertNotNull(activity.mFirebaseRemoteConfig);

        // The main looper keeps running in real time, as on a device, past the 4 s timer.
        for (int i = 0; i < 45; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        // Each service logs when it finishes, and all must finish within the 4.5 s loop above.
        assertTrue(logged("FirebaseApp", "initialized"));
        assertTrue(logged("MahjongArena", "onConsentInfoUpdateSuccess"));
        assertTrue(logged("MahjongArena", "FirebaseRemoteConfig Fetch Success"));
        assertTrue(logged("FirebaseRemoteConfig", "Activated"));
        assertTrue(logged("MahjongArena", "VillageTimer end"));
        // The watcher pings the game, and a running looper is no stall.
        assertTrue(logged("cocos2dcpp", "cppPingPongAnr"));
        assertFalse(logged("GAv4", "ANR_Watcher"));
        // A launch that did not come from a notification answers -1.
        assertEquals(-1, MyActivity.launchNotificationID());
    }
}
