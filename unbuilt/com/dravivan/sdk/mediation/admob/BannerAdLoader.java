/*
 * Adapts a Dravivan banner to AdMob's mediation banner interface. AdMob supplies a configuration
 * and a load callback; loadAd then reads the placement id and the optional close flag, builds a
 * BannerAd, attaches a listener and starts the load. When the banner is ready, the AdMob success
 * call returns a banner callback that the listener stores, and later show, click and close events
 * are forwarded through it. Each step is also reported to AdsUtil as a numeric event for ad type 1
 * with the "admob" adapter tag.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.utils.log.AdLog;

/**
 * AdMob mediation adapter that loads a Dravivan banner and reports its lifecycle to AdMob.
 */
public class BannerAdLoader implements MediationBannerAd {
    private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
    /**
     * Assigned only in loadAd, so getView returns null if AdMob asks for the view before loadAd
     * has run.
     */
    private BannerAd adView;

    public BannerAdLoader(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                          MediationAdLoadCallback<MediationBannerAd,
                          MediationBannerAdCallback> mediationAdLoadCallback) {
        this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    @NonNull
    @Override
    public View getView() {
        return adView;
    }

    public void loadAd() {
        Context context = mediationBannerAdConfiguration.getContext();
        Bundle bundle = mediationBannerAdConfiguration.getServerParameters();
        // A missing "parameter" entry yields an empty placement id, which is still reported and
        // used for the load.
        String adPlacementId = bundle.getString("parameter", "");
        AdsUtil.reportEventWithAdapter(adPlacementId, 201, 1, "admob");
        AdLog.getSingleton().LogD("[AdmobAdapter] loadBannerAd, adPlacementId = "+ adPlacementId);

        Bundle mediationExtras = mediationBannerAdConfiguration.getMediationExtras();

        // The flag stays false both when there are no mediation extras and when the key is absent,
        // since Bundle.getBoolean also defaults to false.
        boolean canCloseAd = false;
        if (mediationExtras != null) {
            canCloseAd = mediationExtras.getBoolean("can_close_ad");
        }

        BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(adPlacementId)
                .setCanCloseAd(canCloseAd)
                .build();
        adView = new BannerAd(context, bannerAdOptions);
        // The listener is attached before adView.loadAd below, so ready or failure callbacks
        // raised by the load reach it.
        adView.setAdListener(new ZDravivanBannerAdListener() {
            @Override
            public void onBannerAdReady(String placementId, View view) {
                AdsUtil.reportEventWithAdapter(placementId, 205, 1, "admob");
                AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdReady, placementId = "+ placementId);
                if (mediationAdLoadCallback != null) {
                    // The callback AdMob returns is kept in the listener's inherited field; until
                    // this point, show, click and close events reach only AdsUtil.
                    bannerAdCallback = mediationAdLoadCallback.onSuccess(BannerAdLoader.this);
                }
            }

            @Override
            public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                AdsUtil.reportErrorEventWithAdapter(placementId, 206, 1, "admob",
                        error != null?error.getMessage():"");
                AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdFailed, placementId = "+ placementId + "  error = "+ error);
                if (mediationAdLoadCallback!= null) {
                    // On failure bannerAdCallback remains null, so any later banner event is not
                    // forwarded to AdMob.
                    mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(error));
                }
            }
        });
        adView.loadAd();
    }


    /**
     * Dravivan banner listener that forwards banner callbacks to the AdMob mediation callback.
     */
    private static class ZDravivanBannerAdListener extends BannerAdListener {
        /**
         * Null until onBannerAdReady stores AdMob's callback, which is why every forwarding method
         * checks it first.
         */
        protected MediationBannerAdCallback bannerAdCallback;

        @Override
        public void onBannerAdShow(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 1, "admob");
            if (bannerAdCallback != null) {
                bannerAdCallback.reportAdImpression();
            }
        }

        @Override
        public void onBannerAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // A show failure is reported only to AdsUtil; AdMob is not told.
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 1, "admob",
                    error != null?error.getMessage():"");
        }

        @Override
        public void onBannerAdClicked(java.lang.String placementId) {
            // A single Dravivan click is reported to AdMob as a click, an open and leaving the app,
            // in that order.
            AdsUtil.reportEventWithAdapter(placementId, 209, 1, "admob");
            if (bannerAdCallback != null) {
                bannerAdCallback.reportAdClicked();
                bannerAdCallback.onAdOpened();
                bannerAdCallback.onAdLeftApplication();
            }
        }

        @Override
        public void onBannerAdClosed(String placementId) {
            // Closing is forwarded to AdMob but, unlike the other events, not reported to AdsUtil.
            if (bannerAdCallback != null) {
                bannerAdCallback.onAdClosed();
            }
        }
    }
}
