/*
 * Shows an app-open ad whenever the whole app comes to the foreground. The constructor registers
 * for process lifecycle events, creates the MaxAppOpenAd and starts loading. onStart then shows
 * the ad if it is ready and the AppLovin SDK is initialized, or otherwise starts another load. The
 * showed flag lets a load that finishes while nothing has been shown trigger a show at once. Paid
 * revenue is forwarded to Adjust as a USD revenue event.
 */
package org.cocos2dx.javascript.ads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinSdk;

public class AdsOpen implements LifecycleObserver, MaxAdListener, MaxAdRevenueListener {

    private final MaxAppOpenAd appOpenAd;
    private boolean showed = false;
    private final Context context;

    private String AD_OPEN_ID = "YOUR_APP_OPEN_AD_UNIT_ID";

    public AdsOpen(Context context) {
        // ProcessLifecycleOwner reports the start of the app as a whole rather than of each
        // activity, so onStart fires when the app returns from the background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.context = context;
        // 创建 AppOpenAd 实例
        appOpenAd = new MaxAppOpenAd(AD_OPEN_ID, context);
        appOpenAd.setListener(this);
        appOpenAd.setRevenueListener(this);
        // 加载广告
        appOpenAd.loadAd();
    }


    private void showAdIfReady() {
        Log.d("MyAdsOpen", "showAdIfReady");
        // Before the SDK is initialized nothing is shown or loaded; the next start or finished
        // load tries again.
        if (appOpenAd == null || !AppLovinSdk.getInstance(context).isInitialized()) {
            return;
        }

        if (appOpenAd.isReady()) {
            // Set before showAd so that a later onAdLoaded, such as the one after the reload on
            // hide, does not show the ad again on its own.
            showed = true;
            // 显示广告
            appOpenAd.showAd();
            Log.d("MyAdsOpen", "isReady");
            Log.d("MyAdsOpenTIMER", "timer.schedule-清除-在需要的时候清除定时器2-1");
        } else {
            showed = false;
            Log.d("MyAdsOpen", "isNoReady");
            appOpenAd.loadAd();
            Log.d("MyAdsOpenTIMER", "timer.schedule-清除-在需要的时候清除定时器2-2");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d("MyAdsOpen", "onStart");
        showAdIfReady();
    }


    @Override
    public void onAdLoaded(MaxAd ad) {
        // Example: at launch no ad is ready, so onStart sets showed to false and loads; when that
        // load finishes, this branch shows the ad at once.
        if (!showed){
            showAdIfReady();
        }
        Log.d("MyAdsOpen", "onAdLoaded");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d("MyAdsOpen", "onAdLoadFailed");
        // Retries immediately, with no delay between attempts.
        appOpenAd.loadAd();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        appOpenAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Cleared so that the next successful load shows the ad.
        showed = false;
        appOpenAd.loadAd();
    }

    @Override
    public void onAdRevenuePaid(@NonNull MaxAd impressionData) {
        double revenue = impressionData.getRevenue();
        // A revenue of -1 is skipped; any other value is tracked.
        if (revenue == -1) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_REVENUE_EVENT_TOKEN");
        adjustEvent.setRevenue(revenue, "USD");
        Adjust.trackEvent(adjustEvent);
        Log.d("onAdRevenuePaid", String.valueOf(revenue));
    }
}
