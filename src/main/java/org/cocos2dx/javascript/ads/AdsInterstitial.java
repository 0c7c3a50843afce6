/*
 * Loads and shows one interstitial ad and reports its life cycle both to AdManageBackup and to the
 * game's JavaScript. init stores the context and looks up the unit ID for type "1".
 * loadInterstitalAd then creates the MaxInterstitialAd on the UI thread with this object as its
 * listener, and showInterstitialAd shows the ad once it is ready. Failed loads retry after growing
 * delays, and each hide or display failure starts a new load so that the next show has an ad
 * waiting. The ad field is static, so all instances share it.
 */
package org.cocos2dx.javascript.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AdManageBackup;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdsInterstitial implements MaxAdListener {
    private static MaxInterstitialAd interstitialAd;

    // 插屏广告id
    private static String AD_INTERSTITIAL_ID;
    // 插屏广告类型
    private static String INTERSTITIAL_TYPE = "1";

    private int insUnitIdIdex = 0;
    private int insReLoadTime = 1;
    private int curInsReloadTime = 0;

    private Context mainActive = null;

    public void init(Context mContext) {
        this.mainActive = mContext;
        AD_INTERSTITIAL_ID = AdManageBackup.getInstance().getUnitID(INTERSTITIAL_TYPE);
    }

    public void loadInterstitalAd() {
        AppActivity activity = (AppActivity) mainActive;
        // Inside the Runnable, this would be the anonymous class, so the outer instance is
        // captured here to serve as the listener.
        AdsInterstitial listener = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ADManage", "loadInterstitalAd....: " + AD_INTERSTITIAL_ID);
                interstitialAd = new MaxInterstitialAd(AD_INTERSTITIAL_ID, activity);
                interstitialAd.setListener(listener);
                interstitialAd.loadAd();
            }
        });

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i("ADManage", "onAdLoaded(AdsInterstitial)");
        AdManageBackup.getInstance().FAEventSuccess("Mobi_40201", AD_INTERSTITIAL_ID, INTERSTITIAL_TYPE);
        // 重置重试次数
        retryAttempt = 0;
    }


    /**
     * Count of consecutive failed loads; it sets the backoff delay and returns to zero after a
     * successful load.
     */
    private int retryAttempt;

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        String errorMessage = String.format("code: %d, message: %s", error.getCode(), error.getMessage());
        Log.d("ADManage", "AdsInterstitial Failed : " + errorMessage);
        AdManageBackup.getInstance().FAEventFail("Mobi_40201", AD_INTERSTITIAL_ID, INTERSTITIAL_TYPE, String.valueOf(error.getCode()), error.getMessage());

        retryAttempt++;
        // The delay is 2^min(6, attempts) seconds: 2 s after the first failure, then 4 s and 8 s,
        // capped at 64 s from the sixth failure on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // new Handler() binds to the calling thread's looper, so the retry runs on whichever
        // thread delivered this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("ADManage", "onAdDisplayed");
    }
    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("ADManage", "onAdClicked");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("ADManage", "onAdHidden");
        // Loading the next ad right after close keeps one ready for the following show.
        interstitialAd.loadAd();
        ((AppActivity) mainActive).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.PlatformApi.getInterstitalHidden()");
                Log.d("ADManage", "AdsInterstitial call onAdHidden");
            }
        });
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("ADManage", "onAdDisplayFailed");
        interstitialAd.loadAd();
    }

    public void showInterstitialAd() {
        Log.d("ADManage", "showInterstitial: ");
        AppActivity activity = (AppActivity) mainActive;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a ready ad the player only sees a short toast, and the show event is
                // reported only after showAd has been called.
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd();
                    AdManageBackup.getInstance().FAEventSuccess("Mobi_40301", AD_INTERSTITIAL_ID, INTERSTITIAL_TYPE);
                } else {
                    Toast.makeText(activity, "Ad did not load", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
