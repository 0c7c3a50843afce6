/*
 * Keeps a single AdMob rewarded ad in a lazily created shared instance, shows it on request and
 * tells the game's JavaScript when the user earns the reward. load clears the held ad, marks a
 * load as pending and stores the result. show either posts RewardedShowTask or, with no ad, starts
 * a load unless one is pending. RewardedAdCallback clears the ad and reloads after each show, and
 * RewardedEarnedListener routes the reward to rewardCallBack.
 */
package org.cocos2dx.javascript.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import i5.b_2;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GoogleAdIdUtils;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppRewardAdManager {
    private static AppRewardAdManager mInstace;
    private boolean isload = false;
    RewardedAd rewardedAd = null;
    Context mycontext = null;
    private static final String TAG = "RewardedAd";
    public static AppRewardAdManager getInstance(){
        if(mInstace == null){
            mInstace = new AppRewardAdManager();
        }
        return mInstace;
    }
    public void load(Context context) {
        mycontext = context;
        AdRequest adRequest = new AdRequest.Builder().build();
        rewardedAd = null;
        // isload stays true until a load callback runs; show checks it so that duplicate requests
        // are not started.
        isload = true;
        RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                        rewardedAd = null;
                        isload = false;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d(TAG, "Ad was loaded:" + ad.getResponseInfo().toString());
                        isload = false;
                        rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue adValue) {
                                try {
                                    b_2.a(context.getPackageName(), GoogleAdIdUtils.getGoogleAdIdFromCache(context), GoogleAdIdUtils.GetRevenue(adValue), "Micro_USD");
                                } catch (Exception e) {
                                    // A failed revenue report is dropped, so it cannot crash the app from
                                    // the ads callback.
                                    Log.w(TAG, "revenue report failed", e);
                                }
                            }
                        });
                    }
                });
    }
    /**
     * evalString runs on the GL thread, which drives the Cocos2d-x JavaScript engine, not on the
     * UI thread where the reward arrives. Each earned reward makes one call to
     * window.PlatformApi.getVideoReward().
     */
    public void rewardCallBack(AppActivity activity){
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.PlatformApi.getVideoReward()");
                Log.d(TAG, "call Rewarded");
            }
        });
    }

    public void show(Activity activity) {

        // With no ad loaded, the call returns without showing, so a reward can only come from a
        // later call.
        if(rewardedAd == null) {
            if(!isload) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        load(activity);
                    }
                });
            }
            return;
        }
        // The full-screen callback is attached before the show task is posted, so every show ends
        // in a reload.
        rewardedAd.setFullScreenContentCallback(new RewardedAdCallback(this, activity));
        activity.runOnUiThread(new RewardedShowTask(this, activity));

    }
}
