/*
 * Adapts Dravivan rewarded video to AdMob's mediation rewarded interface, using static calls keyed
 * by placement id. loadAd reads the id, builds a listener, registers it along with a local extra
 * that tags AdMob mediation, and starts the load. A successful load stores AdMob's rewarded
 * callback on the listener, and later show, video start and completion, click, close and reward
 * events are forwarded through it. showAd registers the same listener again and shows by id, so it
 * relies on loadAd having run first. Each step is reported to AdsUtil with numeric codes for ad
 * type 3.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.utils.log.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * AdMob mediation adapter for Dravivan rewarded video, which is addressed by placement id through
 * static calls.
 */
public class RewardedAdLoader implements MediationRewardedAd {
    private final MediationRewardedAdConfiguration mediationRewardedAdConfiguration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;
    /**
     * Filled from the local id in loadAd and read by showAd; null if showAd runs first.
     */
    private String adPlacementId;
    /**
     * Shared between loadAd and showAd so both register the same listener object and its stored
     * AdMob callback.
     */
    private ZDravivanRewardedVideoListener videoListener;

    public RewardedAdLoader(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback
    ) {
        this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        // Despite the variable name, these are AdMob's server parameters, the same source the
        // other loaders use for the placement id.
        Bundle mediationExtras = mediationRewardedAdConfiguration.getServerParameters();
        // This local shadows the field; the field is assigned from it on the next lines so showAd
        // can use the same id.
        String adPlacementId = mediationExtras.getString("parameter", "");
        AdsUtil.reportEventWithAdapter(adPlacementId, 201, 3, "admob");
        this.adPlacementId = adPlacementId;
        AdLog.getSingleton().LogD("[AdmobAdapter] loadReward, adPlacementId = "+ adPlacementId);
        videoListener = new ZDravivanRewardedVideoListener() {
            @Override
            public void onRewardedVideoAdLoadSuccess(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 205, 3, "admob");
                AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadSuccess, placementId = "+ placementId);
                if (mediationAdLoadCallback != null) {
                    // Until this callback is stored, the listener's forwarding methods do nothing
                    // toward AdMob.
                    rewardedAdCallback = mediationAdLoadCallback.onSuccess(RewardedAdLoader.this);
                }
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error adError) {
                AdsUtil.reportErrorEventWithAdapter(placementId, 206, 3, "admob",
                        adError != null?adError.getMessage():"");
                AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadFailed, placementId = "+ placementId +" error = "+ adError );
                if (mediationAdLoadCallback != null) {
                    // On failure rewardedAdCallback stays null, so later video events are not
                    // forwarded to AdMob.
                    mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(adError));
                }
            }
        };
        // Here the listener is registered before the local extra, but both are set before loadAd,
        // which is the order the load depends on.
        RewardedVideoAd.setAdListener(adPlacementId, videoListener);
        Map localExtra = new HashMap<String, Object>();
        localExtra.put("mediation", "admob");
        RewardedVideoAd.setLocalExtra(adPlacementId, localExtra);
        RewardedVideoAd.loadAd(adPlacementId);
    }

    @Override
    public void showAd(@NonNull Context context) {
        AdLog.getSingleton().LogD("[AdmobAdapter] showAd, adPlacementId = "+ adPlacementId);
        AdsUtil.reportEventWithAdapter(adPlacementId, 202, 3, "admob");
        // Listeners are held per placement id, so registering this one again makes sure the show
        // events reach this loader.
        RewardedVideoAd.setAdListener(adPlacementId, videoListener);
        RewardedVideoAd.showAd(adPlacementId);
    }

    /**
     * Dravivan rewarded video listener that forwards callbacks to the AdMob rewarded callback once
     * a load has succeeded.
     */
    private static class ZDravivanRewardedVideoListener extends RewardedVideoListener {
        /**
         * Null until onRewardedVideoAdLoadSuccess sets it; each forwarding method checks it first.
         */
        protected MediationRewardedAdCallback rewardedAdCallback;

        @Override
        public void onRewardedVideoAdShowed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 3, "admob");
            if (rewardedAdCallback != null) {
                // AdMob is told the ad opened, then that an impression happened, matching the
                // interstitial adapter.
                rewardedAdCallback.onAdOpened();
                rewardedAdCallback.reportAdImpression();
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error adError) {
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 3, "admob",
                    adError != null?adError.getMessage():"");
            if (rewardedAdCallback != null) {
                // A show failure goes to both AdsUtil and AdMob.
                rewardedAdCallback.onAdFailedToShow(AdmobUtils.createAdError(adError));
            }
        }

        @Override
        public void onRewardedVideoAdStarted(String placementId) {
            if (rewardedAdCallback != null) {
                // Video start and completion are forwarded only to AdMob and are not reported to
                // AdsUtil.
                rewardedAdCallback.onVideoStart();
            }
        }

        @Override
        public void onRewardedVideoAdCompleted(String placementId) {
            if (rewardedAdCallback != null) {
                rewardedAdCallback.onVideoComplete();
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209, 3, "admob");
            if (rewardedAdCallback != null) {
                rewardedAdCallback.reportAdClicked();
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String placementId) {
            if (rewardedAdCallback != null) {
                // Closing is forwarded to AdMob without an AdsUtil event.
                rewardedAdCallback.onAdClosed();
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            if (rewardedAdCallback != null) {
                // Dravivan sends no reward details here, so AdMob's default reward item is always
                // used.
                rewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
            }
        }
    }
}
