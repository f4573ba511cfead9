/*
 * Hosts the Cocos2d-x game in one Android activity and connects its native code to Java services:
 * static methods called from native code reach the live instance through a weak reference, and
 * results go back through native callbacks, usually posted to the GL thread. onCreate sets up
 * analytics, Play Games sign-in, the consent request, the remote-config fetch and a stall
 * watchdog. Ads start only after remote config has loaded and, when the remote consent check is
 * on, after consent is no longer needed; ad reloads also wait for both the adsCanShow flag and the
 * ads SDK callback. Config reads prefer activated remote-config keys and fall back to the Tag
 * Manager container. Tournament and real-time multiplayer calls go through the Tournament and
 * MultiplayerHelper objects, which are created after sign-in and driven by the Play Games room
 * listeners, and network time comes from NTP servers probed once in the background and then reused
 * with local extrapolation.
 */
package com.galsatix.mahjongvillage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdUtil;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.example.games.basegameutils.GameHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.lorbevio.mahjongarena.google.R;
import com.galsatix.ratings.ImageDownloadListener;
import com.galsatix.tournaments.Tournament;
import com.galsatix.tournaments.TournamentListener;
import com.galsatix.tournaments.UserImageDownloadListener;
import com.galsatix.tournaments.UserImageDownloader;
import com.vungle.ads.VunglePrivacySettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class MyActivity extends Cocos2dxActivity implements RoomUpdateListener, RoomStatusUpdateListener, RealTimeMessageReceivedListener {
    /**
     * Set in onCreate. Every static bridge method reaches the current instance through
     * getActivity, which reads this reference, so the static entry points depend on onCreate
     * having run.
     */
    public static WeakReference<MyActivity> mainActivity;
    /**
     * Loading state reported by native code through javaSetValue(0, v). It stays -1 until then,
     * and the four-second timer in onCreate logs slowLoading only when it is 0 or more.
     */
    private static int onStartState = -1;

    /**
     * Becomes true on the first adBannerLoaded call and is not cleared anywhere here.
     * changeBannerAdVisibility and changeBannerAdHeightPercent only act on the live banner once it
     * is true.
     */
    public static boolean adsShowed = false;
    /**
     * Set from the MobileAds initialisation callback. CheckReloadAds reloads interstitial and
     * rewarded ads only once this is true.
     */
    boolean MobileAdsInitialized = false;
    /**
     * Set before the initialisation thread starts, so a second initAdsSDK call made during
     * initialisation returns early instead of starting the SDKs twice.
     */
    boolean MobileAdsInitStarted = false;

    /**
     * Requested banner visibility, shared by the Yandex and the default ad paths.
     * createBannerAdView also writes it, so a recreated view keeps the last requested state.
     */
    public static boolean bannerAdVisible = true;
    /**
     * Custom banner height in dp, set by changeBannerAdHeightPercent. 0 means getAdHeight falls
     * back to the height of the current AdSize.
     */
    public static int bannerAdCustomHeight = 0;

    /**
     * Static, so initAdsSDK starts the Yandex SDK at most once per process, even across activity
     * instances. reloadBannerAdView and javaLoadYandexAds call initYandexSDK directly and do not
     * check this flag.
     */
    private static boolean adsSDKInitYandexCalled = false;

    /**
     * Both values are filled in onCreate from the launching intent extras. launchNotificationID
     * returns notificationID only when this flag is true, and -1 otherwise.
     */
    private static boolean launchedFromNotification;
    private static int notificationID;

    /**
     * Banner created by createAdView through startAd. ads_change_visibility acts on this view,
     * while the Ads3Banner path and the visibility calls of the banner API use adBannerView.
     */
    private AdView adView;

    /**
     * Banner view handed to Ads3Banner. recreateBannerAdView replaces it on each reload, and
     * onDestroy destroys it.
     */
    private AdView adBannerView;
    public static String bannerInfo = "";
    /**
     * Static, and set as soon as loadBannerAd_2 schedules the first load, three seconds before the
     * view exists. reloadBannerAdView uses it to choose between first creation and recreation.
     */
    public static boolean bannerAdLoaded = false;

    public static String interstitialInfo = "";
    public static String rewardedInfo = "";

    private YandexHelper yandexHelper = null;

    /**
     * Null until initTournament runs while signed in with tournaments enabled remotely;
     * multiplayerInited reports 0 while it is null. Several static bridge methods read it without
     * a null check.
     */
    public Tournament tournament;

    static {
        // Loads the native game library when the class is first initialised, before any of the
        // native methods declared below can be called.
        System.loadLibrary("cocos2dcpp");
    }

    public boolean fullVersion = false;
    public boolean patchedSaveFlag = false;

    public static String TAG = "MahjongArena";

    /**
     * Analytics tracker created in onCreate. javaLogEventParam0 sends every event hit through it.
     */
    private Tracker tracker;

    // Google Play Games sign-in helper
    GameHelper mHelper;

    /**
     * Compared by multiplayerNeedsUpdate with the remote multiplayer_version_minimum. For example,
     * a remote minimum of 4 makes that check true, and a missing key (read as 0) makes it false.
     */
    public static final int MULTIPLAYER_VERSION = 3;

    /**
     * Request codes for startActivityForResult. Of these, only REQUEST_INVITE_ARENA is acted on in
     * onActivityResult; the others only tag the screens that the Play Games intents open.
     */
    private static final int REQUEST_LEADERBOARD = 1001;
    private static final int REQUEST_ACHIEVEMENTS = 1002;
    private static final int REQUEST_QUESTS = 1003;
    private static final int REQUEST_INVITE_ARENA = 1004;


    /**
     * Read from the package info in onCreate. If the lookup fails, the name becomes an error text
     * and the code becomes 0.
     */
    static int versionCode;
    static String versionName;

    /**
     * Set only by a successful checkPlayerStats load. The playerStats getters return zeros while
     * it is null.
     */
    PlayerStats stats;

    public static TagManager tagManager;
    /**
     * Set after the Tag Manager container loads successfully. Remote-config activation calls
     * cppTagManagerResult again only when this is already true, so native code also hears about
     * the source that finishes second.
     */
    boolean tagManagerInited;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Save file paths are requested from native code on the first backup call and then reused.
     */
    private String savePath;
    private String savePathOpponent;
    /**
     * Keys under which the backups are stored in this activity's own preferences, through
     * getPreferences.
     */
    private static final String prefBackupSave = "prefBackupSave";
    private static final String prefBackupOpponentSave = "prefBackupOpponentSave";

    /**
     * Match data shared with native code through the static getters. initQuickMatch sets
     * lastLeague, and opponentScore feeds calculateRaiting for wins, losses and penalties.
     */
    public static int lastLeague = -1;
    public static int opponentScore = 1000;
    public static String opponentName = "opponent";
    public static String opponentHref = "default";
    /**
     * Rating thresholds from parseRating, expected in ascending order. getRatingVariant counts how
     * many of them a rating reaches, so an empty array always gives variant 0.
     */
    static int[] RatingRanges = {};
    /**
     * State shared between the watcher thread and the ping callbacks, and read or written only
     * under anrWatcherThreadLockObject. total counts milliseconds since the last GL-side reset,
     * totalUI counts them since the last UI-thread reset, and the two info strings hold the label
     * of the last ping for the report.
     */
    public static class ANR_WATCHER_INFO {
        /**
         * While true, the watcher stops advancing total, so a paused GL side is not reported.
         * totalUI keeps counting.
         */
        boolean pause = false;
        int total = 0;
        int totalUI = 0;
        String info = "[start anr watcher]";
        String infoUI = "[start anr watcher]";
    }
    public static ANR_WATCHER_INFO anr_watcher_info = new ANR_WATCHER_INFO();
    /**
     * Volatile so that a running watcher sees a newer watcher replace it and leaves its loop.
     */
    private static volatile Thread anrWatcherThread;
    private static final Object anrWatcherThreadLockObject = new Object();

    public static final boolean USE_SFS = false;
    static final int SFS_ENABLED = 0;
    static final boolean TRACE = false;
    static final boolean TRACE_QUEST = false;

    /**
     * Candidate servers in probe order. getNetworkTimeNTPFirstRun probes them from the start, and
     * NTP_INFO later holds their indices sorted by measured delay.
     */
    private static final String[] NTP_TIME_SERVER = {
            "time.google.com",
            "time.nist.gov",

            "0.pool.ntp.org",
            "0.uk.pool.ntp.org",
            "0.us.pool.ntp.org",
            "asia.pool.ntp.org",
            "europe.pool.ntp.org",
            "north-america.pool.ntp.org",
            "south-america.pool.ntp.org",
            "oceania.pool.ntp.org",
            "africa.pool.ntp.org",

            "ntp1.recro.ae",
            "ntp.amnic.net",
            "ts2.aco.net",
            "time.9r.com.au",
            "ntp1.unix-solutions.be",
            "ntp.bsdbg.net",
            "a.st1.ntp.br",
            "ntp1.torix.ca",
            "ntp1.as34288.net",
            "tock.ntp.infomaniak.ch",
            "ntp.shoa.cl",
            "ntp.gwadar.cn",
            "ntp.nic.cz",
            "ntps1-0.eecsit.tu-berlin.de",
            "ntp01.algon.dk",
            "clock2.infonet.ee",
            "minuto.roa.es",
            "ntp-p1.obspm.fr",
            "ntp1.speedwelshpool.com",
            "chronos.asda.gr",
            "stdtime.gov.hk",
            "ntp.sinuslink.hu",
            "1.ntp.axarva.net",
            "ntp-galway.hea.net",
            "ntp2.inrim.it",
            "ntp.nict.jp",
            "ntp.nic.kz",
            "ntp1.laukas.lt",
            "time.as43289.net",
            "ntp1.dyn.vranetworks.mx",
            "sesku.planeacion.net",
            "ntp0.nl.uu.net",
            "ntp2.xs4all.nl",
            "ntp.uit.no",
            "time.osoal.org.nz",
            "ntp1.stratum1.ru",
            "ntp3.vniiftri.ru",
            "ntp1.niiftri.irkutsk.ru",
            "ntp.sstf.nsk.ru",
            "vniiftri2.khv.ru",
            "time2.isu.net.sa",
            "sth1.ntp.se",
            "ntpmon.dcs1.biz",
            "time.ume.tubitak.gov.tr",
            "time.stdtime.gov.tw",
            "ntp5.leontp.com",
            "ntp2.wiktel.com"
    };
    /**
     * Timeout for one request. getNetworkTime raises it to 1000 ms for the first-run probe and
     * sets it back to NTP_TIMEOUT_MS_COMMON once that result has been taken.
     */
    private static int NTP_TIMEOUT_MS = 200;
    private static final int NTP_TIMEOUT_MS_COMMON = 200;
    /**
     * Minimum gap between real NTP queries. Calls that come within 5 s of the last successful
     * query are answered by extrapolating its result.
     */
    private static final long NTP_REQUEST_DELAY_MS = 5000;
    /**
     * The first run stops probing once this many servers have answered, so with 1 it stops at the
     * first server that succeeds.
     */
    private static final int NTP_MAX_WORKING_SERVERS = 1;
    /**
     * Index into the sorted NTP_INFO of the server to query next. It advances on each failed query
     * and wraps to 0 at NTP_NEXT_SERVER_MAX.
     */
    private static int NTP_NEXT_SERVER = 0;
    private static int NTP_NEXT_SERVER_MAX = 0;
    /**
     * Monotonic millisecond stamps taken from System.nanoTime for the last successful query and
     * the last extrapolation, plus the last known time in Unix seconds, where 0 means no time is
     * known yet.
     */
    private static long NTP_LAST_TIME_REQUEST = 0;
    private static long NTP_LAST_TIME_CALC = 0;
    private static long NTP_LAST_RESULT = 0;
    /**
     * The first getNetworkTime call clears this flag and starts the background probe.
     */
    private static boolean NTP_FIRST_RUN = true;
    private static Thread NTP_FIRST_RUN_THREAD;

    /**
     * Pairs a server's index with its probe delay in ms, so the list can be sorted fastest first
     * while keeping each entry's index into NTP_TIME_SERVER.
     */
    private static class NTP_SERVER_DELAY_INFO {
        public int ID = 0;
        public long MS = 0;
        public NTP_SERVER_DELAY_INFO(int id, long ms) {
            this.ID = id;
            this.MS = ms;
        }

    }

    private static NTP_SERVER_DELAY_INFO[] NTP_INFO;

    /**
     * Status and result published by the first-run thread and read by callers of getNetworkTime.
     * One lock guards both, so Set writes them together. Status is 0 before the probe, 1 while it
     * runs, 2 when a result is ready, and 3 once that result has been returned.
     */
    private static class NTP_SERVER_THREAD_STATUS {
        private int status = 0;
        private long result = 0;
        private java.util.concurrent.locks.ReentrantLock mutex = new java.util.concurrent.locks.ReentrantLock();
        public void Set(int status, long result) {
            this.mutex.lock();
            try {
                this.status = status;
                this.result = result;
            }
            finally{
                this.mutex.unlock();
            }
        }

        public int GetStatus()
        {
            this.mutex.lock();
            try {
                return this.status;
            }
            finally{
                this.mutex.unlock();
            }
        }

        public long GetResult() {
            this.mutex.lock();
            try {
                return this.result;
            }
            finally{
                this.mutex.unlock();
            }
        }
    }
    private static  NTP_SERVER_THREAD_STATUS NTP_FIRST_RUN_STATUS = new NTP_SERVER_THREAD_STATUS();

    /**
     * What onSignInSucceeded does after a user-initiated sign-in. It is set right after
     * beginUserInitiatedSignIn and reset to None after success or failure. ShowQuests has no
     * branch there, so it is only cleared.
     */
    enum ActionAfterLogin {
        None, ShowLeaderboards, ShowAchievements, SendLogin, ShowQuests
    }

    private ActionAfterLogin actionAfterLogin = ActionAfterLogin.None;

    /**
     * Ensures cppGameCircleInited is called only on the first successful sign-in of this instance.
     */
    private boolean gameCircleInited = false;

    // all leaderboards
    private List<Integer> leaderboardsList =
            Arrays.asList(R.string.leaderboard_total_score);

    // all achievements
    private List<Integer> achievementsList =
            Arrays.asList(
                    R.string.achievement_builder,
                    R.string.achievement_architect,
                    R.string.achievement_townplanner,
                    R.string.achievement_magic_shield,
                    R.string.achievement_stonemason,
                    R.string.achievement_lockpicker,
                    R.string.achievement_magnetism,
                    R.string.achievement_pyrotechnist,
                    R.string.achievement_artist,
                    R.string.achievement_meloman,
                    R.string.achievement_shooting_stars);

    // Wait dialog
    private ProgressDialog dlg;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread. It
     * runs the match timeout and the delayed hideSystemUI.
     */
    private Handler mHandler = new Handler();
    /**
     * The last timeout posted by setTimeOut. roomConfigBuilder and onLeftRoom remove it, so a wait
     * that has already ended cannot fire it.
     */
    private Runnable mTimeOut;

    // A flag to indicate that we must leave the room as soon as possible.
    public boolean mustLeave = false;
    /**
     * Set in onStop when the activity stops during a room, and cleared by
     * clearPenaltyScoreFromCache.
     */
    public boolean isOnStopMultiplayerGame = false;
    /**
     * Set by startWaiting and initQuickMatch and cleared by stopWaiting, so it is true only while
     * the wait dialog has been requested.
     */
    public boolean leagueBlocked = false;

    // The room ID we're currently in.
    public String mRoomId = null;

    // My participant ID in the currently active game
    String mMyId = null;
    /**
     * Set in onRoomConnected. sendMultiplayerMessage addresses this participant only.
     */
    String mOpponentId = null;
    /**
     * Progress of the consent flow. When the remote consent check is on, initAdsSDK needs
     * consentNoNeed, and consentStateLoading_inner reports whether the state has left unknown and
     * loading.
     */
    private eConsent consentFormState = eConsent.consentUnknown;
    private ConsentInformation consentInformation = null;
    private ConsentForm consentForm = null;
    /**
     * True after a successful consent-info update. consentStateReady_inner returns it when consent
     * is still needed and the remote check is on.
     */
    boolean consentInfoUpdated = false;
    /**
     * When true, ad requests carry npa=1 in the Google extras. onCreate sets it to false.
     */
    boolean non_personalized;
    /**
     * Replaced for every new room by roomConfigBuilder, and by initTournament when a different
     * player signs in. Many static bridge calls read its state.
     */
    private MultiplayerHelper multiplayerHelper;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * True once remote config has been activated, and also once applying the settings fails.
     * tagManager_get* consults remote config only while it is true, and initAdsSDK and
     * yandexEnabled wait for it.
     */
    boolean firebaseConfigLoaded;
    private static final boolean USE_ARENA_ONLY = true;
    private static final boolean USE_ARENA_2019 = true;

    private static final String AD_ID = "ca-app-pub-3940256099942544/6300978111";

    public static final boolean TEST_ADS_INSPECTOR = false;

    /**
     * onCreate sets it to true. It is cleared only when the consent info says no form is required
     * or when the form returns OBTAINED; while it is true and the remote check is on, initAdsSDK
     * does nothing.
     */
    public static boolean google_consent_needed = true;
    /**
     * Read from the int preference privacy_policy_needed in the save file, where any non-zero
     * value, including the default 1, means true.
     */
    public static boolean privacy_policy_needed = true;

    /**
     * Set in onCreate from the UI mode. It keeps the activity from being forced into portrait on a
     * television.
     */
    private static boolean isTelevision;

    /**
     * Set once remote config activates while the Yandex path is off. Interstitial and rewarded
     * calls do nothing until it is true, and CheckReloadAds needs it as well as
     * MobileAdsInitialized.
     */
    AtomicBoolean adsCanShow = new AtomicBoolean( false);

    /**
     * The three ad controllers are created with the activity. CheckReloadAds and the can-show and
     * show calls delegate to them.
     */
    Ads3SmartInterstitial ads3SmartInterstitial = new Ads3SmartInterstitial();
    Ads3RewardedVideo ads3RewardedVideo         = new Ads3RewardedVideo();
    Ads3Banner ads3Banner                       = new Ads3Banner();

    /**
     * Consent states: consentNoNeed unblocks ads, consentLoaded means a form is ready to show, and
     * consentError covers a failed update, a failed form load and a dismissal without consent.
     */
    enum eConsent {
        consentUnknown,
        consentNoNeed,
        consentLoading,
        consentLoaded,
        consentError,
    }

    /**
     * Builds the GL surface with a 5-6-5 colour buffer, no alpha, a 16-bit depth buffer and an
     * 8-bit stencil buffer. It pads the surface's parent by the display cutout insets so the game
     * is drawn clear of the cutout, and returns the insets unconsumed so later listeners still
     * receive them.
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        hideSystemUI();
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        Log.d(TAG, "Cocos2dxGLSurfaceView onCreateView");

        ViewCompat.setOnApplyWindowInsetsListener(glSurfaceView,
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        Log.i(TAG, "onApplyWindowInsets");
                        Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        ViewGroup parent = (ViewGroup) glSurfaceView.getParent();
                        // The parent is null until the view is attached; in that case this pass
                        // pads nothing.
                        if (parent != null) {
                            parent.setPadding(safeInsets.left,
                                    safeInsets.top, safeInsets.right, safeInsets.bottom);
                        }
                        return insets;
                    }
                });

        return glSurfaceView;
    }

    /**
     * Hides the navigation bar again each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * On API 30 and above, only the navigation bars are hidden, through the insets controller.
     * Older versions set the legacy system UI flags on the decor view instead.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= 35) {
            new WindowInsetsControllerCompat(getWindow(), getGLSurfaceView())
                    .hide(WindowInsetsCompat.Type.navigationBars());
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            new WindowInsetsControllerCompat(getWindow(), getGLSurfaceView())
                    .hide(WindowInsetsCompat.Type.navigationBars());
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            // immersive sticky fullscreen with hidden navigation
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 28 and above, the thread policy permits everything, so StrictMode does not
        // penalise disk or network work on the main thread. The VM policy only logs use of non-SDK
        // APIs.
        if (Build.VERSION.SDK_INT >= 28) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll()
                    .build());


            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().
                    permitNonSdkApiUsage().penaltyLog().build());
        }

        // Initialises Firebase before the Crashlytics, Analytics and Remote Config instances are
        // obtained further down.
        FirebaseApp.initializeApp(this);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        Log.i(TAG, "onCreate start");

        non_personalized = false;
        tagManagerInited = false;
        // Has to be set before the next line, because javaGetSharedPrefsInt reaches the activity
        // through getActivity.
        mainActivity = new WeakReference<>(this);
        privacy_policy_needed = javaGetSharedPrefsInt("privacy_policy_needed", 1) != 0;
        google_consent_needed = true;

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        // Any failure while reading the extras keeps the defaults: not launched from a
        // notification, and id -1.
        try {
            launchedFromNotification = false;
            notificationID = -1;
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().getBoolean("isNotification", false)) {
                launchedFromNotification = true;
                notificationID = getIntent().getExtras().getInt("id", -1);
                Log.i(TAG, "launched from notification");
            }
        } catch (Exception e1) {
        }

        // Runs before the portrait request below, so it adjusts whatever orientation was requested
        // at launch.
        setRotation();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "ERROR version";
            versionCode = 0;
        }

        // Set the hardware buttons to control the music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mHelper = null;
        stats = null;

        String gaTrackerID = getString(R.string.ga_trackingId);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(gaTrackerID);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        tracker.setScreenName("MV");


        // Phones and tablets are locked to portrait. On a television the requested orientation is
        // left as it is.
        if (!isTelevision)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* base game utils */
        mHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
        // Limits automatic sign-in to a single attempt.
        mHelper.setMaxAutoSignInAttempts(1);

        // Native code decides whether GameHelper connects automatically in onStart.
        mHelper.setConnectOnStart(nativeGetConnectOnStart());

        // On success, the first sign-in notifies native code. The listener then runs the pending
        // actionAfterLogin, clears it, and refreshes player stats and the tournament. On failure,
        // the pending action is only dropped.
        GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed() {
                actionAfterLogin = ActionAfterLogin.None;
            }

            @Override
            public void onSignInSucceeded() {
                if (!gameCircleInited) {
                    gameCircleInited = true;
                    cppGameCircleInited();
                }
                if (actionAfterLogin == ActionAfterLogin.ShowLeaderboards) {
                    // show leaderboard
                    Intent intent = Games.Leaderboards
                            .getLeaderboardIntent(
                                    mHelper.getApiClient(), getString(R.string.leaderboard_total_score));
                    startActivityForResult(intent, REQUEST_LEADERBOARD);
                } else if (actionAfterLogin == ActionAfterLogin.ShowAchievements) {
                    // show list of achievements
                    Intent intent = Games.Achievements
                            .getAchievementsIntent(mHelper.getApiClient());
                    startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
                } else if (actionAfterLogin == ActionAfterLogin.SendLogin) {
                    cppGamePlayIsLoggedIn();
                }
                actionAfterLogin = ActionAfterLogin.None;

                checkPlayerStats();
                initTournament();
            }
        };

        mHelper.setup(listener);

        // Clears every scheduled game notification on each launch.
        NotifyAlarmManager.cancelAllNotifications(this);

        Log.i(TAG, "mHelper.isSignedIn() = " + mHelper.isSignedIn());
        // When a session is already signed in at this point, stats are requested straight away.
        if (mHelper.isSignedIn())
            checkPlayerStats();


        yandexHelper = new YandexHelper();


        // Only the consent request starts here. Ads are started later by javaStartAd from native
        // code or by an OBTAINED consent result, both of which call initAdsSDK.
        initConsentGoogle();
        AppLovinSdk.getInstance( this );
        Ads3Banner.setIsBannerAds6(true, this);

        Log.i(TAG, "onCreateEnd");
        Log.i(TAG, "VillageTimer start");
        // Four seconds after onCreate, logs slowLoading with the native loading state, but only if
        // native code has reported a state of 0 or more and the activity is resumed. Example:
        // state 2 reported and still set gives an event labelled 2.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "VillageTimer end (onStartState=" + onStartState + ", isActive=" + isActive + ")");
                if (onStartState >= 0 && isActive) {
                    logEventParam("slowLoading", "state", "" + onStartState);
                }
            }
        }, 4000);
        initFirebaseRemote();

        // Each onCreate starts a new watcher; the watcher of an earlier instance sees the replaced
        // reference and stops.
        runAnrWatcherThread();
    }

    /**
     * Switches between the fixed and sensor variants of the requested orientation to follow the
     * system auto-rotate setting. With auto-rotate off, SENSOR_LANDSCAPE goes back to LANDSCAPE
     * and SENSOR_PORTRAIT to PORTRAIT. Any other requested orientation is left unchanged.
     */
    private void setRotation() {
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
            // auto-rotation on: allow flipping within the current orientation
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                return;
            }
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                return;
            }
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Starts the ad SDKs once the gates allow it. A blocked call leaves no pending work, so the
     * SDKs start only when a later call (javaStartAd from native code, or the consent dismissal)
     * finds every gate open. The Yandex step runs before the gates, once per process.
     */
    public void initAdsSDK() {

        Log.i(TAG, "new: initAdsSDK start 1");

        MyActivity activity = getActivity();
        if (activity!= null && yandexEnabled() && !adsSDKInitYandexCalled) {
            adsSDKInitYandexCalled = true;
            activity.yandexHelper.initYandexSDK();
        }

        // A call that arrives before remote config has loaded is dropped, not queued.
        if (MobileAdsInitialized || MobileAdsInitStarted || !firebaseConfigLoaded)
            return;

        // USE_ARENA_ONLY is a constant true, so the consent gate depends only on the remote
        // consent_dialog_enabled value.
        if (USE_ARENA_ONLY && consentCheckEnabled()) {
            Log.i(TAG, "new: initAdsSDK consentCheckEnabled == true !! checking consent....");
            if (google_consent_needed) {
                Log.i(TAG, "new: initAdsSDK google_consent_needed == true !! Can't init, return");
                return;
            }
            if (consentFormState != eConsent.consentNoNeed) {
                Log.i(TAG, "new: initAdsSDK consentFormState != eConsent.consentNoNeed !! Can't init, return");
                return;
            }
        }

        Log.i(TAG, "new: initAdsSDK start 2");
        // Marked before the thread runs, so a second call cannot start a second initialisation.
        MobileAdsInitStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Chartboost privacy consent
                GDPR gdpr = new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL);
                Chartboost.addDataUseConsent(getActivity(), gdpr);
                CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
                Chartboost.addDataUseConsent(getActivity(), ccpa);

                // Vungle privacy consent
                VunglePrivacySettings.setGDPRStatus(true, "v1.0.0");
                VunglePrivacySettings.setCCPAStatus(true);

                /* Mintegral ads - personalized consent*/
                MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(getActivity(), MBridgeConstans.IS_SWITCH_ON);

                // The callback sets MobileAdsInitialized, registers Amazon ads when they are
                // enabled remotely, and then asks for a reload on the UI thread. That reload
                // happens only if adsCanShow is already set.
                InitializationConfig initializationConfig = new InitializationConfig.Builder("ca-app-pub-0000000000000000~0000000000")
                        .build();
                MobileAds.initialize(
                        getActivity(),
                        initializationConfig,
                        initializationStatus -> {
                            Log.i(TAG,"MobileAds: " + MobileAds.getVersion());
                            Log.i(TAG,"MobileAds.initialize finish, initializationStatus=" + initializationStatus.getAdapterStatusMap());
                            MobileAdsInitialized = true;
                            if (getActivity().amazonAdsEnabled()) {
                                AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", MyActivity.getActivity());
                                AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
                                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                                AdRegistration.useGeoLocation(true);
                                AdRegistration.enableLogging(true);
                            }

                            CheckReloadAdsAfterMobileSdk();
                        }
                );

                // Adjust starts on the same background thread, right after MobileAds.initialize
                // has been called, without waiting for its callback.
                AdjustConfig config = new AdjustConfig(MyActivity.getActivity(), "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
                config.setLogLevel(LogLevel.ERROR);
                Adjust.initSdk(config);
            }
        }).start();
    }

    /**
     * Applies default settings, fetches with a 3600-second minimum interval, then activates. A
     * successful activation sets firebaseConfigLoaded, sends the Tag Manager result to native code
     * again if the container has already loaded, and enables smart ads unless the Yandex path is
     * active. A failure to apply the settings also sets the flag, so container values are used; a
     * failed fetch or activation leaves it false.
     */
    public void initFirebaseRemote(){
        firebaseConfigLoaded = false;

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // With a 3600-second minimum interval, values fetched less than an hour earlier
                // are reused instead of being fetched again.
                mFirebaseRemoteConfig.fetch(3600)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.i(TAG, "FirebaseRemoteConfig Fetch Success");
                                mFirebaseRemoteConfig.activate()
                                        .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                             @Override
                                             public void onSuccess(Boolean aBoolean) {
                                                 Log.i(TAG, "Firebase re-confirm constants");
                                                 firebaseConfigLoaded = true;
                                                 if (tagManagerInited) {
                                                     cppTagManagerResult();
                                                 }
                                                 if (!yandexEnabled()) {
                                                     CreateSmartAdsAfterFirebase();
                                                 }
                                             }
                                         }
                                        ).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.i(TAG, "Firebase activate Exception:" + e.getMessage());
                                            }
                                        });
                            }
                            else {
                                Log.i(TAG, "FirebaseRemoteConfig Fetch Fail");
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                                Log.i(TAG, "Firebase Fetch Exception:" + e.getMessage());
                        }
                    });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                firebaseConfigLoaded = true;
                Log.i(TAG, "Firebase Exception:" + e.getMessage());
            }
        });
    }

    /**
     * Static bridge for native code. It needs a live activity, since the result of getActivity is
     * used without a check.
     */
    public static void initTournaments() {
        MyActivity activity = getActivity();

        activity.initTournament();
    }

    /**
     * Does nothing unless GameHelper exists and is signed in; onSignInSucceeded and the Tag
     * Manager callback both call it, so it runs again whenever either finishes.
     */
    public void initTournament() {
        if (mHelper == null || !mHelper.isSignedIn())
            return;

        // The tournament and helper are created only when the remote flag is non-zero. The rating
        // ranges below are parsed either way.
        if (tagManager_getLong("multiplayer_arena_tournaments_enabled") != 0) {
            boolean apiChanged = true;
            // An existing Tournament is kept only when its stored key equals the signed-in
            // player's id. A different player recreates both the tournament and the multiplayer
            // helper.
            if (tournament != null) {
                final String oldPid = tournament.getGoogleApiKey();
                final String pid = Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId();
                apiChanged = !oldPid.equals(pid);
                Log.d(TAG, "apiChanged status " + Boolean.toString(apiChanged));
            }
            if (tournament == null || apiChanged) {
                tournament = new Tournament(getApplicationContext(), mHelper.getApiClient());
                tournament.downloadImage(new ImageDownloadListener() {
                    @Override
                    public void onCompleted(boolean mSuccess) {
                        if (mSuccess == true) {
                            nativeSelfImageLoaded();
                            Log.d("MainActivity", "Image loaded");
                        } else {
                            Log.d("MainActivity", "error");
                        }
                    }
                });
                // Fetches the user record straight away so that native code receives its JSON.
                updateTournamentRequest();
            }
            if (multiplayerHelper == null || apiChanged) {
                Log.d(TAG, "Init multiplayerHelper");
                multiplayerHelper = new MultiplayerHelper(this.getContext(), mHelper.getApiClient());
            }
        }
        // Parsed on every call, so a new remote value replaces the old ranges, while an empty
        // value keeps them.
        parseRating(tagManager_getString("multiplayer_rating_ranges"));
    }

    /**
     * Downloads a user's image. On success, the id is passed to native code on the GL thread; a
     * failure ends without any callback.
     */
    public static void startDownloadUserImageById(final String id) {
        Log.d(TAG, "Obtained " + id);
        final UserImageDownloader imageLoader = new UserImageDownloader();
        imageLoader.setContext(getActivity());
        imageLoader.setUserImageDownloadListener(new UserImageDownloadListener() {
            @Override
            public void onCompleted(boolean mSuccess, String mId) {
                if (mSuccess == true) {
                    Log.d(TAG, "Download onCompleted " + mId);
                    final String id = mId;
                    getActivity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeImageByIdLoaded(id);
                        }
                    });
                } else {
                    return;
                }
            }
        });
        imageLoader.execute(id);
    }

    /**
     * Only logs and forwards; the index argument becomes the type argument of
     * setNewRatingToTournament, which does not send it.
     */
    public static void setNewRating(int index, int score) {
        Log.i(TAG, "setNewRating");
        setNewRatingToTournament(index, score);
    }

    /**
     * Maps the helper's game mode to a league id; only MP_INVITING_PLAYER gives 6.
     */
    public static int getLeagueId() {
    if (getActivity().multiplayerHelper.gameMode == MultiplayerHelper.MP_INVITING_PLAYER)
        return 6;
    return 5;
    }

    /**
     * Both read the current multiplayerHelper, which roomConfigBuilder replaces for each room, so
     * the values describe the current or most recent match.
     */
    public static int getVillage() {
        return getActivity().multiplayerHelper.getVillage();
    }
    public static int getLevel() {
        return getActivity().multiplayerHelper.getLevel();
    }

    /**
     * Refreshes the tournament user record, and nativeUserJson receives it on success. The
     * condition value is not sent.
     */
    public static void getUserJson(final int condition) {
        getTournamentUserJson(condition);
    }

    public static void getRanks() {
        getActivity().getPlacesRequest(3);
    }

    /**
     * Turns a match result into a new rating with calculateRaiting and reports it as a win or a
     * loss.
     */
    public static void updateLeaderboard(final int starLevelIndex, int result) {
        getActivity().updateUserLeaderboard(starLevelIndex, result);
    }

    public static void getTournamentUserJson(final int condition ) {
        Log.i(TAG, "getTournamentUserJson");
        getActivity().updateTournamentRequest();
    }

    public static void getCurrentTournament(final int type, int id) {
        Log.i(TAG, "getCurrentTournament:" + type + "," + id);
        getActivity().getCurrentTournamentRequest(type, id);
    }

    /**
     * Passes -1 as the tournament id; the overload below passes a specific id.
     */
    public static void getPreviousTournament() {
        getActivity().getPreviousTournamentRequest(-1);
    }

    public static void getPreviousTournament(final int tournamentID) {
        getActivity().getPreviousTournamentRequest(tournamentID);
    }

    /**
     * A stored place above 0 means a reward was fetched but not yet confirmed by
     * tournament_reward_processed, so it is delivered again without a request. Otherwise the
     * server is asked only when no next reward time is known (0 or less) or that time, in Unix
     * seconds, has passed. Example: mNextRewardTime 1000 and a current time of 999 do nothing.
     */
    public static void checkReward() {
        if (getActivity().tournament != null) {

            SharedPreferences prefs = getActivity().getSharedPreferences("tournaments", Activity.MODE_PRIVATE);
            int localPlace = prefs.getInt("place", -1);
            int localTournamentId = prefs.getInt("tournamentID", -1);
            if (localPlace > 0) {

                onRewardObtained(localPlace, localTournamentId);

            } else if (getActivity().tournament.mNextRewardTime <= 0 ||
                    (System.currentTimeMillis() / 1000) >= getActivity().tournament.mNextRewardTime) {

                getActivity().getRewardRequest();

            }
        }
    }

    /**
     * Sends the new score with a second argument of 1 when it is above the stored score and 0
     * otherwise: going from 1000 to 1020 sends 1, and going from 1000 to 990 sends 0. Both
     * outcomes are only logged. The tournament must not be null.
     */
    public static void setNewRatingToTournament(final int type, final int result) {

        Tournament tournament = getActivity().tournament;
        int prev = tournament.getUserScore();
        Log.d("MainActivity", "Invoke static update new Score " + Integer.toString(result));
        tournament.update(result, result - prev > 0 ? 1 : 0, new TournamentListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Tournament Update Success");
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "Tournament Update Failure");
            }
        });
    }
    /**
     * Implemented in the native library loaded above. Most callers here post these through
     * runOnGLThread so they run on the game's thread.
     */
    public static native void cppNetworkConnected();
    public static native void cppPricesLoaded();
    public static native void cppBuyCanceled(final int resultCode, final String skuStr);
    public static native void yacppBuyCanceled(final int resultCode, final String skuStr);
    public static native boolean cppBuyResult(int requestCode, final int resultCode, final String data, final String info);
    public static native void cppQuestAccept(String quest_id);
    public static native void cppQuestUpdateState(String id, int state, int progress);
    public static native void cppQuestCompletedReward(String id, String prof);
    public static native void cppGameCircleInited();
    public static native void cppGamePlayIsLoggedIn();
    public static native void cppInviteToArenaReward();
    public static native void cppTagManagerResult();
    public static native void cppShowKeyboardResult(String content);
    public static native void cppUpdatePromo(String url, String pic);
    public static native void cppInterstitialAdLoaded(boolean loaded);
    public static native void cppRewardedVideoVerified();
    public static native void cppAdsShowed(float bannerHeightPercent);
    public static native void cppPingPongAnr();
    public static native String cppGetSavePath();
    public static native String cppGetOpponentSavePath();
    private static native void disableSave();
    private static native void nativeUserJson(String json);
    private static native void nativeSelfImageLoaded();
    private static native void nativeImageByIdLoaded(String json);
    private static native void onRewardObtained(int place,int tournament_id);
    private static native void nativeLeaderboardJson(String json);
    private static native void nativeOnCurrentTournamentJson(String json);
    private static native void nativeOnPreviousTournamentJson(String json);

    private static native void nativeOnTournamentUserJson(String json);

    public static native void nativeStartMultiplayerGame();

    public static native void nativeSetMultiplayerGameState(int state);
    public static native void nativeUserRank(int place, int prize);
    public static native void nativeSetObtainedMessage(int values);
    public static native void nativeSetObtainedBonusMessage(int value);
    public static native void nativeSetSeed(int seed);
    public static native boolean nativeGetConnectOnStart();
    public static native int nativeGetSeed();
    public static native void nativeConsentStateReady();
    public static native void nativeConsentError();
    public static native void nativeConsentVerified();

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // GameHelper gets the start event only when it exists; it may auto-connect, depending on
        // nativeGetConnectOnStart.
        if (mHelper != null) {
            mHelper.onStart(this);
        }
        Log.i(TAG, "onStart end");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set in onResume, so the slowLoading timer skips its report while the
        // activity is paused.
        isActive = false;
    }

    private static boolean isActive = false;

    boolean adInited = false;

    /**
     * Creates the bottom banner once per activity instance, on the UI thread. Later calls do
     * nothing, even if the first load failed.
     */
    protected void startAd(final boolean visible) {
        if (!adInited) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createAdView(visible);
                }
            });
            adInited = true;
        }
    }

    /**
     * Native code calls this to start the ad SDKs. Repeated calls are harmless, because initAdsSDK
     * returns early once started.
     */
    public static void javaStartAd() {
        Log.i(TAG, "javaStartAd");
        getActivity().initAdsSDK();
    }

    /**
     * Request codes for the opponent picker and the invitation inbox, handled in onActivityResult.
     * RC_WAITING_ROOM is not used in this class.
     */
    static final int RC_SELECT_PLAYERS = 20000;
    static final int RC_INVITATION_INBOX = 20001;
    static final int RC_WAITING_ROOM = 20002;

    /**
     * While in a room, a penalty rating is cached before the room is left. leaveRoom then runs
     * whether or not a room exists, which also closes the wait dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mRoomId != null) {
            isOnStopMultiplayerGame = true;
            setPenaltyScoreToCache();
        }
        leaveRoom();

        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Billing is told about every resume; isActive becomes true so the slowLoading timer can
        // report.
        BillingHelper.onResume();
        isActive = true;

        Log.i(TAG, "onResume end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mHelper != null)
            mHelper.onActivityResult(requestCode, resultCode, data);

        /* Google Billing */
        BillingHelper.handleActivityResult(requestCode, resultCode, data);

        // The invite reward is given for any result code, including a cancelled chooser.
        if (requestCode == REQUEST_INVITE_ARENA) {
            Log.i(TAG, "Status REQUEST_INVITE_ARENA = "+resultCode);

            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    cppInviteToArenaReward();
                }
            });
        }
        // Creating or joining a room goes through roomConfigBuilder, which also gives the new
        // match a fresh multiplayer helper.
        if (requestCode == RC_SELECT_PLAYERS && resultCode == RESULT_OK)
            Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfigBuilder()
                    .addPlayersToInvite(data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS)).build());
        if (requestCode == RC_INVITATION_INBOX && resultCode == RESULT_OK) {
            Invitation invitation = data.getParcelableExtra(Multiplayer.EXTRA_INVITATION);
            Games.RealTimeMultiplayer.join(mHelper.getApiClient(), roomConfigBuilder()
                    .setInvitationIdToAccept(invitation.getInvitationId()).build());
        }
    }


    /**
     * Returns the instance stored by onCreate, or null once it has been garbage collected. The
     * null cases are only logged, so callers that dereference the result need onCreate to have run
     * and the activity to still exist.
     */
    public static MyActivity getActivity() {
        if (mainActivity == null)  {
            Log.e(TAG, "mainActivity is null");
        }
        MyActivity activity = mainActivity.get();
        if (activity == null)
            Log.e(TAG, "activity is null");
        return activity;
    }

    public static String javaGetVersion() {
        return versionName;
    }

    public static int javaGetVersionCode() {
        return versionCode;
    }

    public static Activity javaGetActivity() {
        return getActivity();
    }

    /**
     * URL-encodes only the second argument and appends it to the first, so the prefix must already
     * be a valid URL. For example, a prefix ending in ?q= plus "a b" opens ?q=a%20b. A missing
     * handler or a bad URI is swallowed.
     */
    public static void javaOpenUrl(String promoUrl, String noEncodeText) {
        noEncodeText = Uri.encode(noEncodeText);
        noEncodeText = promoUrl + noEncodeText;
        try {
            Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(noEncodeText));
            MyActivity.getActivity().startActivity(openURL);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store page for this package through a market URI. If no app handles it, nothing
     * happens.
     */
    public static void javaCallRateGame() {
        String url = "market://details?id=" + (MyActivity.getActivity().getPackageName());
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(url));
            MyActivity.getActivity().startActivity(marketIntent);
        } catch (Exception e) {
        }
    }

    /**
     * An empty suffix leaves the promo URL unchanged.
     */
    public static void javaOpenPromo(String promoUrl) {
        javaOpenUrl(promoUrl, "");
        return;
    }

    /**
     * Adds each character of s to the cycling character of the package-name key. A char sum is
     * promoted to int, so each pair is appended as a decimal number. Example: key char 'c' (99)
     * plus 'a' (97) appends 196. The numbers are joined with no separator, and an empty s gives an
     * empty string.
     */
    public static String processInner(String s) {
        final String k = "com.galsatix.mahjongvillage";
        String r = "";
        for (int i = 0; i < s.length(); i++)
            r += (k.charAt(i % k.length()) + s.charAt(i));
        return r;
    }

    /**
     * Submit a leaderboard's score
     *
     * @param leaderboard index in leaderboardsList
     * @param value       amount to submit
     */
    public void sendLeaderboards(final int leaderboard, final int value) {
        if (mHelper == null || !mHelper.isSignedIn()) {
            return;
        }
        // Indexes outside leaderboardsList are ignored; with its one entry, only index 0 submits.
        if (leaderboard >= 0 && leaderboard < leaderboardsList.size()) {
            String leaderboardID = getString(leaderboardsList.get(leaderboard));
            Games.Leaderboards
                    .submitScore(mHelper.getApiClient(), leaderboardID, value);

        }
    }

    public static void sendLeaderboard(final int leaderboard, final int value) {
        MyActivity.getActivity().sendLeaderboards(leaderboard, value);
    }

    /**
     * Show leaderboards
     */
    public void showLeaderboards() {
        // if the user is already authenticated, proceed right away, otherwise show sign in UI

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHelper == null)
                    return;

                // Signed out: start sign-in and let onSignInSucceeded open the leaderboard once it
                // succeeds.
                if (mHelper.isSignedIn() == false) {
                    mHelper.beginUserInitiatedSignIn();
                    actionAfterLogin = ActionAfterLogin.ShowLeaderboards;
                    return;
                }

                Intent intent = Games.Leaderboards
                        .getLeaderboardIntent(
                                mHelper.getApiClient(),
                                MyActivity.this.getString(R.string.leaderboard_total_score)
                        );
                startActivityForResult(intent, REQUEST_LEADERBOARD);
            }
        });
    }


    public static void showLeaderboard() {
        MyActivity.getActivity().showLeaderboards();
    }

    /**
     * Submit an achievement
     *
     * @param achievement [0-10]
     */
    public void unlockAchievement(int achievement) {
        // only if we're logged in
        if (mHelper.isSignedIn()) {
            // Indexes outside the 11-entry list are ignored, and while signed out nothing is
            // unlocked.
            if (achievement >= 0 && achievement < achievementsList.size()) {
                String achievementID = getString(achievementsList.get(achievement));
                Games.Achievements.unlock(mHelper.getApiClient(), achievementID);
            }
        }

    }

    public static void sendAchievement(int achievement) {
        MyActivity.getActivity().unlockAchievement(achievement);
    }

    /**
     * Show achievements
     */
    public void showAchievements0() {
        // if the user is already authenticated, proceed right away, otherwise show  sign in UI

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Signed out: start sign-in; onSignInSucceeded opens the achievements screen after
                // it succeeds.
                if (!mHelper.isSignedIn()) {
                    mHelper.beginUserInitiatedSignIn();
                    actionAfterLogin = ActionAfterLogin.ShowAchievements;
                    return;
                }

                Intent intent = Games.Achievements
                        .getAchievementsIntent(mHelper.getApiClient());
                startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
            }
        });
    }

    public static void showAchievements() {
        MyActivity.getActivity().showAchievements0();
    }

    /**
     * show quests
     */
    public void showQuests() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A signed-in user gets nothing from this call. A signed-out user starts sign-in
                // with ShowQuests pending, which onSignInSucceeded only clears.
                if (mHelper == null)
                    return;
                if (!mHelper.isSignedIn()) {
                    mHelper.beginUserInitiatedSignIn();
                    actionAfterLogin = ActionAfterLogin.ShowQuests;
                }
            }
        });
    }

    public static void javaShowQuests() {
        MyActivity.getActivity().showQuests();
    }

    /**
     * The quest id is used directly as the Play Games event id and incremented by count.
     */
    public static void javaSubmitQuestEvent(String quest_id, int count) {
        String event_id = quest_id;
        MyActivity activity = MyActivity.getActivity();
        Games.Events.increment(activity.mHelper.getApiClient(), event_id, count);
    }

    /**
     * Casts the result to LoadEventsResult and closes its event buffer.
     */
    class EventCallback implements ResultCallback {
        @Override
        public void onResult(Result result) {
            Events.LoadEventsResult r = (Events.LoadEventsResult) result;
            EventBuffer eb = r.getEvents();
            for (int i = 0; i < eb.getCount(); ++i) {
            }
            eb.close();
        }
    }

    public void showQuestEvents() {
        MyActivity activity = MyActivity.getActivity();
        EventCallback cb = new EventCallback();
        // The true argument forces a fresh load instead of cached event data.
        Games.Events.load(activity.mHelper.getApiClient(), true).setResultCallback(cb);
    }

    public static void javaShowQuestEvents() {
        MyActivity.getActivity().showQuestEvents();
    }


    public static void javaSendLevelComplete(String q) {
    }

    public static void javaSendConsequentLoss() {
    }

    public static void javaSendTutorialComplete() {
    }

    /**
     * When signed in, native code is told at once. Otherwise it is told later through the
     * SendLogin action, and only if sign-in succeeds.
     */
    public void gamePlayLogin0() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHelper.isSignedIn() == false) {
                    mHelper.beginUserInitiatedSignIn();
                    actionAfterLogin = ActionAfterLogin.SendLogin;
                    return;
                }
                cppGamePlayIsLoggedIn();
            }
        });
    }

    public static void gamePlayLogin() {
        MyActivity.getActivity().gamePlayLogin0();
    }

    /**
     * Signs out on the UI thread. The stored tournament and helper are kept and are replaced on
     * the next sign-in by another player.
     */
    public void gamePlayLoguot0() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper.signOut();
            }
        });
    }

    public static void gamePlayLoguot() {
        MyActivity.getActivity().gamePlayLoguot0();
    }

    public boolean gamePlayIsLoggedIn0() {
        return mHelper.isSignedIn();
    }

    public static boolean gamePlayIsLoggedIn() {
        return MyActivity.getActivity().gamePlayIsLoggedIn0();
    }

    /**
     * Adds a wrap-content banner centred at the bottom of the content view, loads the AD_ID unit
     * into it, and records its height and the longer screen side. The load results are only
     * logged. When not visible, the view is still added and loaded, but hidden.
     */
    private void createAdView(boolean visible) {
            Log.i(TAG, "createAdView");

            adView = new AdView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            adView.setBackgroundColor(Color.BLACK);
        addContentView(adView, params);
            adView.setBackgroundColor(Color.TRANSPARENT);

            BannerAdRequest request = getBannerAdRequest(AD_ID);

            adView.loadAd(request, new AdLoadCallback<BannerAd>() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.i(TAG, "onAdFailedToLoad (??):" + adError.getMessage());
                    AdLoadCallback.super.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdLoaded(BannerAd bannerAd) {
                    Log.i(TAG, "onAdLoaded (??)");
                    AdLoadCallback.super.onAdLoaded(bannerAd);
                }
            });

            // getAdHeight gives the custom height when one is set, otherwise the AdSize height in
            // dp.
            adHeight = getAdHeight();

            Log.d(TAG, "adHeight = " + adHeight);

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = getDisplayMetrics(this);
            // getDisplayMetrics already puts the longer side in widthPixels, so this takes the
            // larger of the two.
            screenHeight = Math.max(metrics.heightPixels, metrics.widthPixels);
            Log.d(TAG, "metrics (" + metrics.widthPixels + ", "
                    + metrics.heightPixels + ")");

            if (!visible) {
                adView.setVisibility(View.INVISIBLE);
            }
    }

    private static int adHeight = 0;
    private static int screenHeight = 0;

    /**
     * Native code always gets 0 from these two; the live banner height fraction reaches it through
     * cppAdsShowed instead.
     */
    public static int javaGetAdHeight() {
        return 0;
    }

    public static float javaGetAdHeightPercent() {
        return 0.0f;
    }

    public void adLoaded() {
        adBannerLoaded();
    }

    /**
     * Marks ads as shown, applies bannerAdVisible to whichever banner path is active, and reports
     * the banner height fraction to native code on the GL thread. A hidden banner reports 0.
     */
    public void adBannerLoaded() {
        adsShowed = true;
        boolean yandex = yandexEnabled();
        float percent = 0.0f;
        if (yandex) {
            if (bannerAdVisible)
                yandexHelper.yandexSetBannerVisibility(true);
            else
                yandexHelper.yandexSetBannerVisibility(false);
            if (bannerAdVisible)
                percent = yandexHelper.yandexGetBannerAdHeightPercents();
        } else {
            if (bannerAdVisible)
                adBannerView.setVisibility(View.VISIBLE);
            else
                adBannerView.setVisibility(View.INVISIBLE);
            if (bannerAdVisible)
                percent = getAdHeightPercent();
            Log.d(TAG, "adBannerLoaded (" + percent + ")");
            adBannerView.setBackgroundColor(Color.BLACK);
        }
        runCppAdsShowed(percent);
    }

    /**
     * Only key 0 is handled; it stores the loading state read by the slowLoading timer. Other keys
     * are ignored.
     */
    public static void javaSetValue(int k, int v) {
        if (k == 0) onStartState = v;
    }

    /**
     * Sends one analytics event hit built from category, action, label and value. Only the
     * ErrorSave rename runs before the hit is built, so it is the only one that changes what is
     * sent. The category branches below only write log lines.
     */
    public static void javaLogEventParam0(String c, String a, String l, int val) {
        MyActivity activity = MyActivity.getActivity();
        if (activity == null)
            return;
        if (c.equalsIgnoreCase("ErrorSave"))
            c = "ErrorSave2";
        // Build and send an Event.
        HitBuilders.EventBuilder b = new HitBuilders.EventBuilder().setCategory(c).setAction(
                a).setLabel(l).setValue(val);
        activity.tracker.send(b.build());

        if (c.equalsIgnoreCase("rateArena2019")) {
            final Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put(a, l);
            Log.i(TAG, "logEventParam Flurry:Mahjong Arena Rating,"+articleParams);
            c = "Mahjong Arena Rating";
        }

        if (c.equalsIgnoreCase("userActionArena2019")) {
            final Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put(a, l);
            Log.i(TAG, "logEventParam Flurry:Mahjong Arena User Actions,"+articleParams);
            c = "Mahjong Arena User Actions";
        }

        if (c.equalsIgnoreCase("userScoresArena2019")) {
            final Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put(a, l);
            Log.i(TAG, "logEventParam Flurry:Mahjong Arena User Scores,"+articleParams);
            c = "Mahjong Arena User Scores";
        }

        if (c.equalsIgnoreCase("crashReportArena2019")) {
            final Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put(a, l);
            Log.i(TAG, "logEventParam Flurry:Mahjong Arena Crash Reports,"+articleParams);
            c = "Mahjong Arena Crash Reports";
        }

        if (c.equalsIgnoreCase("troubleshootingArena2019")) {
            final Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put(a, l);
            Log.i(TAG, "logEventParam Flurry:Mahjong Arena Troubleshooting,"+articleParams);
        }

    }

    /**
     * Uses "0" for action and label and 1 for the value.
     */
    public static void logEvent(String c) {
        javaLogEventParam0(c, "0", "0", 1);
    }

    public static void logEventParam(String cat, String act, String lbl) {
        javaLogEventParam0(cat, act, lbl, 1);
    }


    /**
     * Purchases, prices, SKUs and restores are passed to BillingHelper by product index.
     */
    public static void doBuy(int i, int test_mode) {
        BillingHelper.doBuy(i, test_mode);
    }

    public static String getFacebookId() {
        return "";
    }

    public static String getPrice(int i) {
        return BillingHelper.getPrices(i);
    }

    public static long getPriceMicros(int i) {
        return BillingHelper.getPriceMicros(i);
    }

    public static String getSku(int i) {
        return BillingHelper.getSkuString(i);
    }

    public static void askPrices() {
        BillingHelper.restore();
    }

    /**
     * Reads the remote-config value when remote config has loaded and holds the key, and the Tag
     * Manager container otherwise. Any exception, and any other Throwable, gives an empty string.
     */
    public static String tagManager_getString(String key) {
        try {
            if (firebaseRemoteParameterExists(key))
                return getActivity().mFirebaseRemoteConfig.getString(key);

            return ContainerHolderSingleton.getContainerHolder().getContainer().getString(key);
        }
        catch (Exception e) {
            Log.i(TAG, "tagManager_getString fail:" + e.toString());
            return "";
        }
        catch (Throwable e) {
            Log.i("MV_TST", "tagManager_getString fail:" + e.toString());
            return "";
        }
    }

    /**
     * Same lookup order as tagManager_getString; any exception gives false.
     */
    public static boolean tagManager_getBoolean(String key) {
        try {
            if (firebaseRemoteParameterExists(key))
                return getActivity().mFirebaseRemoteConfig.getBoolean(key);

            return ContainerHolderSingleton.getContainerHolder().getContainer().getBoolean(key);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Same lookup order; any exception gives 0, which callers such as initTournament treat as
     * disabled.
     */
    public static long tagManager_getLong(String key) {
        try {
            if (firebaseRemoteParameterExists(key))
                return getActivity().mFirebaseRemoteConfig.getLong(key);

            return ContainerHolderSingleton.getContainerHolder().getContainer().getLong(key);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same lookup order; any exception gives 0.0.
     */
    public static double tagManager_getDouble(String key) {
        try {
            if (firebaseRemoteParameterExists(key))
                return getActivity().mFirebaseRemoteConfig.getDouble(key);

            return ContainerHolderSingleton.getContainerHolder().getContainer().getDouble(key);
        }
        catch (Exception e) {
            return 0.0d;
        }
    }

    /**
     * False until remote config has loaded, so early reads fall through to the container. After
     * that, true only when the activated values contain the key.
     */
    public static boolean firebaseRemoteParameterExists(String key) {
        if (!getActivity().firebaseConfigLoaded)
            return false;

        if (getActivity().mFirebaseRemoteConfig.getAll().containsKey(key)) {
            return true;
        }
        return false;
    }

    public static void saveVideoState() {
    }

    public static void rewardedVideoComplete() {
    }


    /**
     * Reports one paid ad event to Firebase Analytics, under add_to_cart with the precision
     * ordinal as item_name and the ad type as item_category, and to Adjust with the ad source as
     * network. Values arrive in micros: 1,250,000 micros is sent as 1.25 in the given currency.
     */
    public static void logPaidEvent(AdValue adValue, String type, String adSource)
    {
        MyActivity act = getActivity();
        if (act == null)
            return;

        Bundle params = new Bundle();
        String currencyCode = adValue.getCurrencyCode();
        long valueMicros = adValue.getValueMicros();
        int precisionType = adValue.getPrecisionType().ordinal();
        Log.i(TAG, "logPaidEvent : "
                + "CURRENCY = " + currencyCode
                + ", VALUE = " + valueMicros
                + ", ITEM_NAME = " + precisionType
                + ", ITEM_CATEGORY = " + type);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
        params.putDouble(FirebaseAnalytics.Param.VALUE, valueMicros / 1_000_000.0);
        params.putString("item_name", String.valueOf(precisionType));
        params.putString("item_category", type);

        act.mFirebaseAnalytics.logEvent( "add_to_cart", params);

        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
        adjustAdRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
        adjustAdRevenue.setAdRevenueNetwork(adSource);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * For any key except Back, the system UI is hidden again after one second. The base class
     * still handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSystemUI();
                }
            }, 1000);
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void ads_load(boolean visible) {
        getActivity().startAd(visible);
    }

    /**
     * Acts on adView from startAd, which must already exist; the Ads3Banner view is handled by
     * changeBannerAdVisibility.
     */
    public static void ads_change_visibility(boolean visible) {
        if (visible) {
            getActivity().adView.setVisibility(View.VISIBLE);
            return;
        }
        getActivity().adView.setVisibility(View.INVISIBLE);
    }

    /**
     * The delay and id are passed unchanged to NotifyAlarmManager along with the notification
     * icon.
     */
    public static void showNotification(String message, int id, int delay) {
        NotifyAlarmManager.setNotifyAlarm(getActivity(), delay, R.drawable.notify, 0, id, message);
    }

    public static void showNotificationSequence(String message, String ids, int delay) {
        NotifyAlarmManager.setNotifyAlarmSequence(getActivity(), ids, R.drawable.notify, 0, delay, message);
    }

    public static void cancelAllNotifications() {
        NotifyAlarmManager.cancelAllNotifications(getActivity());
    }

    public static void interstitial_load() {
    }

    public static void interstitial_show() {
    }

    public static boolean isSmartInterstitialInited() {
        return true;
    }

    public static void smart_interstitial_load() {
    }

    public static boolean smartInterstitialShown() {
        return false;
    }

    /**
     * On the Yandex path, YandexHelper decides. Otherwise the answer is false until remote config
     * has enabled ads, and Ads3SmartInterstitial decides after that.
     */
    public static boolean canShowSmartInterstitial() {
        MyActivity activity = getActivity();
        if (yandexEnabled()) {
            return activity.yandexHelper.getInterstitialReady();
        }
        else {
            if (activity.adsCanShow.get() == false)
                return false;

            return activity.ads3SmartInterstitial.CanShowInterstitial();
        }
    }


    /**
     * Same routing as canShowSmartInterstitial. On the default path, the call is dropped while
     * adsCanShow is false.
     */
    public static void smart_interstitial_show() {
        MyActivity activity = getActivity();
        if (yandexEnabled()) {
            activity.yandexHelper.showInterstitial();
        }
        else {
            if (activity.adsCanShow.get() == false)
                return;

            activity.ads3SmartInterstitial.ShowInterstitial();
        }
    }

    /**
     * Chooses the request in priority order: a non-personalised request carries only npa=1, a
     * banner request with Amazon enabled adds a 320 by 50 bid bundle for the Amazon adapter, and
     * any other request is plain.
     */
    public AdRequest getAdRequest(AdType adType, String adUnitId) {
        if (non_personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            return new AdRequest.Builder(adUnitId)
                    .setGoogleExtrasBundle(extras)
                    .build();
        }

        if (adType == AdType.BANNER && amazonAdsEnabled()) {
            final int BANNER_WIDTH = 320;
            final int BANNER_HEIGHT = 50;

            Bundle bannerBundle = DTBAdUtil.createAdMobBannerRequestBundle(amznBannerID, BANNER_WIDTH, BANNER_HEIGHT);
            Log.i(TAG,"AdRequest:DTBA BANNER");
            return new AdRequest.Builder(adUnitId)
                    .putAdSourceExtrasBundle(com.amazon.admob_adapter.APSAdMobCustomEvent.class, bannerBundle)
                    .build();
        }

        return new AdRequest.Builder(adUnitId)
                .build();

    }

    /**
     * Banner version of getAdRequest using getAdSize. The Amazon bundle is built for 320 by 50
     * whatever size getAdSize returns.
     */
    public BannerAdRequest getBannerAdRequest(String adUnitId) {
        if (non_personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            return new BannerAdRequest.Builder(adUnitId, getAdSize())
                    .setGoogleExtrasBundle(extras)
                    .build();
        }

        if (amazonAdsEnabled()) {
            Bundle bannerBundle = DTBAdUtil.createAdMobBannerRequestBundle(amznBannerID, 320, 50);
            Log.i(TAG,"AdRequest:DTBA BANNER");
            return new BannerAdRequest.Builder(adUnitId, getAdSize())
                    .putAdSourceExtrasBundle(APSAdMobCustomEvent.class, bannerBundle)
                    .build();
        }

        return new BannerAdRequest.Builder(adUnitId, getAdSize())
                .build();
    }

    /**
     * Called after remote config activates while the Yandex path is off. Together with
     * CheckReloadAdsAfterMobileSdk, it makes the last of the two events trigger the first load,
     * because each one tries a reload and CheckReloadAds needs both flags.
     */
    public void CreateSmartAdsAfterFirebase() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "CreateSmartAdsAfterFirebase");
                adsCanShow.set(true);
                CheckReloadAds();
            }
        });
    }

    public void CheckReloadAdsAfterMobileSdk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CheckReloadAds();
            }
        });
    }

    /**
     * adsCanShow is checked before posting, and MobileAdsInitialized on the UI thread, so a reload
     * happens only when both are set.
     */
    public void CheckReloadAds() {
        if (adsCanShow.get()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MobileAdsInitialized) {
                        Log.i(TAG, "CheckReloadAds");
                        if (ads3SmartInterstitial != null)
                            ads3SmartInterstitial.CheckReload();
                        if (ads3RewardedVideo != null)
                            ads3RewardedVideo.CheckReload();
                    }
                }
            });
        }
    }

    public static void javaSendSubscriptionShow() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Dialog");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Subscription");
        getActivity().mFirebaseAnalytics.logEvent( "select_content", params);
    }

    public static void javaSendDiamondShopOpen() {
        // Send custom power event to Firebase Analytics
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "diamonds");
        getActivity().mFirebaseAnalytics.logEvent( "view_item_list", params);
    }

    public static void javaSendBonusShopOpen() {
        // Send custom power event to Firebase Analytics
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "bonus");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "bonus");
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bonus");
        getActivity().mFirebaseAnalytics.logEvent( "view_item", params);
    }

    /**
     * Logs spend_virtual_currency with tickets as the item name; the value is not part of the
     * logged parameters.
     */
    public static void javaSendTicketsPurchased(int value) {

        Bundle params2 = new Bundle();
        params2.putInt("ID", value);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "tickets");
        getActivity().mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params);
    }

    public static void javaSendBonusPurchased(int value) {

        Bundle params2 = new Bundle();
        params2.putInt("Bonus_ID", value);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "bonus");
        getActivity().mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params);
    }

    public static int getSubscriptionStatus() {
        return BillingHelper.getSubscriptionStatus();
    }

    public static int getNoAdsStatus() {
        return BillingHelper.getNoAdsStatus();
    }

    public static void resetNoAdsPurchase() {
        BillingHelper.resetNoAdsPurchase();
    }

    public static void removeNoAdsPurchase() {
    }

    /**
     * Logs the subscription type once per status, recorded in the sub preferences. Example: status
     * 1 first sends Silver and stores 1; once status becomes 2, the stored 1 differs, so Gold is
     * sent and 2 stored. Status 0 sends nothing.
     */
    public static void javaSendSubscription() {
        if (getSubscriptionStatus() == 0)
            return;

        int subsSent = getActivity().getSharedPreferences("sub", MODE_PRIVATE).getInt("sub_sent", 0);

        Bundle params = new Bundle();
        if (getSubscriptionStatus() == 1) {
            if (subsSent == 1) return;
            params.putString("Type", "Silver");
            getActivity().getSharedPreferences("sub", MODE_PRIVATE).edit().putInt("sub_sent", 1).commit();
        }

        if (getSubscriptionStatus() == 2) {
            if (subsSent == 2) return;
            params.putString("Type", "Gold");
            getActivity().getSharedPreferences("sub", MODE_PRIVATE).edit().putInt("sub_sent", 2).commit();
        }
        getActivity().mFirebaseAnalytics.logEvent("Subscription", params);
    }

    /**
     * Shows or hides the soft keyboard for the focused view. With no activity or no focused view,
     * nothing happens.
     */
    public static void setKeyboardView(boolean mode) {
        if (mode) {
            MyActivity a = getActivity();
            if (a != null) {
                View view = a.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                }
            }
        } else {
            MyActivity a = getActivity();
            if (a != null) {
                View view = a.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) a
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Returns metrics rotated to landscape: width is the longer side and height the shorter one,
     * whatever the current orientation. Example: 1080 by 2340 becomes 2340 by 1080. On the one
     * device model named below, the height also loses 20 pixels.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        metrics.widthPixels = Math.max(width, height);
        metrics.heightPixels = Math.min(width, height);

        if (Build.MODEL.equals("Kindle Fire"))
        {
            metrics.heightPixels -= 20;
        }
        return metrics;
    }

    /**
     * The part of the window not covered by system windows such as the soft keyboard. The method
     * is synchronized on the class.
     */
    public static synchronized Rect getVisibleFrame() {
        View view = getActivity().getWindow().getDecorView();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    public static int getVisibleFrameHeight() {
        return getVisibleFrame().height();
    }

    public static void reloadBannerAd() {
        getActivity().reloadBannerAdView();
    }

    public static boolean isBannerAdShowed() {
        return adsShowed;
    }

    public static boolean getBannerAdVisibility() {
        return bannerAdVisible;
    }

    public static float getBannerAdHeightPercent() {
        return getActivity().getAdHeightPercent();
    }

    /**
     * The flag is stored for both ad paths even before any banner is shown. If no banner has been
     * shown yet, the method stops there and adBannerLoaded applies the flag later.
     */
    public static void changeBannerAdVisibility(final boolean visible) {
        bannerAdVisible = visible;
        YandexHelper.yandexBannerVisible = visible;
        if (!adsShowed)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float percent = 0.0f;
                if (yandexEnabled()) {
                    percent = getActivity().yandexHelper.yandexGetBannerAdHeightPercents();
                    if (bannerAdVisible) getActivity().yandexHelper.yandexSetBannerVisibility(true);
                    else getActivity().yandexHelper.yandexSetBannerVisibility(false);
                } else {
                    percent = bannerAdVisible ? getActivity().getAdHeightPercent() : 0.0f;
                    if (bannerAdVisible) getActivity().adBannerView.setVisibility(View.VISIBLE);
                    else getActivity().adBannerView.setVisibility(View.INVISIBLE);
                }
                runCppAdsShowed(percent);
            }
        });
    }

    /**
     * Accepts values from 0 to 100. 0 returns to the standard height; any other value sets the
     * custom height to the display height in dp times the value, rounded up. Example: 640 dp and
     * 0.1 gives 64 dp, while 10 gives 6400 dp. A banner already shown is reloaded so the new
     * height applies; out-of-range values are ignored.
     */
    public static void changeBannerAdHeightPercent(final float percent) {
        Log.i(TAG, "changeBannerAdHeightPercent : percent = " + percent);
        if ((percent >= 0.0f) && (percent <= 100.0f)) {
                MyActivity activity = getActivity();
                if (percent == 0.0f)
                    bannerAdCustomHeight = 0;
                else {
                    // Only the log line below uses screenHeight; the stored height is based on the
                    // display height in dp.
                    if (screenHeight <= 0)
                        screenHeight = activity.mFrameLayout.getHeight();

                    Log.i(TAG, "changeBannerAdHeightPercent : H in pixels = " + (int) Math.ceil(screenHeight * percent));

                    bannerAdCustomHeight = (int) Math.ceil(activity.getDisplayMetricsHeight() * percent);
                }
                Log.i(TAG, "changeBannerAdHeightPercent : H = " + bannerAdCustomHeight);
                if (MyActivity.adsShowed) {
                    Log.i(TAG, "changeBannerAdHeightPercent reload");
                    activity.reloadBannerAdView();
                }
        }
    }

    public static void loadBannerAd(final boolean visible) {
        Log.i(TAG, "loadBannerAd");
        getActivity().loadBannerAd_2(visible);
    }

    /**
     * Loads the first banner once per process. A background thread waits three seconds, then
     * creates the view and requests an ad on the UI thread. The flag is set right away, so calls
     * made during the delay do not start another load.
     */
    public void loadBannerAd_2(final boolean visible) {
        if (!bannerAdLoaded) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "loadBannerAd_2() sleep exception " + e);
                    }
                    finally {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createBannerAdView(visible);
                                ads3Banner.callRequest(getActivity(), adBannerView);
                            }
                        });
                    }
                }
            }).start();
            bannerAdLoaded = true;
        }
    }



    /**
     * Width in dp. For example, 1080 px at a density of 2.625 gives about 411 dp, which
     * getAdaptiveAdSize truncates to 411.
     */
    public float getDisplayMetricsWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels / outMetrics.density;
    }

    public float getDisplayMetricsHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels / outMetrics.density;
    }

    // For anchored adaptive ads with a fixed width, the height can vary
    // so you'll need to check the returned ad size for the actual height.
    public AdSize getAdaptiveAdSize(boolean largAdaptiveBannerSupported) {
        // Determine the screen width (less decorations) to use for the ad width.
        int adWidth = (int) getDisplayMetricsWidth();

        if (largAdaptiveBannerSupported) {
            return AdSize.getLargeAnchoredAdaptiveBannerAdSize(this, adWidth);
        }

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                /* context= */ this, /* width= */ adWidth);
    }

    /**
     * Picks the widest fixed size that fits the shorter screen side in pixels: LEADERBOARD first,
     * then FULL_BANNER, falling back to BANNER.
     */
    public AdSize getStaticBannerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int minSide = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);

        if (AdSize.LEADERBOARD.getWidthInPixels(this) <= minSide)
        {
            return AdSize.LEADERBOARD;
        }

        if (AdSize.FULL_BANNER.getWidthInPixels(this) <= minSide)
        {
            return AdSize.FULL_BANNER;
        }

        return AdSize.BANNER;
    }

    public boolean isAdaptiveBanner() {
        return true;
    }

    /**
     * Remote bannerSize 0 gives a fixed size and 2 a large adaptive size. Any other value,
     * including the default 1 used when the key is absent, gives a current-orientation adaptive
     * size.
     */
    public AdSize getAdSize() {
        long v = getBannerSizeSetting();
        Log.i(TAG, "getAdSize setting:" + v);

        if (v == 0)
            return getStaticBannerSize();

        if (v == 2)
            return getAdaptiveAdSize(true);

        return getAdaptiveAdSize(false);
    }

    public long getBannerSizeSetting() {
        if (firebaseRemoteParameterExists("bannerSize")){
            Log.i(TAG, "getBannerSizeSetting:" + mFirebaseRemoteConfig.getLong("bannerSize"));
            return mFirebaseRemoteConfig.getLong("bannerSize");
        }
        return 1;
    }

    public int getAdHeightStandart() {
        return getAdSize().getHeight();
    }

    /**
     * The custom height from changeBannerAdHeightPercent wins whenever it is above 0.
     */
    public int getAdHeight() {
        if (bannerAdCustomHeight > 0)
            return bannerAdCustomHeight;

        return getAdHeightStandart();
    }

    /**** GOOGLE ADS INTERFACES *****/

    public float getAdHeightPercent() {
        // Returns a fraction, not a value out of 100: banner height over display height, both in
        // dp. Example: 50 dp over 640 dp gives about 0.078.
        if (yandexEnabled()) {
            return yandexHelper.yandexGetBannerAdHeightPercents();
        }
        return getAdHeight() / getDisplayMetricsHeight();
    }

    public AdView getBannerAdView() {
        return adBannerView;
    }

    /**
     * On the Yandex path, this starts that SDK again. Otherwise it runs the first delayed load if
     * none has been scheduled, and in every other case recreates the view and requests a new ad.
     */
    public void reloadBannerAdView() {
        Log.i(TAG, "reloadBannerAdView");

        if (yandexEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    yandexHelper.initYandexSDK();
                }
            });
        }
        else {
            if (!bannerAdLoaded)
                loadBannerAd_2(bannerAdVisible);
            else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ads3Banner.callRequest(MyActivity.this, recreateBannerAdView());
                    }
                });
        }
    }

    /**
     * Needs a live activity. The percent goes to native code on the GL thread.
     */
    public static void runCppAdsShowed(final float percent){
        MyActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                cppAdsShowed(percent);
            }
        });
    }

    /**
     * Removes the old view from the content view and destroys it before creating a new one,
     * because createBannerAdView always adds another view.
     */
    public AdView recreateBannerAdView() {
        Log.i(TAG + "_banner3", "recreateBannerAdView()");
        if (adBannerView != null) {
            ((ViewGroup) findViewById(android.R.id.content)).removeView(adBannerView);
            adBannerView.destroy();
        }
        createBannerAdView(bannerAdVisible);

        return adBannerView;
    }

    /**
     * Adds a new bottom-centred banner to the content view and records the frame layout height as
     * screenHeight. Whoever replaces an existing view has to remove the old one first, as
     * recreateBannerAdView does.
     */
    public void createBannerAdView(boolean visible) {

            Log.i(TAG + "_banner3", "createBannerAdView()");

            bannerAdVisible = visible;

            adBannerView = new AdView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            adBannerView.setBackgroundColor(Color.BLACK);
            addContentView(adBannerView, params);

        // mFrameLayout belongs to the Cocos2d-x base activity; its height is 0 until the first
        // layout pass.
        screenHeight = mFrameLayout.getHeight();

        if (!visible) {
            adBannerView.setVisibility(View.INVISIBLE);
        }

        if (ads3Banner == null)
            ads3Banner = new Ads3Banner();
    }

    public static int SFSGetValue(int i) {
        return 0;
    }

    /**
     * Reads the container directly, bypassing remote config, unlike tagManager_getLong.
     */
    public static int get_shuffle_penalty_second() {
        return (int) ContainerHolderSingleton.getContainerHolder().getContainer().getLong("multiplayer_shuffle_penalty_time_seconds");
    }

    /**
     * Returns 0 without an active connected network or without a tournament. Otherwise it returns
     * the container's tournaments-enabled value, read directly and not through remote config.
     */
    public static int multiplayerEnable() {
        Log.i(TAG, "multiplayerEnable 1");
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo != null && netinfo.isAvailable() && netinfo.isConnected()) {
            MyActivity activity = getActivity();
            if (activity.tournament == null)
                return 0;
            int result = (int) ContainerHolderSingleton.getContainerHolder().getContainer().getLong("multiplayer_arena_tournaments_enabled");
            Log.i(TAG, "multiplayerEnable result:"+result);
            return result;
        }

        Log.i(TAG, "multiplayerEnable 2");
        return 0;
    }

    /**
     * 1 only when the tournament exists and reports itself initialised; initQuickMatch checks this
     * before starting.
     */
    public static int multiplayerInited() {
        if (getActivity().tournament == null)
            return 0;

        if (!getActivity().tournament.isInited()) {
            Log.d(TAG, "Tournament not initialized");
            return 0;
        }

        return 1;
    }

    /**
     * Reads the container directly, so a remote-config value for this key has no effect.
     */
    public static int diamondLeagueBonusEnable() {
        return (int)ContainerHolderSingleton.getContainerHolder().getContainer().getLong("multiplayer_diamond_league_bonus_enabled");
    }

    public static String rouletteProbabilities() {
        String probabilities = ContainerHolderSingleton.getContainerHolder().getContainer().getString("roulette_probabilities");
        Log.d(TAG, "roulette_probabilities = " + probabilities);
        return probabilities;
    }

    // Each roulette has 8 sectors; 12.5 is the even share when a value is missing
    public static double rouletteProbability(int sector) {
        // Example: for "10,20,5", sector 1 gives 20.0. Sector 3 has no value and gives 12.5, as
        // does a sector outside 0 to 7 or text that is not a number.
        String[] values = ContainerHolderSingleton.getContainerHolder().getContainer().getString("roulette_probabilities").split(",");
        for (int i = 0; i < 8; i++) {
            if (i == sector) {
                try {
                    return Double.parseDouble(values[i]);
                } catch (Exception e) {
                    return 12.5;
                }
            }
        }
        return 12.5;
    }

    /**
     * Same parsing and 12.5 fallback as rouletteProbability, for the diamond league key.
     */
    public static double diamondRouletteProbability(int sector) {
        String[] values = ContainerHolderSingleton.getContainerHolder().getContainer().getString("multiplayer_diamond_league_roulette_probabilities").split(",");
        for (int i = 0; i < 8; i++) {
            if (i == sector) {
                try {
                    return Double.parseDouble(values[i]);
                } catch (Exception e) {
                    return 12.5;
                }
            }
        }
        return 12.5;
    }

    /**
     * Same parsing and 12.5 fallback, for the tournament league key.
     */
    public static double tournamentRouletteProbability(int sector) {
        String[] values = ContainerHolderSingleton.getContainerHolder().getContainer().getString("multiplayer_tournament_league_roulette_probabilities").split(",");
        for (int i = 0; i < 8; i++) {
            if (i == sector) {
                try {
                    return Double.parseDouble(values[i]);
                } catch (Exception e) {
                    return 12.5;
                }
            }
        }
        return 12.5;
    }

    /**
     * Same parsing and 12.5 fallback, for the casual league key.
     */
    public static double casualRouletteProbability(int sector) {
        String[] values = ContainerHolderSingleton.getContainerHolder().getContainer().getString("multiplayer_casual_league_roulette_probabilities").split(",");
        for (int i = 0; i < 8; i++) {
            if (i == sector) {
                try {
                    return Double.parseDouble(values[i]);
                } catch (Exception e) {
                    return 12.5;
                }
            }
        }
        return 12.5;
    }

    public String amznBannerID = "YOUR_AMAZON_BANNER_SLOT_ID";

    public static void startMultiplayerGame(int league) {
        Log.d(TAG, "Invoke static startQuickGame() " + Integer.toString(league));
        getActivity().initQuickMatch(league);
    }

    public static int getMultiplayerState() {
        Log.d(TAG, "Invoke static mpstate");
        return getActivity().getMPState();
    }

    /**
     * Closes the wait dialog and starts the match in native code on the GL thread.
     */
    public void beginMPGame() {
        stopWaiting();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeStartMultiplayerGame();
            }
        });
        stopWaiting();
    }

    /**
     * The start is posted to the GL thread first, then the message is sent straight away on the
     * calling thread.
     */
    public void sendMultiplayerMessageAndStart(byte[] message) {
        beginMPGame();
        sendMultiplayerMessage(message);
    }

    /**
     * Only during STATE_PLAYING: caches the rating a loss against opponentScore would give,
     * through calculateRaiting with -1. For example, 1000 against 1100 caches 988.
     */
    public void setPenaltyScoreToCache() {
        if (tournament != null) {
            Log.d(TAG, Integer.toString(multiplayerHelper.getState()));
            if (multiplayerHelper.getState() == MultiplayerHelper.STATE_PLAYING) {
                int penalty = calculateRaiting(-1, tournament.getUserScore(), opponentScore);
                tournament.setPenaltyCache(penalty);
            }
        }
    }

    /**
     * Clears the stop flag and any penalty cached in the tournament, for example once a match has
     * ended normally.
     */
    public void clearPenaltyScoreFromCache() {
        if (isOnStopMultiplayerGame) {
            isOnStopMultiplayerGame = false;
        }
        if (tournament != null) {
            tournament.clearPenaltyCache();
        }
    }

    /**
     * Passes the count to the current multiplayer helper; the bonus overload below also passes the
     * bonus value.
     */
    public static void doSendMessage(int count) {
        Log.d(TAG, "Count of user dices " + Integer.toString(count));
        getActivity().multiplayerHelper.sendGameMessage(count);
    }

    public static void doSendBonusMessage(int count, int bonus) {
        Log.d(TAG, "Count of user dices " + Integer.toString(count));
        getActivity().multiplayerHelper.sendGameMessage(count, bonus);
    }

    public static void doLeaveRoom() {
        Log.d(TAG, "leave room from native ");
        getActivity().leaveRoom();
    }

    public static boolean isRoomConnected() {
        Log.d(TAG, "Invoke static isRoomConnceted");
        return getActivity().isMPConnected();
    }

    /**
     * Posts a timeout on the main handler. If the wait dialog is still showing when it fires, it
     * hides the dialog, leaves the room unless a peer connection exists, and shows a toast. Only
     * the last posted runnable is kept in mTimeOut for removal.
     */
    public void setTimeOut(int timeout) {
        Log.d(TAG, "Handle init");
        mHandler.postDelayed(mTimeOut = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TimeOut");
                if (dlg.isShowing()) {
                    Log.d(TAG, "TimeOut");
                    hideWaitDialog();
                    if (!getActivity().multiplayerHelper.isP2Pconnect)
                        leaveRoom();
                    makeToast("Timeout error");
                }
            }
        }, timeout);
    }

    public static void hideWaitDialog() {
        getActivity().stopWaiting();
    }

    public static String getMultiplayerUserName() {
        return getActivity().multiplayerHelper.getUsername();
    }

    public static String getMultiplayerOpponentName() {
        return opponentName;
    }

    public static int getMultiplayerUserRating() {
        return getActivity().tournament.getUserScore();
    }

    public static int getMultiplayerOpponentRating() {
        return opponentScore;
    }

    public static String getMultiplayerOpponentImgHref() {
        return opponentHref;
    }

    /**
     * The type argument is not sent, and both callbacks are empty, so a failed update is neither
     * retried nor reported.
     */
    public void sendScoreAsWinner(int type, int score) {
        Log.d(TAG, "update as winner");
        tournament.updateScoreAsWinner(score, new TournamentListener() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Mirrors sendScoreAsWinner for a loss, with the same empty callbacks.
     */
    public void sendScoreAsLoser(int type, int score) {
        Log.d(TAG, "update as loser");
        tournament.updateScoreAsLoser(score, new TournamentListener() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * On success, replaces every uuid occurrence in the user JSON text with google_api before
     * handing it to native code.
     */
    void updateTournamentRequest() {
        if (tournament == null)
            return;
        tournament.update(new TournamentListener() {
            @Override
            public void onSuccess() {
                String json = tournament.getUserJson().replace("uuid", "google_api");
                Log.i(TAG, "updateTournamentRequest onSuccess");
                Log.i(TAG, "updateTournamentRequest result:" + json);
                nativeUserJson(json);
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "updateTournamentRequest onFailure");
            }
        });
    }

    /**
     * The resulting JSON goes to nativeLeaderboardJson on the GL thread; failures are only logged.
     */
    void getCurrentTournamentRequest(int type, int id) {
        if (tournament == null)
            return;
        Log.i("MainActivity", "Tournament request: " + type + "," + id);
        tournament.getTournament(new TournamentListener() {
            @Override
            public void onSuccess() {
                final String response = tournament.getCurrentTournamentJson();
                Log.d("MainActivity", "Tournament " + response);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeLeaderboardJson(response);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.d("MainActivity", "Error");
            }
        }, type, id);
    }

    /**
     * An id of -1 comes from the no-argument bridge; the result goes to native code on the GL
     * thread.
     */
    void getPreviousTournamentRequest(int tournamentID) {
        if (tournament == null)
            return;
        tournament.getPreviousTournament(new TournamentListener() {
            @Override
            public void onSuccess() {
                final String response = tournament.getPreviousTournamentJson();
                Log.d("MainActivity", "Previous Tournamnet " + response);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnPreviousTournamentJson(response);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.d("MainActivity", "Error");
            }
        }, tournamentID);
    }

    /**
     * Stores the place and tournament id in the tournaments preferences before notifying native
     * code, so checkReward can deliver the reward again until tournament_reward_processed resets
     * them to -1.
     */
    void getRewardRequest() {
        if (tournament == null)
            return;
        tournament.getReward(new TournamentListener() {
            @Override
            public void onSuccess() {
                int place = tournament.getRewardedPlace();
                int tournamentID = tournament.getRewardedTournamentID();
                getActivity().getSharedPreferences("tournaments", Activity.MODE_PRIVATE).edit()
                        .putInt("place", place).putInt("tournamentID", tournamentID).commit();
                onRewardObtained(place, tournamentID);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Resetting both values to -1 stops checkReward from delivering the stored reward again.
     */
    public static void tournament_reward_processed() {
        getActivity().getSharedPreferences("tournaments", Activity.MODE_PRIVATE).edit()
                .putInt("place", -1).putInt("tournamentID", -1).commit();
    }

    /**
     * Blocks league choice and shows the wait dialog, then starts auto-match on the UI thread if
     * the tournament is ready; otherwise it shows a server error and closes the dialog. The
     * requested league is stored in lastLeague, while startAutoMatch is given 5.
     */
    public void initQuickMatch(int league) {
        multiplayerHelper.gameMode = MultiplayerHelper.MP_QUICK_MATCH;
        lastLeague = league;
        leagueBlocked = true;
        startWaiting();
        if (multiplayerInited() != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "startQuickMatch");
                    startAutoMatch(5);
                }
            });
            return;
        }
        makeToast("Server error. Try again");
        stopWaiting();
    }

    /**
     * Parses a comma-separated list of integers. An empty string keeps the previous ranges, and
     * any entry that fails to parse, such as " 1500" with a space, leaves an empty array.
     */
    static void parseRating(String ranges) {
        try {
            if (!ranges.isEmpty()) {
                Log.i(TAG, "parseRating:" + ranges);
                String[] values = ranges.split(",");
                Log.i(TAG, "parseRating count:" + values.length);
                RatingRanges = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    RatingRanges[i] = Integer.parseInt(values[i]);
                    Log.i(TAG, "parseRating index:" + i + ",result:" + RatingRanges[i]);
                }
            }
        } catch (Exception e) {
            RatingRanges = new int[0];
        }
    }

    /**
     * Returns 0 during the first multiplayer_ranges_time hours of the tournament, and after that
     * the number of thresholds the rating reaches. Example: a reward due in 100 hours means 68
     * hours have passed; with a limit of 72 the variant is 0, and with 48 and ranges 1000,1500 a
     * rating of 1200 gives 1.
     */
    static int getRatingVariant(int rating) {
        long now = System.currentTimeMillis() / 1000L;
        // hours passed since the start of the 168-hour tournament
        long hours = 168L - (getActivity().tournament.mNextRewardTime - now) / 3600L;
        Log.i(TAG, "Hours from tournament start:" + hours);
        Log.i(TAG, "Hours max:" + tagManager_getLong("multiplayer_ranges_time"));
        long maxHours = tagManager_getLong("multiplayer_ranges_time");
        if (hours < maxHours)
            return 0;
        int variant = 0;
        for (int i = 0; i < RatingRanges.length && rating >= RatingRanges[i]; i++)
            variant++;
        return variant;
    }

    /**
     * Example: variant 1 and league 5 give 3015. Auto-match pairs only players whose room requests
     * use the same variant.
     */
    static int getGlobalVariant(int league, int rating) {
        return getRatingVariant(rating) * 10 + 3000 + league;
    }

    /**
     * Hands the count to native code on the UI thread, not the GL thread.
     */
    public void setObtainedMessage(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeSetObtainedMessage(count);
            }
        });
    }

    public void setObtainedBonusMessage(final int bonus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeSetObtainedBonusMessage(bonus);
            }
        });
    }

    /**
     * -1 means no multiplayer helper exists yet; otherwise the helper's current state.
     */
    public int getMPState() {
        if (multiplayerHelper != null)
            return multiplayerHelper.getState();
        return -1;
    }

    /**
     * True from onJoinedRoom until onLeftRoom clears the room id.
     */
    boolean isMPConnected() {
        return mRoomId != null;
    }

    /**
     * While in a room: tells native code state 2, reports a loss rating against opponentScore, and
     * leaves the room.
     */
    public void disconnected() {
        if (mRoomId != null) {
            nativeSetMultiplayerGameState(2);
            int userScore = tournament.getUserScore();
            tournament.updateScoreAsLoser(calculateRaiting(-1, userScore, opponentScore), new TournamentListener() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }
            });
            leaveRoom();
        }
    }

    /**
     * step is the number of thresholds below the rating gap, at most 15, and it is added or
     * subtracted around the 16-point result. Example: 1000 against 1100 gives a gap of 100 and
     * step 4, so a win gives 1020 and a loss 988; against 900 a win gives 1012 and a loss 980.
     * Results below 0 become 0.
     */
    public int calculateRaiting(int gameResult, int userRating, int opponentRating) {
        int[] diffSteps = {11, 33, 55, 78, 101, 125, 150, 177, 206, 238, 274, 315, 365, 429, 524, 720};
        int diff = opponentRating - userRating;
        if (diff < 0)
            diff = -diff;
        int step;
        for (step = 0; diffSteps[step] < diff && step < 15; step++) {
        }
        int rating = userRating + (opponentRating > userRating ? gameResult * 16 + step : gameResult * 16 - step);
        if (rating < 0)
            return 0;
        return rating;
    }

    /**
     * Creates the progress dialog on first use and reuses it afterwards; it cannot be cancelled by
     * the user.
     */
    public void startWaiting() {
        leagueBlocked = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dlg == null)
                    dlg = new ProgressDialog(getActivity());
                dlg.setMessage("Please, wait");
                dlg.setCancelable(false);
                dlg.show();
            }
        });
    }

    /**
     * Clears leagueBlocked at once; the dialog is dismissed later on the UI thread.
     */
    public void stopWaiting() {
        leagueBlocked = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dlg != null)
                    dlg.dismiss();
            }
        });
    }

    /**
     * Copies the native save file into preferences, but only when it is not blank and its decoded
     * length equals size. Each rejection and each exception is logged as an ErrorSave event, which
     * javaLogEventParam0 sends as ErrorSave2.
     */
    public static void javaBackupSave(int size) {
        MyActivity activity = getActivity();
        if (activity == null)
            return;
        if (activity.savePath == null)
            activity.savePath = cppGetSavePath();
        InputStream in = null;
        try {
            File file = new File(activity.savePath);
            if (file.length() == 0) {
                javaLogEventParam0("ErrorSave", "save backup empty", activity.savePath, 0);
                return;
            }
            in = new FileInputStream(file);
            int length = (int) file.length();
            byte[] buffer = new byte[length];
            int offset = 0;
            // A single read may return fewer bytes than asked for, so this loops until the buffer
            // is full or the stream ends.
            while (true) {
                int read = in.read(buffer, offset, length - offset);
                if (read < 1)
                    break;
                offset += read;
            }
            // Decodes with the platform default charset, so the length check compares characters
            // with the size from native code; the two match when each byte decodes to one
            // character, as with ASCII text.
            String data = new String(buffer);
            if (data.isEmpty() || data.trim().isEmpty()) {
                javaLogEventParam0("ErrorSave", "save backup empty data", activity.savePath, 0);
            } else if (data.length() != size) {
                javaLogEventParam0("ErrorSave", "save backup, data.length() != size", activity.savePath, 0);
            } else {
                activity.getPreferences(MODE_PRIVATE).edit().putString(prefBackupSave, data).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "javaBackupSave exception", e);
            javaLogEventParam0("ErrorSave", "save backup exception", e.toString(), 0);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same steps as javaBackupSave, for the opponent save path and key.
     */
    public static void javaBackupOpponentSave(int size) {
        MyActivity activity = getActivity();
        if (activity == null)
            return;
        if (activity.savePathOpponent == null)
            activity.savePathOpponent = cppGetOpponentSavePath();
        InputStream in = null;
        try {
            File file = new File(activity.savePathOpponent);
            if (file.length() == 0) {
                javaLogEventParam0("ErrorSave", "save backup empty (opponent)", activity.savePathOpponent, 0);
                return;
            }
            in = new FileInputStream(file);
            int length = (int) file.length();
            byte[] buffer = new byte[length];
            int offset = 0;
            while (true) {
                int read = in.read(buffer, offset, length - offset);
                if (read < 1)
                    break;
                offset += read;
            }
            String data = new String(buffer);
            if (data.isEmpty() || data.trim().isEmpty()) {
                javaLogEventParam0("ErrorSave", "save backup empty data (opponent)", activity.savePathOpponent, 0);
            } else if (data.length() != size) {
                javaLogEventParam0("ErrorSave", "save backup, data.length() != size (opponent)", activity.savePathOpponent, 0);
            } else {
                activity.getPreferences(MODE_PRIVATE).edit().putString(prefBackupOpponentSave, data).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "javaBackupOpponentSave exception", e);
            javaLogEventParam0("ErrorSave", "save backup exception (opponent)", e.toString(), 0);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no activity or nothing has been backed up.
     */
    public static String javaLoadBackupSave() {
        MyActivity activity = getActivity();
        if (activity == null)
            return "";
        return activity.getPreferences(MODE_PRIVATE).getString(prefBackupSave, "");
    }

    public static String javaLoadBackupOpponentSave() {
        MyActivity activity = getActivity();
        if (activity == null)
            return "";
        return activity.getPreferences(MODE_PRIVATE).getString(prefBackupOpponentSave, "");
    }

    public void SendLevelComplete(int level) {
        Bundle params = new Bundle();
        params.putLong("level", level);
        mFirebaseAnalytics.logEvent("level_up", params);
    }

    /**
     * Each event is sent at most once per install, tracked by a boolean in this activity's
     * preferences; alt 1 sends view_item, and any other value sends generate_lead.
     */
    public void SendGenerateLead(int alt) {
        MyActivity activity = getActivity();
        if (alt == 1) {
            if (!activity.getPreferences(MODE_PRIVATE).getBoolean("GenerateLeadAltSent", false)) {
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("view_item", params);
                activity.getPreferences(MODE_PRIVATE).edit().putBoolean("GenerateLeadAltSent", true).apply();
            }
        } else if (!activity.getPreferences(MODE_PRIVATE).getBoolean("GenerateLeadSent", false)) {
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("generate_lead", params);
            activity.getPreferences(MODE_PRIVATE).edit().putBoolean("GenerateLeadSent", true).apply();
        }
    }

    public static void javaSendLevelCompleteFirebase(int level) {
        getActivity().SendLevelComplete(level);
    }

    public static void javaSendGenerateLead() {
        getActivity().SendGenerateLead(0);
    }

    public static void javaSendGenerateLeadAlt() {
        getActivity().SendGenerateLead(1);
    }

    /**
     * Posts the toast to the UI thread, so any thread can call this.
     */
    public static void makeToast(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True when this build's version 3 is below the remote minimum; a missing key reads as 0,
     * which gives false.
     */
    public static boolean multiplayerNeedsUpdate() {
        return MULTIPLAYER_VERSION < (int) tagManager_getLong("multiplayer_version_minimum");
    }

    public static void startFriendGame() {
        Log.d(TAG, "Invoke static initFriendGame()");
        getActivity().initFriendGame();
    }

    public static void startShowInvites() {
        Log.d(TAG, "Invoke static startShowInvites()");
        getActivity().initShowInvites();
    }

    /**
     * Loads the container with a two-second timeout. On success it stores the holder, notifies
     * native code, sets tagManagerInited, overrides the tournament server root when the config
     * gives one, and creates the tournament.
     */
    public void initTagManager() {
        tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(true);

        final PendingResult<ContainerHolder> pending =
                MyActivity.tagManager.loadContainerPreferNonDefault("GTM-XXXXXXX", R.raw.gtm_wvb44lb);

        // The onResult method will be called as soon as one of the following happens:
        //     1. a saved container is loaded
        //     2. if there is no saved container, a network container is loaded
        //     3. the 2-second timeout occurs
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                Log.i(TAG, "TagManager start");
                // The holder is stored even when loading failed, before the status check. Only
                // success goes on to notify native code and create the tournament.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                Container container = containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e("TagManager", "failure loading container");
                    return;
                }
                ContainerHolderSingleton.setContainerHolder(containerHolder);

                cppTagManagerResult();
                tagManagerInited = true;

                Log.i(TAG, "TagManager end");
                String serverURL = tagManager_getString("TOURNAMENT_SERVER_URL");
                // An empty value keeps the default root URL of Tournament.
                if (!serverURL.isEmpty())
                    Tournament.ROOT_URL = serverURL;

                initTournament();
            }

        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Only step 0 does anything here: it starts the Tag Manager load.
     */
    public static void javaLoadingStep(int step) {
        if (step == LOAD_STEP_TAG_MANAGER){
            MyActivity a = MyActivity.getActivity();
            a.initTagManager();
        }
    }

    static final int LOAD_STEP_TAG_MANAGER = 0;

    static final int LOAD_STEP_PROMO_INTERSTITIAL = 1;

    public static void javaTest(int step, String message) {
    }

    /**
     * Closes the wait dialog and sets native game state 4.
     */
    public void showRematchDenialDialog() {
        stopWaiting();
        nativeSetMultiplayerGameState(4);
    }

    /**
     * Does nothing without a non-empty room id or a connected API client. Otherwise true asks the
     * opponent for a rematch and false declines one.
     */
    public static void sendRematch(boolean start) {
        Log.i(TAG, "sendRematch");

        if (getActivity().mRoomId == null)
        {
            Log.i(TAG, "mRoomId==null");
            return;
        }
        if (getActivity().mRoomId.isEmpty())
        {
            Log.i(TAG, "mRoomId.isEmpty");
            return;
        }
        if (!getActivity().mHelper.getApiClient().isConnected())
        {
            Log.i(TAG, "!mHelper.getApiClient().isConnected");
            return;
        }


        Log.i(TAG, "sendRematch:"+start);
        if (start) {
            getActivity().multiplayerHelper.replayAskConfirm();
        }
        else {
            getActivity().multiplayerHelper.replayDeny();
        }
    }

    /**
     * Toggles the soft keyboard instead of showing it directly, so calling this while the keyboard
     * is open may hide it.
     */
    public static void openKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void closeKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    public static void showKeyboard() {
        openKeyBoard(getContext());
    }

    /**
     * Writes synchronously with commit to the save preferences file; failures are only logged.
     */
    public static void javaSetSharedPrefsInt(String name, int value) {
        try {
            getActivity().getSharedPreferences("save", MODE_PRIVATE).edit().putInt(name, value).commit();
        } catch (Exception e) {
            Log.e(TAG, "setSharedPrefsInt() Exception = " + e.getMessage());
        }
        Log.i(TAG, "setSharedPrefsInt() key=" + name + ", value=" + value);
    }

    /**
     * Returns the default when the key is absent or reading fails, for example before onCreate has
     * set mainActivity.
     */
    public static int javaGetSharedPrefsInt(String name, int defaultValue) {
        int result = defaultValue;
        try {
            result = getActivity().getSharedPreferences("save", MODE_PRIVATE).getInt(name, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedPrefsInt() Exception = " + e.getMessage());
        }
        Log.i(TAG, "getSharedPrefsInt() key=" + name + ", result=" + result);
        return result;
    }

    /**
     * Asks the consent service for the current status. Success decides whether a form must be
     * loaded and then tells native code that the state is ready; failure marks the state as an
     * error and leaves google_consent_needed as it was.
     */
    private void initConsentGoogle() {
        consentFormState = eConsent.consentLoading;
        Log.i(TAG, "init consent info");
        consentInfoUpdated = false;

        ConsentRequestParameters consentRequestParameters = (new ConsentRequestParameters.Builder())
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(this, consentRequestParameters,
            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    Log.i(TAG, "onConsentInfoUpdateSuccess status:"+consentInformation.getConsentStatus());
                    consentInfoUpdated = true;

                    // A form is loaded only when one is available and the status is REQUIRED.
                    // Every other outcome clears the consent need, so the gate in initAdsSDK
                    // opens.
                    if (consentInformation.isConsentFormAvailable()) {
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            Log.i(TAG, "consentInformation: need to load form");
                            google_consent_needed = true;
                            consentFormState = eConsent.consentLoading;
                            loadForm();
                        }
                        else {
                            Log.i(TAG, "consentInformation: not required");
                            google_consent_needed = false;
                            consentFormState = eConsent.consentNoNeed;
                        }
                    }
                    else {
                        Log.i(TAG, "consentInformation: not required");
                        google_consent_needed = false;
                        consentFormState = eConsent.consentNoNeed;
                    }


                    // Native code is told on the GL thread in both branches above.
                    final MyActivity activity = getActivity();
                    if (activity != null)
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                nativeConsentStateReady();
                            }
                        });
                }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.i(TAG, "onConsentInfoUpdateFailure:" + formError.getMessage());
                        // Handle the error.
                        consentFormState = eConsent.consentError;
                    }
                });

    }

    /**
     * Stores the loaded form and marks it loaded; a failed load clears the form. Does nothing once
     * consent is no longer needed.
     */
    public void loadForm() {
        if (!google_consent_needed)
            return;

        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm mConsentForm) {
                        Log.i(TAG, "onConsentFormLoadSuccess");
                        consentForm = mConsentForm;
                        consentFormState = eConsent.consentLoaded;
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError loadAndShowError) {
                        Log.i(TAG, "onConsentFormLoadFailure:" + loadAndShowError.getMessage());
                        // Handle the error
                        consentForm = null;
                        consentFormState = eConsent.consentError;
                    }
                }
        );
    }

    /**
     * Needs a loaded form; javaConsentFormShow checks this. On dismissal, OBTAINED clears the
     * consent need, starts ads and notifies native code of success; any other status marks an
     * error and notifies native code of that.
     */
    public void showConsentFormInner() {
        Log.i(TAG, "showConsentFormInner");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                consentForm.show(MyActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError loadAndShowError) {
                        Log.i(TAG, "onConsentFormDismissed");
                        if (consentInformation.getConsentStatus() ==
                                ConsentInformation.ConsentStatus.OBTAINED) {

                            Log.i(TAG, "ConsentStatus.OBTAINED");
                            Log.i(TAG, "Result:"+getTCFString());

                            logConsentFormResults();

                            google_consent_needed = false;
                            consentFormState = eConsent.consentNoNeed;
                            initAdsSDK();

                            final MyActivity activity = getActivity();
                            if (activity != null)
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeConsentVerified();
                                    }
                                });
                        } else {
                            consentFormState = eConsent.consentError;

                            final MyActivity activity = getActivity();
                            if (activity != null)
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeConsentError();
                                    }
                                });
                        }

                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            Log.i(TAG, "onConsentFormDismissed error:" + loadAndShowError.getMessage());
                        }

                        // Reloads a form after every dismissal; loadForm returns at once when
                        // consent is no longer needed.
                        loadForm();
                    }
                });
            }
        });
    }

    /**
     * Reads the purpose-consent string from the default shared preferences; an empty string when
     * absent.
     */
    public String getTCFString() {
        SharedPreferences sharedPref = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE);
        return sharedPref.getString("IABTCF_PurposeConsents", "");
    }

    /**
     * Remote boolean; false when the key is missing or unreadable, which turns off the consent
     * gate in initAdsSDK.
     */
    public static boolean consentCheckEnabled() {
        return MyActivity.tagManager_getBoolean("consent_dialog_enabled");
    }

    /**
     * True only when consent is still needed, the remote check is on, and the status is REQUIRED.
     */
    public static boolean javaConsentFormNeed() {
        if (!google_consent_needed)
            return false;

        if (!MyActivity.getActivity().consentCheckEnabled())
        {
            Log.i(TAG,"Consent Form: Remote disabled");
            return false;
        }

        return MyActivity.getActivity().consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
    }

    public static boolean javaConsentFormCanShow() {
        if (MyActivity.getActivity() == null)
            return false;
        return MyActivity.getActivity().consentForm != null;
    }

    public static boolean javaConsentNeed() {
        return google_consent_needed;
    }

    /**
     * Reads the preference again on every call, so a change written through javaSetSharedPrefsInt
     * takes effect at once.
     */
    public static boolean javaPrivacyNeed() {
        privacy_policy_needed = javaGetSharedPrefsInt("privacy_policy_needed", 1) != 0;
        return privacy_policy_needed;
    }

    /**
     * A negative value leaves the value parameter out; nothing is sent without an activity or
     * analytics instance.
     */
    public static void javaSendEventFirebase(String event, int value) {
        MyActivity activity = getActivity();
        if (activity != null && activity.mFirebaseAnalytics != null) {
            // Send custom power event to Firebase Analytics

            Bundle params = new Bundle();
            if (value >= 0)
                params.putLong("value", value);
            activity.mFirebaseAnalytics.logEvent(event, params);
        }
    }

    /**
     * IABTCF_PurposeConsents is a string of 0/1 flags per purpose. Empty or all '0' is logged as none,
     * no '0' as all accepted, and anything else as partial.
     */
    public void logConsentFormResults() {
        String tcf = getTCFString();
        if (!tcf.contains("1")) {
            Log.i(TAG, "Log Consent:None");
            logEventParam("Consent", "ConsentNone", "");
            javaSendEventFirebase("ConsentNone", -1);
        }
        else
        if (!tcf.contains("0")) {
            Log.i(TAG, "Log Consent:All");
            logEventParam("Consent", "ConsentAcceptAll", "");
            javaSendEventFirebase("ConsentAcceptAll", -1);
         }
        else {
            Log.i(TAG, "Log Consent:Partial");
            logEventParam("Consent", "ConsentPart", "");
            javaSendEventFirebase("ConsentPart", -1);
        }
    }

    public static void javaConsentFormShow() {
        if (javaConsentFormCanShow()) {
            MyActivity.getActivity().showConsentFormInner();
        }
    }

    /**
     * Order matters: consent not needed is ready at once; otherwise remote config must have loaded
     * to know whether the check is on; with the check off it is ready, and with it on it waits for
     * the consent-info update.
     */
    public boolean consentStateReady_inner() {
        if (!google_consent_needed) {
            Log.i(TAG, "consentStateReady:!google_consent_needed");
            return true;
        }

        if (!firebaseConfigLoaded) {
            Log.i(TAG, "consentStateReady:!firebaseConfigLoaded");
            return false;
        }

        if (!consentCheckEnabled()) {
            Log.i(TAG, "consentStateReady:!consentCheckEnabled");
            return true;
        }

        Log.i(TAG, "consentStateReady:consentInfoUpdated:" + consentInfoUpdated);
        return consentInfoUpdated;
    }

    public static boolean javaConsentStateReady() {
        return MyActivity.getActivity().consentStateReady_inner();
    }

    /**
     * True once the state has left unknown and loading, that is, when the consent flow has reached
     * an outcome.
     */
    public boolean consentStateLoading_inner() {
        return consentFormState != eConsent.consentLoading && consentFormState != eConsent.consentUnknown;
    }

    public static boolean javaConsentStateLoading() {
        return MyActivity.getActivity().consentStateLoading_inner();
    }

    public static boolean javaAdsStarted() {
        return MyActivity.getActivity().MobileAdsInitialized;
    }

    public static boolean javaRemoteConfigLoaded() {
        return MyActivity.getActivity().firebaseConfigLoaded;
    }

    public static boolean javaConsentCheckEnabled() {
        return consentCheckEnabled();
    }

    /**
     * Starts a watcher that posts a ping to the UI thread and to the GL thread every 250 ms and
     * reports once if either side stops answering. It also stops when a newer watcher replaces it.
     */
    public void runAnrWatcherThread() {

        Runnable watcherRunnable = new Runnable() {
            @Override
            public void run() {
                MyActivity activity = MyActivity.getActivity();
                boolean anr = false;
                boolean anrUI = false;
                double time = 0.0f;
                try {
                    // A watcher started for a newer activity takes over, and this one ends.
                    while (anrWatcherThread == Thread.currentThread()) {
                        // Each tick adds 250 ms to both counters, and the ping callbacks reset
                        // them. 17 ticks without a reset reach 4250 ms, so a UI thread stuck for
                        // about 4.25 s triggers the report.
                        synchronized (anrWatcherThreadLockObject) {
                            if (!anr_watcher_info.pause)
                                anr_watcher_info.total += 250;
                            anr_watcher_info.totalUI += 250;

                            anrUI = anr_watcher_info.totalUI >= 4250;
                            anr = anr_watcher_info.total >= 4250;

                            if (anr || anrUI) {
                                String msgTime = "";
                                // time counts seconds since the watcher started, in steps of 0.25,
                                // and is reported in three bands.
                                if (time < 60.0)
                                    msgTime = "[TimeApp " + "< 1 min.], ";
                                else
                                if (time < 300.0)
                                    msgTime = "[TimeApp " + "< 5 min.], ";
                                else
                                    msgTime = "[TimeApp " + "> 5 min.], ";

                                String msg1 = "";
                                if (anrUI)
                                    msg1 = "Msg1=" + anr_watcher_info.infoUI;
                                String msg2 = "Msg2=" + anr_watcher_info.info;

                                // Adds the rewarded, interstitial and banner load and show flags,
                                // each as 0 or 1.
                                String banner = "";
                                if (RV_AdLoading)
                                    banner += "[RV=" + "1,";
                                else
                                    banner += "[RV=" + "0,";
                                if (RV_AdShowing)
                                    banner += "1], ";
                                else
                                    banner += "0], ";

                                if (INT_AdLoading)
                                    banner += "[INT=" + "1,";
                                else
                                    banner += "[INT=" + "0,";
                                if (INT_AdShowing)
                                    banner += "1], ";
                                else
                                    banner += "0], ";

                                if (bannerAdLoaded)
                                    banner += "[BNR=" + "1,";
                                else
                                    banner += "[BNR=" + "0,";
                                if (bannerAdVisible)
                                    banner += "1], ";
                                else
                                    banner += "0], ";

                                    javaLogEventParam0("troubleshootingArena2019", "ANR_Watcher", msgTime + banner + msg1 + msg2, 0);
                            }
                        }
                        // After one report the watcher stops for good; a new one starts only with
                        // the next onCreate.
                        if (anr || anrUI)
                            break;

                        // The UI ping resets totalUI when the UI thread runs it; the GL ping goes
                        // to native code.
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        anrPingPongReceiveUIthread("UI ping pong");
                                    }
                                }
                        );

                        activity.runOnGLThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        cppPingPongAnr();
                                    }
                                });

                        Thread.sleep(250);
                        time += 0.25f;
                    }
                }
                catch(Exception e) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                }
            }
        };
        anrWatcherThread = new Thread(watcherRunnable);
        anrWatcherThread.start();
    }

    /**
     * Resets the UI counter and records the ping label; called from the UI-thread ping of the
     * watcher.
     */
    public static void anrPingPongReceiveUIthread(String s) {
        try {
            synchronized (anrWatcherThreadLockObject) {
                anr_watcher_info.totalUI = 0;
                anr_watcher_info.infoUI = s;
            }
        }
        catch(Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException( e);
        }

    }

    /**
     * Resets the GL-side counter and records the label, under the same lock as the watcher.
     */
    public static void anrPingPongReceive(String s) {
        try {
            synchronized (anrWatcherThreadLockObject) {
                anr_watcher_info.total = 0;
                anr_watcher_info.info = s;
            }
        }
        catch(Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException( e);
        }
    }

    /**
     * Also resets total, so the GL side restarts its full 4250 ms window after a pause or resume.
     */
    public static void anrPingPongPause(boolean pause) {
        try {
            synchronized (anrWatcherThreadLockObject) {
                anr_watcher_info.total = 0;
                anr_watcher_info.pause = pause;
            }
        }
        catch(Exception e){
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException( e);
        }
    }

    /**
     * server is a position in the sorted NTP_INFO, mapped back to the server's index in
     * NTP_TIME_SERVER.
     */
    private static String getSortedNTPServerName(int server) {
        return NTP_TIME_SERVER[NTP_INFO[server].ID];
    }

    /**
     * Queries one server and returns its receive timestamp in Unix seconds, or 0 after any
     * failure, including name lookup, timeout or a missing timestamp. The client is closed in
     * every case.
     */
    private static long getNetworkTimeProcNTP(String server, int timeout /* in ms */) {
        TimeInfo timeInfo = null;
        NTPUDPClient timeClient = new NTPUDPClient();
        try {
            InetAddress inetAddress = InetAddress.getByName(server);
            timeClient.setDefaultTimeout(timeout);
            timeInfo = timeClient.getTime(inetAddress);

            long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime(); // got time
            returnTime = returnTime / 1000L;

            return returnTime;
        }
        catch(Exception e) {
            return 0;
        }
        finally {
            timeClient.close();
        }
    }

    /**
     * Queries the current sorted server. A failure moves to the next one, wrapping at
     * NTP_NEXT_SERVER_MAX; with one working server found at first run, the index stays at 0.
     */
    private static long getNetworkTimeNTP() {
        long result = getNetworkTimeProcNTP(getSortedNTPServerName(NTP_NEXT_SERVER), NTP_TIMEOUT_MS);
        if (result == 0) {
            NTP_NEXT_SERVER++;
            if (NTP_NEXT_SERVER >= NTP_NEXT_SERVER_MAX)
                NTP_NEXT_SERVER = 0;
        }
        return result;
    }

    /**
     * Queries the network only when more than 5 s have passed since the last successful query, and
     * otherwise extrapolates. Example: result 1000000 at 10,000 ms, then a call at 13,500 ms
     * returns 1000003; a call at 16,000 ms queries, and if that fails returns 1000006. With no
     * result yet and a failed query, it returns 0.
     */
    private static long getNetworkTimeNTPRun() {
        long result = 0;
        long t_ms = System.nanoTime() / 1000000L;
        long request_delay_ms = t_ms - NTP_LAST_TIME_REQUEST;
        // A negative gap means the stored request stamp is ahead of now. The seconds between that
        // stamp and the last extrapolation are added to the last result, and both stamps move to
        // now.
        if (request_delay_ms < 0) {
            if (NTP_LAST_RESULT != 0) {
                long delta_sec = (NTP_LAST_TIME_CALC - NTP_LAST_TIME_REQUEST) / 1000;
                NTP_LAST_RESULT += delta_sec;
            }
            request_delay_ms = 0;

            NTP_LAST_TIME_REQUEST = t_ms;
            NTP_LAST_TIME_CALC = t_ms;
        }
        if (request_delay_ms > NTP_REQUEST_DELAY_MS) {
            result = getNetworkTimeNTP();
            if (result != 0) {
                NTP_LAST_TIME_REQUEST = System.nanoTime() / 1000000L;
                NTP_LAST_RESULT = result;
                NTP_LAST_TIME_CALC = NTP_LAST_TIME_REQUEST;
            }
        }
        if (result == 0) {
            if (NTP_LAST_RESULT != 0) {
                result = NTP_LAST_RESULT + (request_delay_ms / 1000L);
                NTP_LAST_TIME_CALC = t_ms;
            }
        }
        return result;
    }

    /**
     * Probes servers in order until NTP_MAX_WORKING_SERVERS answer. Failures are given 2999999 ms
     * and unprobed servers 1999999 ms, so sorting puts working servers first and failed ones last.
     * Example: server 0 fails and server 1 answers in 40 ms, giving the order 1, then the unprobed
     * ones, then 0.
     */
    private static long getNetworkTimeNTPFirstRun() {
        long result = 0;
        long t_ms = System.nanoTime() / 1000000L;

        NTP_INFO = new NTP_SERVER_DELAY_INFO[NTP_TIME_SERVER.length];

        for (int i = 0; i < NTP_TIME_SERVER.length; i++) {
            if (NTP_NEXT_SERVER_MAX != NTP_MAX_WORKING_SERVERS) {
                long st_ms = System.nanoTime() / 1000000L;
                long server_result = getNetworkTimeProcNTP(NTP_TIME_SERVER[i], NTP_TIMEOUT_MS);
                long st_delay_ms = (System.nanoTime() / 1000000L) - st_ms;
                if (server_result == 0)
                    st_delay_ms = 2999999;
                NTP_INFO[i] = new NTP_SERVER_DELAY_INFO(i, st_delay_ms);
                if (server_result != 0) {
                    NTP_NEXT_SERVER_MAX++;
                    result = server_result;
                }
            } else {
                for (int b = i; b < NTP_TIME_SERVER.length; b++)
                    NTP_INFO[b] = new NTP_SERVER_DELAY_INFO(b, 1999999);
                break;
            }
        }

        NTP_LAST_TIME_REQUEST = System.nanoTime() / 1000000L;
        NTP_LAST_RESULT = result;

        // With no working server, the rotation in getNetworkTimeNTP covers every server.
        if (NTP_NEXT_SERVER_MAX == 0)
            NTP_NEXT_SERVER_MAX = NTP_TIME_SERVER.length;

        // The delays are small enough that their difference fits in an int, and the object sort
        // keeps equal delays in their original order.
        Arrays.sort(NTP_INFO, new Comparator<NTP_SERVER_DELAY_INFO>() {
            public int compare(NTP_SERVER_DELAY_INFO o1, NTP_SERVER_DELAY_INFO o2) {
                return (int) (o1.MS - o2.MS);
            }
        });

        return result;
    }

    /**
     * The first call starts the background probe and returns 0, as do calls while it runs. The
     * first call after it finishes returns the probe's result once and restores the 200 ms
     * timeout; later calls go through getNetworkTimeNTPRun.
     */
    public static long getNetworkTime() {
        if (NTP_FIRST_RUN) {
            NTP_FIRST_RUN = false;
            NTP_TIMEOUT_MS = 1000;
            NTP_FIRST_RUN_STATUS.Set(1, 0);
            final Runnable NTPFirstRunShell = new Runnable() {
                @Override
                public void run() {
                    try {
                        long res = getNetworkTimeNTPFirstRun();
                        NTP_FIRST_RUN_STATUS.Set(2, res);
                    } catch (Exception e) {
                        Log.e(TAG, "getNetworkTime: NTPFirstRunShell exception " + e);
                        NTP_FIRST_RUN_STATUS.Set(2, 0);
                    }
                }
            };
            NTP_FIRST_RUN_THREAD = new Thread(NTPFirstRunShell);
            NTP_FIRST_RUN_THREAD.start();
        }
        int st = NTP_FIRST_RUN_STATUS.GetStatus();
        if (st < 2) return 0;
        if (st == 2) {
            NTP_TIMEOUT_MS = NTP_TIMEOUT_MS_COMMON;
            long result = NTP_FIRST_RUN_STATUS.GetResult();
            NTP_FIRST_RUN_STATUS.Set(3, result);
            return result;
        }
        return getNetworkTimeNTPRun();
    }

    /**
     * Only PORTRAIT and LANDSCAPE are mapped; any other value leaves the orientation unchanged.
     */
    public static void javaSetOrientation(final ScreenOrientation orientation) {
        if (orientation == ScreenOrientation.PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i(TAG, "javaSetOrientation (portrait)");
        } else
        if (orientation == ScreenOrientation.LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i(TAG, "javaSetOrientation (landscape)");
        }
    }

    public static boolean javaIsTelevision()
    {
        return isTelevision;
    }

    public static int launchNotificationID() {
        if (launchedFromNotification) {
            return notificationID;
        }
        return -1;
    }

    /**
     * Returns the ConnectivityManager type of the active connected network, or -1 without one.
     */
    public static int getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) MyActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) return info.getType();
        return -1;
    }

    enum ScreenOrientation {
        PORTRAIT,
        LANDSCAPE,
    }

    /**
     * Renders the full stack trace of e, causes included, into a string.
     */
    private static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Returns the device's Android ID, "empty" when it is null or blank, and "android" if reading
     * it throws.
     */
    public static String getNumber(){
        try {
            final String device = Settings.Secure.getString(
                    getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (device == null || device.length() == 0) return "empty";
            return device;
        } catch (Exception e) {
            return "android";
        }
    }

    public static Tracker getTracker() {
        return getActivity().tracker;
    }

    /**
     * True only for the exact en_US default locale, ignoring case.
     */
    public static boolean is_en_us() {
        return Locale.getDefault().toString().equalsIgnoreCase(Locale.US.toString());
    }

    /**
     * Builds a support email with app version, device, OS, and Play services and Play Store
     * versions, adds the status line only when result is not empty, and opens a mail chooser. Any
     * package lookup that fails simply leaves its line out.
     */
    public void contactUs(String result) {
        String DEVELOPER_EMAIL = "support@studio.example";
        String APP_TITLE = "Mahjong Arena (Google)";
        String subj = APP_TITLE;
        String message = "Type your message here...";
        message += "\n\n\n";
        message += "\n";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            message += "Version " + version + " (" + verCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        message += "\nDevice: " + android.os.Build.MODEL + " ("
                + android.os.Build.PRODUCT + "/" + android.os.Build.DEVICE + ")";
        message += "\nAndroid: " + android.os.Build.VERSION.RELEASE + " ("
                + android.os.Build.VERSION.SDK_INT + ")";
        message += "\nOS Version: " + System.getProperty("os.version")
                + "(" + android.os.Build.VERSION.INCREMENTAL + ")";

        try {
            message += "\nGoogle Play Serices: "
                    + getPackageManager().getPackageInfo(
                    "com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            message += "\nGoogle Play Store: "
                    + getPackageManager().getPackageInfo("com.android.vending",
                    0).versionName
                    + "("
                    + getPackageManager().getPackageInfo("com.android.vending",
                    0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (result.length() > 0) message += "\nStatus: "+result;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {DEVELOPER_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
        }

    }

    /**
     * Shares an HTML message with a link to this package's store page. The chooser result is
     * handled in onActivityResult, which gives the invite reward for any outcome.
     */
    public void inviteToArena()
    {
        final String appPackageName = getActivity().getPackageName();
        String playUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
        String httpLink = "<a href=\"" + playUrl + "\">" + playUrl + "</a>";
        String inviteText = "Hi, I want to invite you to such a cool game - Mahjong Arena!"
                +"\n"+"Just look it here at Google Store: "
                + httpLink;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(inviteText));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Invite to Mahjong Arena");
        try {
            startActivityForResult(Intent.createChooser(intent, "Send message..."), REQUEST_INVITE_ARENA);
        } catch (ActivityNotFoundException ex) {
        }
    }


    public static void javaInviteToArena() {
        MyActivity activity = MyActivity.getActivity();
        activity.inviteToArena();
    }

    public static void javaContactUs() {
        MyActivity.getActivity().contactUs("");
    }

    public static void javaContactUs(String result) {
        MyActivity.getActivity().contactUs(result);
    }

    /**
     * Sends churn and spend probabilities once per install, tracked by stats_sent in the stats
     * preferences. After that, later launches return here and stats stays null, so the getters
     * below return zeros.
     */
    public void checkPlayerStats() {
        if (getActivity().getSharedPreferences("stats", MODE_PRIVATE).getBoolean("stats_sent", false))
            return;

        Games.Stats.loadPlayerStats(mHelper.getApiClient(), false)
                .setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
                    @Override
                    public void onResult(Stats.LoadPlayerStatsResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            stats = result.getPlayerStats();
                            if (stats != null) {
                                javaLogEventParam0("Player_Stats", "ChurnProbability",
                                        "" + stats.getChurnProbability(), 1);
                                javaLogEventParam0("Player_Stats", "SpendProbability",
                                        "" + stats.getSpendProbability(), 1);
                                getActivity().getSharedPreferences("stats", MODE_PRIVATE).edit()
                                        .putBoolean("stats_sent", true).commit();
                            }
                            return;
                        }
                        Log.d(TAG, "Failed to fetch Stats Data status: " + status.getStatusMessage());
                    }
                });
    }

    /**
     * True only after a successful load in this session; see checkPlayerStats.
     */
    public static boolean playerStatsAvailable() {
        return getActivity().stats != null;
    }

    public static float playerStatsGetAverageSessionLength() {
        if (getActivity().stats != null)
            return getActivity().stats.getAverageSessionLength();
        return 0.0f;
    }

    public static float playerStatsGetChurnProbability() {
        if (getActivity().stats != null)
            return getActivity().stats.getChurnProbability();
        return 0.0f;
    }

    public static int playerStatsGetDaysSinceLastPlayed() {
        if (getActivity().stats != null)
            return getActivity().stats.getDaysSinceLastPlayed();
        return 0;
    }

    public static int playerStatsGetNumberOfPurchases() {
        if (getActivity().stats != null)
            return getActivity().stats.getNumberOfPurchases();
        return 0;
    }

    public static int playerStatsGetNumberOfSessions() {
        if (getActivity().stats != null)
            return getActivity().stats.getNumberOfSessions();
        return 0;
    }

    public static float playerStatsGetSessionPercentile() {
        if (getActivity().stats != null)
            return getActivity().stats.getSessionPercentile();
        return 0.0f;
    }

    public static float playerStatsGetSpendPercentile() {
        if (getActivity().stats != null)
            return getActivity().stats.getSpendPercentile();
        return 0.0f;
    }

    public static float playerStatsGetSpendProbability() {
        if (getActivity().stats != null)
            return getActivity().stats.getSpendProbability();
        return 0.0f;
    }

    /**
     * Any exception from billing setup is swallowed, so the app keeps running without billing.
     */
    public void initBillingInner() {
        try {
            new BillingHelper().init(this);
        } catch (Exception e) {
        }
    }

    public static void initBilling() {
        getActivity().initBillingInner();
    }

    /**
     * Only the Ads3Banner view is destroyed here; the startAd view is left to the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adBannerView != null) {
            adBannerView.destroy();
        }
    }


    /**
     * On the Yandex path, YandexHelper decides. Otherwise the answer is false until remote config
     * has enabled ads, and Ads3RewardedVideo decides after that.
     */
    public static boolean canShowRewardedVideo() {
        MyActivity activity = getActivity();
        if (yandexEnabled()) {
            if (activity.yandexHelper.getRewardedReady()) return true;

            return false;
        }
        else {
            if (activity.adsCanShow.get() == false)
                return false;

            return activity.ads3RewardedVideo.CanShowRewarded();
        }
    }

    /**
     * The item argument is not used for routing; on the default path, the call is dropped while
     * adsCanShow is false.
     */
    public static void showRewardedVideo(String item) {
        MyActivity activity = getActivity();
        if (yandexEnabled()) {
            activity.yandexHelper.showRewarded();
        }
        else {
            if (activity.adsCanShow.get() == false)
                return;

            activity.ads3RewardedVideo.ShowRewarded();
        }
    }

    /**
     * Ad load and show flags that the ANR watcher includes in its report.
     */
    public static boolean INT_AdShowing;
    public static boolean INT_AdLoading;
    public static boolean RV_AdShowing;
    public static boolean RV_AdLoading;

    /**
     * Tells native code on the GL thread that a rewarded video has been verified.
     */
    public void giveAdReward() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                cppRewardedVideoVerified();
            }
        });
    }

    /**
     * True only when remote config has loaded, the yandex_ads value parses as JSON with a non-zero
     * enabled field and all three ad unit ids, and the device language is Russian. As a side
     * effect, the ad unit ids are copied into the static fields below on every successful parse.
     */
    public static boolean yandexEnabled() {

        MyActivity activity = getActivity();
        if (activity == null)
            return false;

        if (!activity.firebaseConfigLoaded) {
            Log.i(TAG + "_ya", "Yandex : Remote config not loaded. yandexEnabled = false");
            return false;
        }

        String s = MyActivity.tagManager_getString("yandex_ads");
        if (s.isEmpty()) {
            Log.i(TAG + "_ya", "Yandex : Remote config JSON is empty. yandexEnabled = false");
            return false;
        }
        Log.i(TAG + "_ya", "Yandex : JSON : " + s);

        Boolean yandex_on = false;
        try {
            JSONObject json = new JSONObject(s);
            yandex_on = json.getInt("enabled") != 0;
            yandexBannerId = json.getString("banner_id");
            yandexInterstitialId = json.getString("interstitial_id");
            yandexRewardedId = json.getString("rewarded_id");
        } catch (Exception e) {
            Log.i(TAG + "_ya", "Yandex : Remote config JSON error. yandexEnabled = false");
            Log.e(TAG + "_ya", e.getMessage());
            return false;
        }

        if (!yandex_on) {
            Log.i(TAG + "_ya", "Yandex : ADs disabled (remote config). yandexEnabled = false");
            return false;
        }

        if (!Locale.getDefault().getLanguage().equals(new Locale("ru").getLanguage())) {
            Log.i(TAG + "_ya", "Yandex : Lang not RU. yandexEnabled = false");
            return false;
        }

        Log.i(TAG + "_ya", "Yandex : Enabled");
        return true;
    }

    public static String yandexBannerId = "";
    public static String yandexInterstitialId = "";
    public static String yandexRewardedId = "";

    /**
     * Runs the Yandex check only when an activity exists and the Yandex path is enabled.
     */
    public static void javaCheckYandex() {
        MyActivity activity = getActivity();
        if (activity != null && yandexEnabled()) activity.yandexHelper.checkYandex();
    }

    public static void javaLoadYandexAds() {
        MyActivity activity = getActivity();
        if (activity != null && activity.yandexHelper != null) activity.yandexHelper.initYandexSDK();
    }

    public static boolean javaYandexAdsEnabled() {
        return yandexEnabled();
    }

    public static boolean javaYandexBannerShowed() {
        MyActivity activity = getActivity();
        return activity != null && yandexEnabled() && activity.yandexHelper.yandexBannerLoaded;
    }

    /**
     * Expects JSON with currency, precision, revenue (a numeric string) and network.name. It logs
     * ad_impression to Firebase Analytics and tracks the revenue in Adjust with the action as
     * placement. Any missing key or bad number stops the method with an error log.
     */
    public static void logPaidEventYandex(String action, String data) {
        try {
            Log.d(TAG, "onImpression -> logPaidEventYandex : type = " + action);

            JSONObject jsonData = new JSONObject(data);
            String currencyCode = jsonData.getString("currency");
            String precisionType = jsonData.getString("precision");
            String revenue = jsonData.getString("revenue");
            JSONObject jsonNetwork = jsonData.getJSONObject("network");
            String adNetwork = jsonNetwork.getString("name");
            double value = Double.parseDouble(revenue);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
            params.putDouble(FirebaseAnalytics.Param.VALUE, value);
            params.putString("item_name", precisionType);
            params.putString("item_category", action);
            MyActivity.getActivity().mFirebaseAnalytics.logEvent("ad_impression", params);

            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("publisher_sdk");
            adjustAdRevenue.setRevenue(value, currencyCode);
            adjustAdRevenue.setAdRevenuePlacement(action);
            if (!adNetwork.isEmpty()) {
                adjustAdRevenue.setAdRevenueNetwork(adNetwork);
            }
            Adjust.trackAdRevenue(adjustAdRevenue);
        } catch(Exception e) {
            Log.e(TAG,"logPaidEventYandex exception : "+e.getMessage());
        }
    }

    /**
     * Defaults to true when remote config has not loaded or lacks the key.
     */
    public boolean amazonAdsEnabled() {
        if (firebaseRemoteParameterExists("amazonAdsEnabled")){
            Log.i(TAG, "amazonAdsEnabled:" + mFirebaseRemoteConfig.getBoolean("amazonAdsEnabled"));
            return mFirebaseRemoteConfig.getBoolean("amazonAdsEnabled");
        }
        return true;
    }

    /**
     * Asks for exactly one automatic opponent, matched by the global variant for the given league
     * and the user's score, and starts a 30-second timeout.
     */
    private void startAutoMatch(int league) {
        Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfigBuilder()
                .setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0))
                .setVariant(getGlobalVariant(league, tournament.getUserScore())).build());
        setTimeOut(30000);
    }

    public void getPlacesRequest(int count) {
    }

    /**
     * Opens the picker for exactly one opponent; the selection creates the room in
     * onActivityResult.
     */
    public void initFriendGame() {
        multiplayerHelper.gameMode = MultiplayerHelper.MP_INVITING_PLAYER;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(Games.RealTimeMultiplayer
                        .getSelectOpponentsIntent(mHelper.getApiClient(), 1, 1), RC_SELECT_PLAYERS);
            }
        });
    }

    /**
     * The accepted invitation is joined in onActivityResult.
     */
    public void initShowInvites() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(Games.Invitations
                        .getInvitationInboxIntent(mHelper.getApiClient()), RC_INVITATION_INBOX);
            }
        });
    }

    /**
     * Leaves only when a room id is set, but always closes the wait dialog. mRoomId is cleared
     * later, in onLeftRoom.
     */
    void leaveRoom() {
        if (mRoomId != null)
            Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), this, mRoomId);
        stopWaiting();
    }

    /**
     * Sends a reliable message to the single opponent with no delivery callback.
     */
    public void sendMultiplayerMessage(byte[] message) {
        Games.RealTimeMultiplayer.sendReliableMessage(mHelper.getApiClient(), null, message, mRoomId, mOpponentId);
    }

    /**
     * result above 0 reports a win, anything else a loss. The rating comes from calculateRaiting
     * with result used as the game result.
     */
    public void updateUserLeaderboard(int starLevelIndex, int result) {
        int rating = calculateRaiting(result, tournament.getUserScore(), opponentScore);
        if (result > 0)
            sendScoreAsWinner(starLevelIndex, rating);
        else
            sendScoreAsLoser(starLevelIndex, rating);
    }

    // Each match starts from a new helper's state, keeping its gameMode, and drops an earlier wait's timeout.
    RoomConfig.Builder roomConfigBuilder() {
        int gameMode = multiplayerHelper.gameMode;
        multiplayerHelper = new MultiplayerHelper(this.getContext(), mHelper.getApiClient());
        multiplayerHelper.gameMode = gameMode;
        mHandler.removeCallbacks(mTimeOut);
        return RoomConfig.builder(this).setRoomStatusUpdateListener(this).setMessageReceivedListener(this);
    }

    /**
     * Creating a room is handled like joining one, whatever the status code.
     */
    @Override
    public void onRoomCreated(int statusCode, Room room) {
        onJoinedRoom(statusCode, room);
    }

    /**
     * Records the room and this player's participant id; onRoomConnected compares that id with the
     * opponent's to pick the server.
     */
    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        mRoomId = room.getRoomId();
        mMyId = room.getParticipantId(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId());
    }

    /**
     * The participant with the lower id is the server. The server's start waits for the peers,
     * so it runs off the UI thread.
     */
    @Override
    public void onRoomConnected(int statusCode, Room room) {
        for (String id : room.getParticipantIds())
            if (!id.equals(mMyId))
                mOpponentId = id;
        if (mMyId.compareTo(mOpponentId) < 0)
            multiplayerHelper.setUpAsServer();
        else
            multiplayerHelper.setUpAsClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                multiplayerHelper.startMultiplayer();
            }
        }).start();
    }

    /**
     * Records that a peer connection exists, so the timeout keeps the room instead of leaving it.
     */
    @Override
    public void onPeersConnected(Room room, List<String> participantIds) {
        multiplayerHelper.isP2Pconnect = true;
    }

    /**
     * The helper is told first, then disconnected reports a loss and leaves the room.
     */
    @Override
    public void onDisconnectedFromRoom(Room room) {
        multiplayerHelper.onDisconnectedFromRoom();
        disconnected();
    }

    /**
     * Cancels any pending timeout, lets the helper reset, and clears the room id so isMPConnected
     * returns false.
     */
    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        mHandler.removeCallbacks(mTimeOut);
        multiplayerHelper.onLeftRoom();
        mRoomId = null;
    }

    // handleMessage may sleep, so each message is handled off the UI thread.
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
        final byte[] data = message.getMessageData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    multiplayerHelper.handleMessage(data);
                } catch (IOException e) {
                    Log.e(TAG, "handleMessage exception", e);
                }
            }
        }).start();
    }

    /**
     * Ad kinds passed to getAdRequest; only BANNER changes the request, by adding the Amazon
     * bundle.
     */
    public enum AdType {
        NONE,
        BANNER,
        INTER,
        REWARDED
    }
}
