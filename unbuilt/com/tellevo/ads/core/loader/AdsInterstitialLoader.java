/*
 * Loads Ad Manager interstitials in two steps: loadAd builds an empty request and passes it to
 * AdRequestFetcher with format code 3 and the screen size in dp, and the fetcher's callback then
 * calls loadInterstitial, which hands the same request and the caller's callback to
 * AdManagerInterstitialAd.load. The listener overload wraps an OnInterstitialAdLoadListener in an
 * InterstitialLoadCallbackAdapter so both entry points share this path.
 */
package com.tellevo.ads.core.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.tellevo.ads.core.ad.listener.OnInterstitialAdLoadListener;
import com.tellevo.ads.core.internal.InterstitialLoadCallbackAdapter;
import com.tellevo.ads.core.internal.AdRequestFetcher;

import logging.AdsLog;

import org.json.JSONObject;

public class AdsInterstitialLoader {

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull AdManagerInterstitialAdLoadCallback callback) {
        final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        AdsLog.log("Interstitial", "Ad (%s) request width: %s height: %s",
                adUnitId,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp);
        // screenWidthDp and screenHeightDp are in dp and swap when the device rotates, so a
        // portrait 411 by 891 screen is sent as 891 by 411 in landscape.
        AdRequestFetcher.fetch(adUnitId,
                3,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp,
                request,
                response -> this.loadInterstitial(context, adUnitId, request, callback, response));
    }

    public final void loadInterstitial(@NonNull Context context,
                                       @NonNull String adUnitId,
                                       final @NonNull AdManagerAdRequest request,
                                       @NonNull AdManagerInterstitialAdLoadCallback callback,
                                       @Nullable JSONObject response) {
        AdsLog.log("Interstitial", "Ad (%s) Loading...", adUnitId);
        // The load result goes straight to the caller's callback; this class keeps no reference to
        // the ad.
        AdManagerInterstitialAd.load(context,
                adUnitId,
                request,
                callback);
    }

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull OnInterstitialAdLoadListener listener) {
        loadAd(context, adUnitId, new InterstitialLoadCallbackAdapter(adUnitId, listener));
    }
}
