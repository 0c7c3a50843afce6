/*
 * Plugs into Google Mobile Ads mediation as an Adapter: it reports fixed SDK and adapter versions,
 * starts BeesSdk when mediation calls initialize, and forwards each app-open, banner,
 * interstitial, native or rewarded load request to a per-format object. Version strings are turned
 * into VersionInfo by parseVersion. Every load call builds a fresh object from that request's
 * configuration and callback, so requests share no state inside this class. The configuration list
 * handed to initialize is never read.
 */
package com.brinerix.admobsdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brinerix.mediation.adapters.admob.internal.wga;
import com.brinerix.mediation.adapters.admob.internal.wwb;
import com.brinerix.mediation.adapters.admob.internal.wwe;
import com.brinerix.mediation.adapters.admob.internal.wwk;
import com.brinerix.mediation.adapters.admob.internal.wwo;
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

public class AdmobCustomEventManager extends Adapter {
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
        // Parsed by parseVersion into VersionInfo(1, 1, 2).
        String versionStringEntry = "1.1.2";
        return parseVersion(versionStringEntry);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        // Parsed into VersionInfo(1, 0, 5); the text passed to a_2.a in initialize repeats this
        // number, so both must be changed together.
        String versionStringEntry = "1.0.5";
        return parseVersion(versionStringEntry);
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback initializationCompleteCallback, @NonNull List<MediationConfiguration> list) {
        a_2.a("Admob", "Adapter Version: 1.0.5");
        // Goes through the static BeesSdk.initialize, which resolves the instance for this context
        // with default settings and passes it the mediation callback wrapped in wwb.
        BeesSdk.initialize(context, new wwb(initializationCompleteCallback));
    }

    @Override
    public void loadAppOpenAd(@NonNull MediationAppOpenAdConfiguration mediationAppOpenAdConfiguration, @NonNull MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> mediationAdLoadCallback) {
        a_2.a("Admob", "Adapter loadAppOpenAd");
        // Same pattern as every load method below: the configuration and callback are handed to a
        // new per-format object and its ʻ method is called at once, with nothing kept afterwards.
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

}
