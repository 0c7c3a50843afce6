/*
 * Loads an interstitial ad, keeps one loaded and reports its paid revenue to Adjust.
 * createInterstitialAd builds the MaxInterstitialAd for the given activity, registers this object
 * for ad and revenue callbacks and starts the first load. Failed loads retry after a growing
 * delay, and closing the ad or failing to display it starts another load. The ad is reached
 * through a public static field that all instances share.
 */
package org.cocos2dx.javascript.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class MyAdsInterstitial implements MaxAdListener, MaxAdRevenueListener {
    /**
     * Static, so each call to createInterstitialAd replaces the ad that every instance sees.
     */
    public static MaxInterstitialAd interstitialAd;

    String InterstitialAid = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public void createInterstitialAd(Activity activity) {
        interstitialAd = new MaxInterstitialAd(InterstitialAid, activity);
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // 重置重试次数
        retryAttempt = 0;
        Log.d("MyAdsInterstitial", "onAdLoaded");
    }

    /**
     * Number of failed loads in a row; it is reset to zero on success.
     */
    private int retryAttempt;

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        // Example: the third failure waits 2^3 = 8 s; from the sixth failure on, the wait stays at
        // 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("MyAdsInterstitial", "onAdDisplayed");
    }
    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Reloads after close so that an ad is ready for the next show.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        interstitialAd.loadAd();
    }


    @Override
    public void onAdRevenuePaid(@NonNull MaxAd impressionData) {
        double revenue = impressionData.getRevenue();
        if (revenue == -1) {
            return;
        }
        // The same revenue is tracked twice, once under a general revenue event and once under an
        // interstitial-specific one.
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_REVENUE_EVENT_TOKEN");
        adjustEvent.setRevenue(revenue, "USD");
        Adjust.trackEvent(adjustEvent);

        AdjustEvent adjustEvent2 = new AdjustEvent("YOUR_ADJUST_INTERSTITIAL_REVENUE_EVENT_TOKEN");
        adjustEvent2.setRevenue(revenue, "USD");
        Adjust.trackEvent(adjustEvent2);

        Log.d("onAdRevenuePaid", String.valueOf(revenue));
    }
}
