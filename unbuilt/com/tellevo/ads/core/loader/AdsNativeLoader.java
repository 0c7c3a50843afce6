/*
 * Loads native and optionally custom-format ads. loadAd asks AdRequestFetcher to prepare the
 * request with format code 5 and zero size, and its callback runs loadNativeAd, which parses the
 * fetcher's JSON response, may tag the request with a cache id and pick a custom format id from
 * the response extras, then builds an AdLoader whose listener roles are all filled by one
 * NativeAdListenerAdapter.
 */
package com.tellevo.ads.core.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.tellevo.ads.core.ad.listener.OnNativeAdListener;
import com.tellevo.ads.core.internal.AdExtras;
import com.tellevo.ads.core.internal.AdResponse;
import com.tellevo.ads.core.internal.AdRequestFetcher;
import com.tellevo.ads.core.internal.NativeAdListenerAdapter;
import com.tellevo.ads.core.internal.AppCacheManager;

import logging.AdsLog;

import java.util.HashMap;

import util.AdUtils;

import org.json.JSONObject;

public class AdsNativeLoader {

    public void loadAd(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull OnNativeAdListener listener) {
        final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        AdsLog.log("Native", "Ad (%s) Loading...", adUnitId);
        // Width and height are passed as 0, unlike the full-screen loaders that send the screen
        // size.
        AdRequestFetcher.fetch(adUnitId,
                5,
                0, 0,
                request,
                response -> this.loadNativeAd(request, context, adUnitId, listener, response));
    }

    public final void loadNativeAd(final @NonNull AdManagerAdRequest request,
                                   @NonNull Context context,
                                   @NonNull String adUnitId,
                                   @NonNull OnNativeAdListener listener,
                                   @Nullable JSONObject response) {
        String customFormatId = null;
        final AdResponse adResponse = AdResponse.parse(response);
        // Only a parsed response with markup and format 5 is used; one that parses to null, lacks
        // markup or has another format leaves the request untouched and the custom format id null.
        if (adResponse != null && adResponse.adMarkup != null && adResponse.adFormat == 5) {
            // Extras are created on demand so the customParams lookup below does not dereference
            // null extras.
            if (adResponse.extras == null)
                adResponse.extras = new AdExtras();
            HashMap<String, Object> customParams = adResponse.extras.customParams;
            if (customParams.containsKey("custom_format_id")) {
                // A custom_format_id of any non-String type is ignored, e.g. a number 123 leaves
                // customFormatId null.
                if (customParams.get("custom_format_id") instanceof String)
                    customFormatId = (String) customParams.get("custom_format_id");
            }
            // The cache id comes from AppCacheManager keyed by the response id and is written as
            // the ba_app_cache_id targeting key on the same request that is loaded below.
            String cache_id = AppCacheManager.INSTANCE.getCacheId(adResponse.id);
            request.getCustomTargeting().putString("ba_app_cache_id", cache_id);
            AdsLog.debug("AdManager CustomTargeting(): %s", request.getCustomTargeting());
        }

        final NativeAdOptions.Builder amo = new NativeAdOptions.Builder();
        // One image per asset, and image assets come back as loaded images rather than as URLs
        // only.
        amo.setRequestMultipleImages(false);
        amo.setReturnUrlsForImageAssets(false);

        final AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        // One adapter serves as custom-format listener, native listener and AdListener, so every
        // result for this load reaches the same OnNativeAdListener.
        final NativeAdListenerAdapter l = new NativeAdListenerAdapter(adUnitId, listener);
        // The custom format is registered only for a non-null id that AdUtils.isValid accepts,
        // with no click handler; the plain native format is registered in every case, so either
        // kind can be returned.
        if (customFormatId != null && AdUtils.isValid(customFormatId)) {
            AdsLog.log("Native", "native set custom format id: %s", customFormatId);
            builder.forCustomFormatAd(customFormatId, l, null);
        }
        builder.forNativeAd(l)
                .withAdListener(l)
                .withNativeAdOptions(amo.build())
                .build()
                .loadAd(request);
    }
}
