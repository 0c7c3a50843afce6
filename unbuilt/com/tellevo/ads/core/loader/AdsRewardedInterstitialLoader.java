/*
 * Loads rewarded interstitial ads: loadAd wraps the listener in a
 * RewardedInterstitialCallbackAdapter, requestRewardedInterstitial builds an empty request and
 * passes it with format code 6 and the screen size in dp to AdRequestFetcher, and the fetcher's
 * callback calls loadRewardedInterstitialAd, which hands the same request and the adapter to
 * RewardedInterstitialAd.load. requestRewardedInterstitial accepts only the adapter type, while
 * loadRewardedInterstitialAd takes any RewardedInterstitialAdLoadCallback.
 */
package com.tellevo.ads.core.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.tellevo.ads.core.ad.listener.OnRewardedInterstitialAdLoadListener;
import com.tellevo.ads.core.internal.AdRequestFetcher;
import com.tellevo.ads.core.internal.RewardedInterstitialCallbackAdapter;

import logging.AdsLog;

import org.json.JSONObject;

public class AdsRewardedInterstitialLoader {

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull OnRewardedInterstitialAdLoadListener listener) {
        requestRewardedInterstitial(context, adUnitId, new RewardedInterstitialCallbackAdapter(adUnitId, listener));
    }

    public final void requestRewardedInterstitial(@NonNull Context context,
                                                  @NonNull String adUnitId,
                                                  @NonNull RewardedInterstitialCallbackAdapter callback) {
        final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        AdsLog.log("RewardedInterstitial", "Ad (%s) request width: %s height: %s",
                adUnitId,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp);
        // The dp values come from the current configuration, so a portrait 411 by 891 screen is
        // sent as 891 by 411 after rotation.
        AdRequestFetcher.fetch(adUnitId,
                6,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp,
                request,
                response -> this.loadRewardedInterstitialAd(context, adUnitId, request, callback, response));
    }

    public final void loadRewardedInterstitialAd(@NonNull Context context,
                                                 @NonNull String adUnitId,
                                                 final @NonNull AdManagerAdRequest request,
                                                 @NonNull RewardedInterstitialAdLoadCallback callback,
                                                 @Nullable JSONObject response) {
        AdsLog.log("RewardedInterstitial", "Ad (%s) Loading...", adUnitId);
        // The SDK reports the result to the callback passed in, which on the loadAd path is the
        // adapter built there; nothing is kept on the loader.
        RewardedInterstitialAd.load(context,
                adUnitId,
                request,
                callback);

    }

}
