/*
 * Reports the outcome of SDK initialization: a no-argument success callback or a failure carrying
 * a non-null AdError.
 */
package com.tellevo.ads.core.ad.listener;

import androidx.annotation.NonNull;

import error.AdError;

public interface OnSdkInitializationListener {
    void onInitializeSuccess();

    void onInitializeFailed(@NonNull AdError adError);
}
