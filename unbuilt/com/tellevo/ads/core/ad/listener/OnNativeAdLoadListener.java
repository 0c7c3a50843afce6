/*
 * Native ad load callbacks: AdLoadListener's success and failure with non-null arguments, plus an
 * overload of onAdLoadSuccess that receives a CustomNativeAd directly.
 */
package com.tellevo.ads.core.ad.listener;

import androidx.annotation.NonNull;

import com.tellevo.ads.core.ad.nativead.CustomNativeAd;

import listener.AdLoadListener;

public interface OnNativeAdLoadListener extends AdLoadListener {
    @Override
    void onAdLoadSuccess(@NonNull Object adObject);

    void onAdLoadSuccess(@NonNull CustomNativeAd customNativeAd);

    @Override
    void onAdLoadFailure(@NonNull String message);
}
