/*
 * Google Mobile Ads mediation Adapter that starts BeesSdk on initialize and hands app-open,
 * banner, interstitial, native and rewarded loads to per-format objects. It differs from
 * AdmobCustomEventManager in wrapping the initialization callback in wwa and in also handling
 * rewarded interstitial ads. For that format the request is checked here: the "parameter" server
 * value is read and must be non-empty, then BeesSdk is initialized with a listener built around
 * the loader. Each request gets its own loader, so the class keeps no state between calls.
 */
package com.brinerix.mediation.adapters.admob;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brinerix.mediation.adapters.admob.internal.wga;
import com.brinerix.mediation.adapters.admob.internal.wwa;
import com.brinerix.mediation.adapters.admob.internal.wwe;
import com.brinerix.mediation.adapters.admob.internal.wwf;
import com.brinerix.mediation.adapters.admob.internal.wwk;
import com.brinerix.mediation.adapters.admob.internal.wwo;
import com.brinerix.mediation.adapters.admob.internal.wwq;
import com.brinerix.mediation.adapters.admob.internal.wws;
import com.brinerix.mediation.adapters.admob.internal.www;
import com.brinerix.sdk.BeesSdk;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

import g6.a_2;

import java.util.List;

public class AdmobAdapter extends Adapter {
    /**
     * Identical to AdmobCustomEventManager.parseVersion: "1.0.5" gives 1.0.5, fewer than three
     * dot-separated parts give 0.0.0, and a non-numeric part throws NumberFormatException.
     */
    public static VersionInfo parseVersion(String versionString) {
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int bugFix = Integer.parseInt(splits[2]);

            return new VersionInfo(major, minor, bugFix);
        }

        a_2.m("Admob",
                "Unexpected adapter version format: " + versionString + ". Returning 0.0.0 for adapter version.");
        return new VersionInfo(0, 0, 0);
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionStringEntry = "1.1.2";
        return parseVersion(versionStringEntry);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        String versionStringEntry = "1.0.5";
        return parseVersion(versionStringEntry);
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback initializationCompleteCallback, @NonNull List<MediationConfiguration> list) {
        a_2.a("Admob", "Adapter Version: 1.0.5");
        // The mediation configuration list is ignored, and initialization goes through the static
        // BeesSdk.initialize using default settings for this context.
        BeesSdk.initialize(context, new wwa(initializationCompleteCallback));
    }

    @Override
    public void loadAppOpenAd(@NonNull MediationAppOpenAdConfiguration mediationAppOpenAdConfiguration, @NonNull MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter loadAppOpenAd");
        // Each load builds a new format-specific object from the configuration and callback and
        // calls its ʻ method right away.
        new wga(mediationAppOpenAdConfiguration, mediationAdLoadCallback).ʻ();
    }

    @Override
    public void loadBannerAd(@NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration, @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter loadBannerAd");
        new wwe(mediationBannerAdConfiguration, mediationAdLoadCallback).ʻ();
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter loadInterstitialAd");
        new wwk(mediationInterstitialAdConfiguration, mediationAdLoadCallback).ʻ();
    }

    @Override
    public void loadNativeAd(@NonNull MediationNativeAdConfiguration mediationNativeAdConfiguration, @NonNull MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter loadNativeAd");
        new wwo(mediationNativeAdConfiguration, mediationAdLoadCallback).ʻ();
    }

    @Override
    public void loadRewardedAd(@NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration, @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter loadRewardedAd");
        new www(mediationRewardedAdConfiguration, mediationAdLoadCallback).ʻ();
    }

    @Override
    public void loadRewardedInterstitialAd(@NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration, @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter RewardedInterstitialAd");
        // Unlike the other formats, the parameter check and the SDK start-up for this format
        // happen in this method before the loader continues.
        wws rewardedInterstitialLoader = new wws(mediationRewardedAdConfiguration, mediationAdLoadCallback);
        // Bundle.getString returns null when the "parameter" key is missing, and that null is
        // stored on the loader's field.
        rewardedInterstitialLoader.ˆ = mediationRewardedAdConfiguration.getServerParameters().getString("parameter");
        // TextUtils.isEmpty is true for both null and "", so a missing or empty parameter fails
        // the request through onFailure with the value from wwf.ʻ and returns before BeesSdk is
        // touched.
        if (TextUtils.isEmpty(rewardedInterstitialLoader.ˆ)) {
            a_2.c("Admob", "Rewarded Ad load server parameters error!");
            mediationAdLoadCallback.onFailure(wwf.ʻ());
            return;
        }
        // These two calls only report the request's test flag and its mediation extras.
        a_2.e("Admob", "RewardedInterstitial Ad request is test: " + mediationRewardedAdConfiguration.isTestRequest());
        a_2.e("Admob", "RewardedInterstitial Ad request extras: " + mediationRewardedAdConfiguration.getMediationExtras());
        a_2.a("Admob", "RewardedInterstitial Ad (%s) Loading...", rewardedInterstitialLoader.ˆ);
        // The loader's ʻ field is passed where BeesSdk.initialize takes a Context, and the loader
        // itself, wrapped in wwq, is passed as the initialization listener.
        BeesSdk.initialize(rewardedInterstitialLoader.ʻ, new wwq(rewardedInterstitialLoader));
    }

}
