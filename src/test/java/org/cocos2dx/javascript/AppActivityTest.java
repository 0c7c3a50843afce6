/*
 * Drives AppActivity under Robolectric with the main looper's clock moved by hand, so ad loads,
 * which answer after a delay, arrive only when a test runs the looper. Results are read from logs:
 * scripts sent to the JS game, FAEvent lines under "ADManage" and revenue events under "Adjust".
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;

import org.cocos2dx.javascript.ads.MyAdsBanner;
import org.cocos2dx.javascript.ads.MyAdsInterstitial;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String BRIDGE = "Cocos2dxJavascriptJavaBridge";

    @After
    public void unknownRevenue() {
        // MaxAd's revenue is one static value in the JVM, so resetting it to the unknown -1 keeps
        // one test's setting out of later tests.
        MaxAd.setRevenue(-1);
    }

    /**
     * Starts the app as the launcher does, with the process lifecycle that Android starts from the
     * manifest's provider, and lets the first loads answer.
     */
    static ActivityController<AppActivity> launch() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // 100 ms is LOAD_MILLIS, the delay before a load answers on the main looper, so the loads
        // started in onCreate have answered on return.
        run(100);
        return controller;
    }

    static void run(long millis) {
        // Moves the paused looper's clock forward by millis and runs each task due by then; run(0)
        // runs only what is due already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static long faEvents(String prefix) {
        // AdManageBackup logs the event and then unitId= right after "FAEventSuccess" or
        // "FAEventFail", so a prefix can pin both event and ad unit.
        return logs("ADManage").stream().filter(msg -> msg.startsWith(prefix)).count();
    }

    private static void network(NetworkInfo info) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // A null info leaves no active network, so each ad's online check fails and its load
        // answers with a failure.
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    @Test
    public void bannerMovesToEachPositionAndHides() {
        Activity activity = launch().get();
        MaxAdView banner = (MaxAdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int half = activity.getResources().getDisplayMetrics().widthPixels / 2;
        // A "-left" position expects a left margin of minus half the screen width, so on a
        // 320-pixel screen "top-left" expects -160.
        Object[][] positions = {
                {"top", Gravity.TOP, 0}, {"top-left", Gravity.TOP, -half},
                {"bottom", Gravity.BOTTOM, 0}, {"bottom-left", Gravity.BOTTOM, -half}};

        for (Object[] position : positions) {
            String adPos = (String) position[0];
            AppActivity.showBanner(adPos);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
            assertEquals(adPos, position[1], params.gravity);
            assertEquals(adPos, position[2], params.leftMargin);
            assertEquals(View.VISIBLE, banner.getVisibility());
        }

        AppActivity.hideBanner();
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void closedInterstitialTellsTheGameAndLoadsTheNext() {
        launch();
        String loaded = "FAEventSuccess Mobi_40201 unitId=YOUR_INTERSTITIAL_AD_UNIT_ID";
        assertEquals(1, faEvents(loaded));

        AppActivity.showInterstitial();
        // These 100 ms let the message to the game through and let the reload answer after
        // LOAD_MILLIS, logging a second load event.
        run(100);

        assertEquals(List.of("window.PlatformApi.getInterstitalHidden()"), logs(BRIDGE));
        assertEquals(2, faEvents(loaded));
    }

    @Test
    public void rewardedVideoRewardsTheGameThenCloses() {
        launch();

        AppActivity.showRewardedVideo();
        // run(0) moves no time, so nothing waiting LOAD_MILLIS is delivered and the load event
        // from launch stays the only one.
        run(0);

        // The reward message comes before the hidden one, in the order showAd calls display,
        // reward, then hide.
        assertEquals(List.of("window.PlatformApi.getVideoReward()", "window.PlatformApi.getVideoHidden()"), logs(BRIDGE));
        for (String event : Arrays.asList("Mobi_40101", "Mobi_40201", "Mobi_40301")) {
            assertEquals(event, 1, faEvents("FAEventSuccess " + event + " unitId=YOUR_REWARDED_AD_UNIT_ID"));
        }
    }

    /** The Adjust events of an app-open ad, a MyAdsBanner and a shown MyAdsInterstitial. */
    private static List<String> revenueEvents() {
        Activity activity = launch().get();
        new MyAdsBanner().createBannerAd(activity);
        new MyAdsInterstitial().createInterstitialAd(activity);
        run(100);
        MyAdsInterstitial.interstitialAd.showAd();
        return logs("Adjust");
    }

    @Test
    public void knownRevenueReachesAdjust() {
        // Set before launch, because ads pay revenue during launch: a MaxAdView pays as soon as it
        // has loaded.
        MaxAd.setRevenue(0.25);

        String revenue = " revenue=0.25 USD";
        assertEquals(List.of(
                "trackEvent YOUR_ADJUST_REVENUE_EVENT_TOKEN" + revenue,
                "trackEvent YOUR_ADJUST_REVENUE_EVENT_TOKEN" + revenue,
                "trackEvent YOUR_ADJUST_REVENUE_EVENT_TOKEN" + revenue,
                "trackEvent YOUR_ADJUST_INTERSTITIAL_REVENUE_EVENT_TOKEN" + revenue), revenueEvents());
    }

    @Test
    public void unknownRevenueSendsNothing() {
        assertEquals(List.of(), revenueEvents());
    }

    @Test
    public void loadWhileOfflineIsRecordedAndRetriedAfterTwoSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo online = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network(null);
        launch();
        assertEquals(1, faEvents("FAEventFail Mobi_40201 unitId=YOUR_INTERSTITIAL_AD_UNIT_ID"));
        assertEquals(1, faEvents("FAEventFail Mobi_40202 unitId=YOUR_REWARDED_AD_UNIT_ID"));

        network(online);
        // The failed loads answered 100 ms into launch. A retry 2 s later reloads at 2100 ms and
        // answers at 2200 ms, which falls after the 2000 ms reached here and before the 2300 ms
        // reached below.
        run(1900);
        assertEquals(0, faEvents("FAEventSuccess Mobi_40201"));
        run(300);
        assertEquals(1, faEvents("FAEventSuccess Mobi_40201 unitId=YOUR_INTERSTITIAL_AD_UNIT_ID"));
        assertEquals(1, faEvents("FAEventSuccess Mobi_40201 unitId=YOUR_REWARDED_AD_UNIT_ID"));
    }

    @Test
    public void showBeforeAnAdIsReadyShowsAToast() {
        // Without launch no time passes, so the loads started in onCreate have not answered and no
        // ad is ready to show.
        Robolectric.buildActivity(AppActivity.class).setup();

        AppActivity.showInterstitial();
        assertEquals("Ad did not load", ShadowToast.getTextOfLatestToast());
        AppActivity.showRewardedVideo();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Ad did not load", ShadowToast.getTextOfLatestToast());
        assertFalse(logs("ADManage").contains("onAdDisplayed"));
    }
}
