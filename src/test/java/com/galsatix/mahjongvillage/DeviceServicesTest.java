package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import ntp.NtpServer;

/** Saves, preferences, network time, links, device helpers, ANR watcher. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    /**
     * Counts the lines of the analytics tag "GAv4" that contain text, so a check can tell a single
     * report from a repeated one.
     */
    private static long hits(String text) {
        return ShadowLog.getLogsForTag("GAv4").stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Replaces the whole file. For the ASCII saves used here, the UTF-8 byte length equals the
     * character length passed as size.
     */
    private static void write(String path, String text) throws IOException {
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The counters are shared by every watcher of the JVM: the pings' own entries clear them. */
    private static void resetWatcher() {
        MyActivity.anrPingPongReceive("GL ping pong");
        MyActivity.anrPingPongReceiveUIthread("UI ping pong");
    }

    @Test
    public void backupKeepsTheEnginesSaves() throws IOException {
        Robolectric.buildActivity(MyActivity.class).setup();
        write(MyActivity.cppGetSavePath(), "{\"level\":12}");
        write(MyActivity.cppGetOpponentSavePath(), "{\"rating\":1450}");

        // The size argument must equal the file's length: {"level":12} is 12 characters and
        // {"rating":1450} is 15.
        MyActivity.javaBackupSave(12);
        MyActivity.javaBackupOpponentSave(15);
        assertEquals("{\"level\":12}", MyActivity.javaLoadBackupSave());
        assertEquals("{\"rating\":1450}", MyActivity.javaLoadBackupOpponentSave());
        assertEquals(0, hits("ErrorSave"));
    }

    @Test
    public void backupRefusesEmptyBlankOrMislengthSaves() throws IOException {
        Robolectric.buildActivity(MyActivity.class).setup();
        String save = MyActivity.cppGetSavePath();
        write(save, "abc");
        // Three characters with size 3 is accepted. This backup is the one every refusal below
        // must leave in place.
        MyActivity.javaBackupSave(3);

        write(save, "abcd");
        MyActivity.javaBackupSave(3);
        // Four characters against size 3 is refused and reported once as a length mismatch.
        assertEquals(1, hits("&ec=ErrorSave2, &ea=save backup, data.length() != size"));
        write(save, "   ");
        MyActivity.javaBackupSave(3);
        // Whitespace of the right length is refused as empty data, not as a mismatch.
        assertEquals(1, hits("&ec=ErrorSave2, &ea=save backup empty data"));
        write(save, "");
        MyActivity.javaBackupSave(0);
        // An empty file with size 0 has its own message, ending at "empty,".
        assertEquals(1, hits("&ec=ErrorSave2, &ea=save backup empty,"));
        // None of the three refusals replaced the first backup.
        assertEquals("abc", MyActivity.javaLoadBackupSave());

        write(MyActivity.cppGetOpponentSavePath(), "xy");
        MyActivity.javaBackupOpponentSave(3);
        // The opponent save reports with its own "(opponent)" suffix. With no accepted backup,
        // loading answers "".
        assertEquals(1, hits("&ea=save backup, data.length() != size (opponent)"));
        assertEquals("", MyActivity.javaLoadBackupOpponentSave());
    }

    @Test
    public void preferencesAreStoredAndReadBack() {
        Robolectric.buildActivity(MyActivity.class).setup();
        // An unset key answers the caller's default.
        assertEquals(4, MyActivity.javaGetSharedPrefsInt("tutorial_step", 4));
        MyActivity.javaSetSharedPrefsInt("tutorial_step", 9);
        assertEquals(9, MyActivity.javaGetSharedPrefsInt("tutorial_step", 4));

        // Privacy is needed until privacy_policy_needed is stored as 0.
        assertTrue(MyActivity.javaPrivacyNeed());
        MyActivity.javaSetSharedPrefsInt("privacy_policy_needed", 0);
        assertFalse(MyActivity.javaPrivacyNeed());
    }

    @Test
    public void networkTimeComesFromTheTimeServerAndIsCarriedOnBetweenQueries() throws Exception {
        // The first query only starts a request and answers 0. The loop then polls for up to 5 s
        // (50 × 100 ms).
        NtpServer.start();
        assertEquals(0, MyActivity.getNetworkTime());
        long time = 0;
        for (int i = 0; i < 50 && time == 0; i++) {
            Thread.sleep(100);
            time = MyActivity.getNetworkTime();
        }
        // The answer must be within 2 s of the host clock.
        assertEquals(Instant.now().getEpochSecond(), time, 2);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Between server queries the answer is the last server time plus elapsed clock time: 3 s
        // later it is time + 3.
        assertEquals(time + 3, MyActivity.getNetworkTime());
        // Past 5 s the server is asked again: its own time, not time + 6.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        long asked = MyActivity.getNetworkTime();
        assertEquals(Instant.now().getEpochSecond(), asked, 2);
        assertTrue(asked < time + 6);

        // A server that stops answering leaves the last answer carried on.
        NtpServer.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertEquals(asked + 6, MyActivity.getNetworkTime());
    }

    @Test
    public void linksAndSharingStartTheirIntents() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The second argument is percent-encoded (space as %20, & as %26) and appended to the base
        // unchanged.
        MyActivity.javaOpenUrl("https://example.com/search?q=", "mahjong & tiles");
        assertEquals("https://example.com/search?q=mahjong%20%26%20tiles",
                shadow.getNextStartedActivity().getDataString());
        MyActivity.javaOpenPromo("https://example.com/promo");
        assertEquals("https://example.com/promo", shadow.getNextStartedActivity().getDataString());
        // Rating opens the store's market scheme with this package's id.
        MyActivity.javaCallRateGame();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadow.getNextStartedActivity().getDataString());

        MyActivity.javaContactUs("no ads");
        // Contact goes through a chooser, and the mail intent is the chooser's EXTRA_INTENT.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The status argument ends the mail body after "Status: ".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nStatus: no ads"));

        MyActivity.javaInviteToArena();
        ShadowActivity.IntentForResult invite = shadow.getNextStartedActivityForResult();
        // The result must come back with request code 1004. A RESULT_OK result then calls the
        // game's reward once the main looper runs.
        assertEquals(1004, invite.requestCode);
        Intent share = invite.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("details?id=" + activity.getPackageName()));
        shadow.receiveResult(invite.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("cocos2dcpp").stream()
                .anyMatch(l -> l.msg.equals("cppInviteToArenaReward()")));
    }

    @Test
    public void deviceHelpersAnswerFromTheDevice() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        MyActivity.makeToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        MyActivity.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        shadowOf(activity).setCurrentFocus(activity.getGLSurfaceView());
        MyActivity.setKeyboardView(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        MyActivity.setKeyboardView(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        MyActivity.javaSetOrientation(MyActivity.ScreenOrientation.LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(MyActivity.javaIsTelevision());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Answers the active network's ConnectivityManager type, or -1 when no network is active.
        assertEquals(cm.getActiveNetworkInfo().getType(), MyActivity.getNetworkState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, MyActivity.getNetworkState());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        // The Android ID is returned exactly as stored.
        assertEquals("5f3a9c", MyActivity.getNumber());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        assertTrue(MyActivity.is_en_us());
        Locale.setDefault(Locale.UK);
        assertFalse(MyActivity.is_en_us());
        // Restores the default locale so later tests in this JVM keep it.
        Locale.setDefault(locale);

        DisplayMetrics device = activity.getResources().getDisplayMetrics();
        DisplayMetrics metrics = MyActivity.getDisplayMetrics(activity);
        // The metrics are always given as landscape, the longer side as width: a 320×470 screen
        // reports 470×320.
        assertEquals(Math.max(device.widthPixels, device.heightPixels), metrics.widthPixels);
        assertEquals(Math.min(device.widthPixels, device.heightPixels), metrics.heightPixels);
        assertEquals(device.heightPixels, MyActivity.getVisibleFrameHeight());

        // These values come from the test build's manifest.
        assertEquals("1.0", MyActivity.javaGetVersion());
        assertEquals(1, MyActivity.javaGetVersionCode());
        assertSame(activity, MyActivity.javaGetActivity());
    }

    @Test
    public void slowStartAndStalledLooperAreReportedOnce() throws InterruptedException {
        // Watchers left by earlier tests in this JVM share the counters: let them report and end.
        for (int before = -1; before != MyActivity.anr_watcher_info.totalUI; Thread.sleep(400))
            before = MyActivity.anr_watcher_info.totalUI;
        resetWatcher();
        ShadowLog.clear();

        Robolectric.buildActivity(MyActivity.class).setup();
        // State 2 is the value the slow-start report carries as &el=2.
        MyActivity.javaSetValue(0, 2);
        // A running looper answers the pings past 4.25 s; the start timer reports the slow start.
        for (int i = 0; i < 45; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(0, hits("&ea=ANR_Watcher"));
        assertTrue(hits("&ec=slowLoading, &ea=state, &el=2") > 0);
        MyActivity.javaSetValue(0, -1);

        // From here the main looper is never idled, so the pings go unanswered and the report
        // comes no sooner than 3.5 s.
        long stalled = Instant.now().toEpochMilli();
        for (int i = 0; i < 60 && hits("&ea=ANR_Watcher") == 0; i++)
            Thread.sleep(100);
        assertTrue(Instant.now().toEpochMilli() - stalled >= 3500);
        // Waiting another 0.5 s checks that the stall is reported once, not on every watcher tick.
        Thread.sleep(500);
        // The report carries the app-age bucket, the counter pairs and the last text each ping
        // left.
        assertEquals(1, hits("&ec=troubleshootingArena2019, &ea=ANR_Watcher, "
                + "&el=[TimeApp < 1 min.], [RV=0,0], [INT=0,0], [BNR=0,1], Msg1=UI ping pongMsg2=GL ping pong"));
        assertEquals(1, hits("&ea=ANR_Watcher"));
        // Clears the shared counters so watchers from later tests start from zero.
        resetWatcher();
    }
}
