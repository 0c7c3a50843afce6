/*
 * Runnable posted to the UI thread after a rewarded ad fails to show; it loads a replacement with
 * the same activity.
 */
package org.cocos2dx.javascript.admob;

class RewardedReloadAfterFailureTask implements Runnable {
        final RewardedAdCallback callback;

        RewardedReloadAfterFailureTask( RewardedAdCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.manager.load(callback.activity);
        }

}
