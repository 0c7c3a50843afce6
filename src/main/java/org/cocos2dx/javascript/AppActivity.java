/*
 * Starts the ad SDK when the activity is created, then makes the app-open, banner, interstitial
 * and rewarded ads. It calls the first load or init step of the banner, interstitial and rewarded
 * ads, and the banner is given the screen width in pixels. The JS game drives the ads through the
 * static methods, which forward to the instances kept in static fields, so onCreate must have run
 * before any of them is called.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.applovin.sdk.AppLovinSdk;

import org.cocos2dx.javascript.ads.AdsBanner;
import org.cocos2dx.javascript.ads.AdsInterstitial;
import org.cocos2dx.javascript.ads.AdsOpen;
import org.cocos2dx.javascript.ads.AdsRewarded;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's screen. It starts the ads, and the JS game reaches them through the static methods.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Each onCreate overwrites these, so the static methods act on the ads of the activity created
     * last.
     */
    private static AdsBanner adsBanner;
    private static AdsInterstitial adsInterstitial;
    private static AdsRewarded adsRewarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLovinSdk.getInstance(this).initializeSdk();
        new AdsOpen(this);

        adsBanner = new AdsBanner();
        adsBanner.init(this, getResources().getDisplayMetrics().widthPixels);
        adsBanner.loadBannerAd();

        adsInterstitial = new AdsInterstitial();
        adsInterstitial.init(this);
        adsInterstitial.loadInterstitalAd();

        adsRewarded = new AdsRewarded();
        adsRewarded.init(this);
        adsRewarded.initVideoAd();
    }

    /** adPos: "top", "top-left", "bottom" or "bottom-left". */
    public static void showBanner(String adPos) {
        adsBanner.showBannerAd(adPos);
    }

    public static void hideBanner() {
        adsBanner.hideBannerAd();
    }

    public static void showInterstitial() {
        adsInterstitial.showInterstitialAd();
    }

    public static void showRewardedVideo() {
        adsRewarded.showRewardVideoAd();
    }
}
