/*
 * Video ad lifecycle callbacks: load success with a non-null URL or failure with an AdError,
 * display or display failure, start, progress in seconds against duration, pause, resume, skip,
 * completion, tap, click, hide, and content pause and resume.
 */
package com.tellevo.ads.core.ad.listener;

import androidx.annotation.NonNull;

import error.AdError;

public interface OnVideoAdListener {
    void onAdLoadSuccess(@NonNull String url);

    void onAdLoadFailed(@NonNull AdError adError);

    void onAdTapped();

    void onAdDisplayed();

    void onAdVideoCompleted();

    void onAdHidden();

    void onAdClicked();

    void onAdVideoStarted();

    void onAdDisplayFailed(@NonNull AdError adError);

    void onAdProgress(long seconds, long duration);

    void onAdPause();

    void onAdResume();

    void onAdSkip();

    void onContentPause();

    void onContentResume();
}
