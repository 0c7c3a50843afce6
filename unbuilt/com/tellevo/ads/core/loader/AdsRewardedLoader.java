/*
 * Loads rewarded ads in two steps: loadAd builds an empty request and passes it with format code 4
 * and the screen size in dp to AdRequestFetcher, whose callback calls loadRewarded to hand the
 * same request and callback to RewardedAd.load. The listener overload wraps an
 * OnRewardedAdLoadListener in a RewardedCallbackAdapter that also receives this loader, so both
 * entry points share the path.
 */
package com.tellevo.ads.core.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.tellevo.ads.core.ad.listener.OnRewardedAdLoadListener;
import com.tellevo.ads.core.internal.AdRequestFetcher;
import com.tellevo.ads.core.internal.RewardedCallbackAdapter;

import logging.AdsLog;

import org.json.JSONObject;

public class AdsRewardedLoader {

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull OnRewardedAdLoadListener listener) {
        loadAd(context, adUnitId, new RewardedCallbackAdapter(this, adUnitId, listener));
    }

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull RewardedAdLoadCallback callback) {
        final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        // Width and height are read from the configuration in dp at call time, and read again for
        // the fetch.
        AdsLog.log("Rewarded", "Ad (%s) request width: %s height: %s",
                adUnitId,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp);
        AdRequestFetcher.fetch(adUnitId,
                4,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp,
                request,
                response -> this.loadRewarded(context, adUnitId, request, callback, response));
    }

    public final void loadRewarded(@NonNull Context context,
                                   @NonNull String adUnitId,
                                   final @NonNull AdManagerAdRequest request,
                                   @NonNull RewardedAdLoadCallback callback,
                                   @Nullable JSONObject response) {
        AdsLog.log("Rewarded", "Ad (%s) Loading...", adUnitId);
        // This class keeps no reference to the loaded ad; only the callback receives it.
        RewardedAd.load(context,
                adUnitId,
                request,
                callback);
    }
}
