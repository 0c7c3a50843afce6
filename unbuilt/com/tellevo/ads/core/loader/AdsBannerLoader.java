/*
 * Loads Ad Manager banners into one AdManagerAdView owned by the loader. loadAd first configures
 * the view's size, unit id and listener, then asks AdRequestFetcher to prepare the request with
 * format code 1 and the banner's dimensions; when the fetcher answers, loadRequest hands the same
 * request to the view. The listener overload wraps an OnBannerAdListener in a
 * BannerAdListenerAdapter that also gets this loader, and getView and destroy act on the same
 * view.
 */
package com.tellevo.ads.core.loader;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.tellevo.ads.core.ad.listener.OnBannerAdListener;
import com.tellevo.ads.core.internal.BannerAdListenerAdapter;
import com.tellevo.ads.core.internal.AdRequestFetcher;

import logging.AdsLog;

import executor.ThreadPool;

import org.json.JSONObject;

public class AdsBannerLoader {
    /**
     * Created once per loader from the constructor's context; getView returns this same instance
     * on every call.
     */
    public final AdManagerAdView adView;

    public AdsBannerLoader(@NonNull Context context) {
        adView = new AdManagerAdView(context);
    }

    public static void runOnWorker(@NonNull AdsBannerLoader loader,
                                   @NonNull Runnable runnable) {
        // Submits the runnable to the shared ThreadPool instance rather than running it on the
        // caller's thread.
        ThreadPool.getInstance().execute(runnable);
    }

    public void destroy() {
        adView.destroy();
    }

    @NonNull
    public View getView() {
        AdsLog.log("Banner", "Get Banner View");
        return adView;
    }

    public void loadAd(@NonNull String adUnitId,
                       @NonNull AdSize adSize,
                       @NonNull AdListener listener) {
        // The view is configured before the fetch so it is ready when loadRequest calls loadAd on
        // it from the fetcher's callback.
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);

        AdsLog.log("Banner", "Ad (%s) request width: %s height: %s", adUnitId, adSize.getWidth(), adSize.getHeight());
        AdsLog.log("Banner", "Ad (%s) Loading...", adUnitId);
        // The same request object reaches loadRequest, so whatever state the fetcher leaves on it
        // is part of the final load.
        final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        AdRequestFetcher.fetch(adUnitId,
                1,
                adSize.getWidth(), adSize.getHeight(),
                request,
                response -> this.loadRequest(request, response));
    }

    public final void loadRequest(final @NonNull AdManagerAdRequest request,
                                  @Nullable JSONObject response) {
        adView.loadAd(request);
    }

    public void loadAd(@NonNull String adUnitId,
                       @NonNull AdSize adSize,
                       @NonNull OnBannerAdListener listener) {
        loadAd(adUnitId, adSize, new BannerAdListenerAdapter(this, adUnitId, listener));
    }
}
