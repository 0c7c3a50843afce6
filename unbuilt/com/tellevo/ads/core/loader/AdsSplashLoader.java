/*
 * Loads app-open ads for splash screens: loadAd builds an empty request and passes it with format
 * code 2 and the screen size in dp to AdRequestFetcher, whose callback calls loadSplash to hand
 * the same request and callback to AppOpenAd.load. The listener overload wraps an
 * OnSplashAdLoadListener in a SplashCallbackAdapter that also receives this loader.
 */
package com.tellevo.ads.core.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.tellevo.ads.core.ad.listener.OnSplashAdLoadListener;
import com.tellevo.ads.core.internal.AdRequestFetcher;
import com.tellevo.ads.core.internal.SplashCallbackAdapter;

import logging.AdsLog;

import org.json.JSONObject;

public class AdsSplashLoader {

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull OnSplashAdLoadListener listener) {
        loadAd(context, adUnitId, new SplashCallbackAdapter(this, adUnitId, listener));
    }

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull AppOpenAd.AppOpenAdLoadCallback callback) {
        final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        AdsLog.log("Splash", "Ad (%s) request width: %s height: %s",
                adUnitId,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp);
        // The dp size reflects the orientation at call time, so a portrait 411 by 891 screen is
        // reported as 891 by 411 in landscape.
        AdRequestFetcher.fetch(adUnitId,
                2,
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp,
                request,
                response -> this.loadSplash(context, adUnitId, request, callback, response));
    }

    public final void loadSplash(@NonNull Context context,
                                 @NonNull String adUnitId,
                                 final @NonNull AdManagerAdRequest request,
                                 @NonNull AppOpenAd.AppOpenAdLoadCallback callback,
                                 @Nullable JSONObject response) {
        AdsLog.log("Splash", "Ad (%s) Loading...", adUnitId);
        // Nothing is stored on the loader; the loaded ad reaches only the callback.
        AppOpenAd.load(context,
                adUnitId,
                request,
                callback);
    }

}
