// Stand-in for the Android device that starts the game: launches MyActivity in Robolectric (its
// Android host here) as the launcher would (create, start, resume), keeps the main looper running
// in real time for some seconds (-Dlaunch.seconds, default 6), prints the log, then exits.
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsatix.mahjongvillage.MyActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws InterruptedException {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MyActivity.class).setup();
        // Looper time and real time advance together, 100 ms a step, and then the run ends, unlike
        // a device.
        long steps = Long.getLong("launch.seconds", 6) * 10;
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
