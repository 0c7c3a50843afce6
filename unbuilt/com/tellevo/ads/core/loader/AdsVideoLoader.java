/*
 * Turns a video ad tag URL into a parameter map delivered through LoadCallback. loadAd resolves a
 * context, parses the tag's parameters, takes the ad unit from the iu entry and, when a
 * PrebidProvider is registered in the ServiceLocator, runs a prebid with format code 6 and the
 * screen size in dp; the provider's response goes through ResponseParser before reaching the
 * callback. Each early exit calls onComplete(null).
 */
package com.tellevo.ads.core.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellevo.ads.core.internal.ContextProvider;
import com.tellevo.ads.core.internal.PrebidCallbackAdapter;

import logging.AdsLog;

import java.util.Map;

import video.PrebidProvider;

import util.AdUtils;
import util.ResponseParser;

import service.ServiceLocator;

public class AdsVideoLoader {

    public void loadAd(@Nullable Context context,
                       @Nullable String adTagUrl,
                       @NonNull LoadCallback callback) {
        AdsLog.log("Video", "Loading...");

        // A null context falls back to ContextProvider; if that is also null the load ends with
        // onComplete(null).
        if (context == null) {
            context = ContextProvider.getContext();
        }
        if (context == null) {
            callback.onComplete(null);
            return;
        }
        // An empty tag URL completes with null before any parsing.
        if (AdUtils.isEmpty(adTagUrl)) {
            callback.onComplete(null);
            return;
        }

        int width = context.getResources().getConfiguration().screenWidthDp;
        int height = context.getResources().getConfiguration().screenHeightDp;
        final Map<String, Object> params = AdUtils.parseParams(adTagUrl);

        if (params.containsKey("iu")) {
            // iu is removed so it is sent as the ad unit and not repeated among the forwarded
            // params; e.g. parsed {iu=/1/v, sz=640x480} gives unit /1/v and params {sz=640x480}. A
            // present but empty iu completes with null.
            String adUnitId = (String) params.remove("iu");
            if (AdUtils.isEmpty(adUnitId)) {
                callback.onComplete(null);
                return;
            }

            AdsLog.log("Video", "adTagUrl: %s", adTagUrl);
            AdsLog.log("Video", "adUnitId: %s", adUnitId);
            AdsLog.log("Video", params.toString());
            final PrebidProvider.ResponseCallback responseCallback = response -> callback.onComplete(ResponseParser.parse(response));

            PrebidProvider prebidProvider = ServiceLocator.getInstance().get(PrebidProvider.class);
            // With no registered provider the response callback runs with null directly, so the
            // caller still receives whatever ResponseParser makes of a null response.
            if (prebidProvider == null) {
                responseCallback.onResponse(null);
            } else {
                prebidProvider.prebid(adUnitId,
                        6,
                        width, height,
                        params,
                        new PrebidCallbackAdapter(responseCallback));
            }
        } else {
            // Tags without an iu parameter complete with null.
            callback.onComplete(null);
        }
    }

    /**
     * Receives the parsed parameters, or null from each early exit in loadAd.
     */
    public interface LoadCallback {
        void onComplete(@Nullable Map<String, Object> params);
    }
}
