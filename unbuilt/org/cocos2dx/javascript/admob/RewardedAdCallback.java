package org.cocos2dx.javascript.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * After a dismissal or failed show, clears the manager's rewarded ad and schedules a reload, so
 * the same ad is never shown twice.
 */
class RewardedAdCallback extends FullScreenContentCallback {
    private static final String TAG = "RewardedAd";
    final AppRewardAdManager manager;
    final Activity activity;

    RewardedAdCallback( AppRewardAdManager mg, Activity act ) {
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
        // Cleared first so show calls made before the reload finishes trigger no second display.
        manager.rewardedAd = null;
        activity.runOnUiThread(new RewardedReloadAfterDismissTask(this));
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError e) {
        // Called when ad fails to show.
        Log.e(TAG, "Ad failed to show fullscreen content.");
        manager.rewardedAd = null;
        activity.runOnUiThread(new RewardedReloadAfterFailureTask(this));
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
