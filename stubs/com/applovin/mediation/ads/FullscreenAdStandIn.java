/*
 * Stand-in for AppLovin MAX, an ad service: what its full-screen ads share. A load answers on the
 * main looper after LOAD_MILLIS: loaded while the device has an active network, failed otherwise.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAdStandIn {
    static final long LOAD_MILLIS = 100;

    final String adUnitId;
    final Context context;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullscreenAdStandIn(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    static boolean online(Context context) {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Runs the answer of a load on the main looper, as the network's reply would arrive. */
    static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, LOAD_MILLIS);
    }

    static MaxError noNetwork() {
        return new MaxError(-1, "No active network");
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        later(() -> {
            if (online(context)) {
                ready = true;
                listener.onAdLoaded(new MaxAd());
            } else {
                listener.onAdLoadFailed(adUnitId, noNetwork());
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows even when not ready and calls every listener at once, unlike MAX, where the hide comes
     * when the user closes the ad.
     */
    public void showAd() {
        ready = false;
        MaxAd ad = new MaxAd();
        listener.onAdDisplayed(ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
        reward(ad);
        listener.onAdHidden(ad);
    }

    /** A rewarded ad grants its reward here, between display and hide. */
    void reward(MaxAd ad) {
    }
}
