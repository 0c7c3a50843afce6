/*
 * Runnable posted to the UI thread after an interstitial fails to show; it loads a replacement
 * with the same activity.
 */
package org.cocos2dx.javascript.admob;

class InterstitialReloadAfterFailureTask implements Runnable {
        final InterstitialAdCallback callback;

        InterstitialReloadAfterFailureTask( InterstitialAdCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.manager.loadAd(callback.activity);
        }

}
