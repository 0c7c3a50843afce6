package org.cocos2dx.javascript.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Clears the manager's ad after it is closed or fails to show, then schedules a reload on the UI
 * thread. This keeps one ad from being shown twice.
 */
class InterstitialAdCallback extends FullScreenContentCallback {
    private static final String TAG = "Interstitial";
    final   AppInterstitialAdManager    manager;
    final Activity activity;

    InterstitialAdCallback( AppInterstitialAdManager mg, Activity act ) {
        super();
        manager = mg;
        activity = act;
    }
    @Override
    public void onAdClicked() {
        // Called when a click is recorded for an ad.
        Log.d(TAG, "Ad was clicked.");
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Called when ad is dismissed.
        Log.d(TAG, "Ad dismissed fullscreen content.");
        // Cleared before the reload is posted so showAd meanwhile sees no ad.
        manager.mInterstitialAd = null;
        activity.runOnUiThread(new InterstitialReloadAfterDismissTask(this));
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError e) {
        // Called when ad fails to show.
        Log.e(TAG, "Ad failed to show fullscreen content.");
        manager.mInterstitialAd = null;
        activity.runOnUiThread(new InterstitialReloadAfterFailureTask(this));
    }

    @Override
    public void onAdImpression() {
        // Called when an impression is recorded for an ad.
        Log.d(TAG, "Ad recorded an impression.");
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Called when ad is shown.
        Log.d(TAG, "Ad showed fullscreen content.");
    }
}
