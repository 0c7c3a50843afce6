/*
 * Shows the manager's rewarded ad on the UI thread with a RewardedEarnedListener; the ad is read
 * when run executes, not when the task is posted.
 */
package org.cocos2dx.javascript.admob;

import android.app.Activity;

class RewardedShowTask implements Runnable {
    final AppRewardAdManager manager;
    final Activity activity;

    RewardedShowTask(AppRewardAdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void run() {
        manager.rewardedAd.show(activity, new RewardedEarnedListener(this));
    }

}
