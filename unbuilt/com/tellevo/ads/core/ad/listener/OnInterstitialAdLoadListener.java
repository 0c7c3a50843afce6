/*
 * Interstitial load callbacks: redeclares AdLoadListener's success and failure methods with
 * non-null arguments and adds nothing else.
 */
package com.tellevo.ads.core.ad.listener;

import androidx.annotation.NonNull;

import listener.AdLoadListener;

public interface OnInterstitialAdLoadListener extends AdLoadListener {
    @Override
    void onAdLoadSuccess(@NonNull Object adObject);

    @Override
    void onAdLoadFailure(@NonNull String message);
}
