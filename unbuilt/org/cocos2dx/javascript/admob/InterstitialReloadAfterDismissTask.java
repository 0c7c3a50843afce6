/*
 * Runnable posted to the UI thread after an interstitial is dismissed; it starts the next load
 * with the same activity.
 */
package org.cocos2dx.javascript.admob;

class InterstitialReloadAfterDismissTask implements Runnable {
        final InterstitialAdCallback callback;

        InterstitialReloadAfterDismissTask( InterstitialAdCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.manager.loadAd(callback.activity);
        }

}
