/*
 * Runnable posted to the UI thread after a rewarded ad is dismissed; it loads the next one with
 * the same activity.
 */
package org.cocos2dx.javascript.admob;

class RewardedReloadAfterDismissTask implements Runnable {
    final RewardedAdCallback callback;

    RewardedReloadAfterDismissTask( RewardedAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.manager.load(callback.activity);
    }

}
