/*
 * Adapts a Dravivan interstitial to AdMob's mediation interstitial interface. Dravivan
 * interstitials are driven by static calls keyed by placement id, so loadAd stores the id and a
 * listener, tags the placement with a local extra, registers the listener and starts the load.
 * When the load succeeds, AdMob's success call returns a callback that the listener keeps for
 * display, click and close events. showAd registers the same listener again before showing, so it
 * must run after loadAd; it depends on the id and listener that loadAd set. Events are reported to
 * AdsUtil with numeric codes for ad type 2.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.utils.log.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * AdMob mediation adapter for Dravivan interstitials, which are addressed by placement id through
 * static calls.
 */
public class InterstitialAdLoader implements MediationInterstitialAd {
    private final MediationInterstitialAdConfiguration adConfiguration;
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> adLoadCallback;
    /**
     * Set by loadAd and reused by showAd; before loadAd it is null.
     */
    private String adPlacementId;
    /**
     * Kept so showAd can register the same listener, whose stored AdMob callback is then used for
     * display events.
     */
    private ZDravivanInterstitialAdListener interstitialAdListener;


    public InterstitialAdLoader(MediationInterstitialAdConfiguration adConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> adLoadCallback) {
        this.adConfiguration = adConfiguration;
        this.adLoadCallback = adLoadCallback;
    }

    public void loadAd() {
        Bundle bundle = adConfiguration.getServerParameters();
        // Read from AdMob's server parameters; when the key is missing the id is an empty string.
        adPlacementId = bundle.getString("parameter", "");
        AdsUtil.reportEventWithAdapter(adPlacementId, 201, 2, "admob");
        AdLog.getSingleton().LogD("[AdmobAdapter] loadAd, adPlacementId = "+ adPlacementId);
        interstitialAdListener = new ZDravivanInterstitialAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 205, 2, "admob");
                AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadSuccess, placementId = "+ placementId);
                if (adLoadCallback != null) {
                    // AdMob's returned callback is stored on the listener; display, click and
                    // close events are forwarded only once it is set.
                    currentCallback = adLoadCallback.onSuccess(InterstitialAdLoader.this);
                }
            }

            @Override
            public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error adError) {
                AdsUtil.reportErrorEventWithAdapter(placementId, 206, 2, "admob",
                        adError != null?adError.getMessage():"");
                AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadFailed, placementId = "+ placementId +" error = "+ adError);
                if (adLoadCallback != null) {
                    // The failure goes to AdMob through AdmobUtils.createAdError, and
                    // currentCallback is left null.
                    adLoadCallback.onFailure(AdmobUtils.createAdError(adError));
                }
            }
        };
        // The local extra marks this placement's request as coming through AdMob mediation; it is
        // set before the load so it applies to the load.
        Map localExtra = new HashMap<String, Object>();
        localExtra.put("mediation", "admob");
        InterstitialAd.setLocalExtra(adPlacementId, localExtra);
        // The listener is registered by placement id before loadAd, so load results are delivered
        // to it.
        InterstitialAd.setAdListener(adPlacementId, interstitialAdListener);
        InterstitialAd.loadAd(adPlacementId);
    }

    @Override
    public void showAd(@NonNull Context context) {
        AdLog.getSingleton().LogD("[AdmobAdapter] showAd, adPlacementId = "+ adPlacementId);
        AdsUtil.reportEventWithAdapter(adPlacementId, 202, 2, "admob");
        // Because listeners are held per placement id, registering again here makes this loader's
        // listener the one attached when the ad is shown, even if another was set for the same id
        // in the meantime.
        InterstitialAd.setAdListener(adPlacementId, interstitialAdListener);
        InterstitialAd.showAd(adPlacementId);
    }

    /**
     * Dravivan interstitial listener that forwards callbacks to the AdMob mediation callback.
     */
    private static class ZDravivanInterstitialAdListener extends InterstitialAdListener {
        protected MediationInterstitialAdCallback currentCallback;

        @Override
        public void onAdDisplayed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 2, "admob");
            if (currentCallback != null) {
                // AdMob is told the ad opened, then that an impression happened, in that order.
                currentCallback.onAdOpened();
                currentCallback.reportAdImpression();
            }
        }

        @Override
        public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error adError) {
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 2, "admob",
                    adError != null?adError.getMessage():"");
            if (currentCallback != null) {
                // Unlike the banner adapter, a display failure is forwarded to AdMob as well as to
                // AdsUtil.
                currentCallback.onAdFailedToShow(AdmobUtils.createAdError(adError));
            }
        }

        @Override
        public void onAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209, 2, "admob");
            if (currentCallback != null) {
                currentCallback.reportAdClicked();
            }
        }

        @Override
        public void onAdClosed(String placementId) {
            if (currentCallback != null) {
                currentCallback.onAdClosed();
            }
        }
    }

}
