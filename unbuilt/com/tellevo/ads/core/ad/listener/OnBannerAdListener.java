/*
 * Banner ad callbacks: AdLoadListener's load success and failure with non-null arguments, plus
 * open, click, close and impression events.
 */
package com.tellevo.ads.core.ad.listener;

import androidx.annotation.NonNull;

import listener.AdLoadListener;

public interface OnBannerAdListener extends AdLoadListener {
    @Override
    void onAdLoadSuccess(@NonNull Object adObject);

    @Override
    void onAdLoadFailure(@NonNull String message);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdImpression();
}
