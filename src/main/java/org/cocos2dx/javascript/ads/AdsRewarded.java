/*
 * Loads and shows a rewarded video ad and tells the game's JavaScript when the user earns the
 * reward and when the ad closes. init stores the context and the unit ID looked up for type "8".
 * initVideoAd then, on the UI thread, gets the MaxRewardedAd for that ID, attaches a listener and
 * starts loading, and showRewardVideoAd shows the ad when it is ready. The ad and the retry
 * counter are static, so every instance shares one ad and one backoff state. Load requests, loads,
 * failures and rewards are each reported to AdManageBackup.
 */
package org.cocos2dx.javascript.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AdManageBackup;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdsRewarded {
    private static MaxRewardedAd mRewardedAd;
    /**
     * Consecutive failed loads; this count drives the retry delay and resets after a successful
     * load.
     */
    private static int retryAttempt;
    private static String AD_VIDEO_ID;
    private static String REWARDED_TYPE = "8";
    private Context mainActive = null;

    public void init(Context context) {
        this.mainActive = context;
        AD_VIDEO_ID = AdManageBackup.getInstance().getUnitID(REWARDED_TYPE);
    }

    public void initVideoAd() {
        AppActivity activity = (AppActivity) mainActive;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Reported before the ad object is fetched, marking that a load was requested.
                AdManageBackup.getInstance().FAEventSuccess("Mobi_40101", AD_VIDEO_ID, REWARDED_TYPE);

                // getInstance is keyed by unit ID, so repeated calls reach the same ad for this
                // ID.
                MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(AD_VIDEO_ID, activity);

                rewardedAd.setListener(new MaxRewardedAdListener() {

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        // 视频广告被关闭时触发的回调
                        mRewardedAd.loadAd();
                        // The game runs on the GL thread, so the close notice is posted there; the
                        // reload above goes first so that the next ad starts loading at once.
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.PlatformApi.getVideoHidden()");
                                Log.d("ADManage", "AdsRewarded call onAdHidden");
                            }
                        });
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                    }

                    @Override
                    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                        // Rewarded ad failed to load

                        String errorMessage = String.format("code: %d, message: %s", error.getCode(), error.getMessage());
                        Log.d("ADManage", "AdsInterstitial Failed : " + errorMessage);
                        AdManageBackup.getInstance().FAEventFail("Mobi_40202", AD_VIDEO_ID, REWARDED_TYPE, String.valueOf(error.getCode()), error.getMessage());

                        // We recommend retrying with exponentially higher delays up to a maximum delay (in this case 64 seconds)
                        retryAttempt++;
                        // Same backoff as the interstitial: 2, 4, 8, 16 and 32 s, then 64 s for
                        // every failure from the sixth on.
                        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                        // The Handler uses the looper of the thread that delivered this callback,
                        // and the retry runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRewardedAd.loadAd();
                            }
                        }, delayMillis);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        // Rewarded ad failed to display. We recommend loading the next ad
                        mRewardedAd.loadAd();
                    }

                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        Log.d("ADManage", "onAdLoaded.(AdsRewarded)");
                        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
                        // 重置重试次数
                        AdManageBackup.getInstance().FAEventSuccess("Mobi_40201", AD_VIDEO_ID, REWARDED_TYPE);

                        // Resetting here means a later failure starts again at a 2 s delay.
                        retryAttempt = 0;

                    }

                    @Override
                    public void onRewardedVideoStarted(MaxAd ad) {

                    }

                    @Override
                    public void onRewardedVideoCompleted(MaxAd ad) {

                    }

                    @Override
                    public void onUserRewarded(MaxAd ad, MaxReward reward) {
                        Log.d("ADManage", "The user earned the reward.");
                        Log.d("ADManage", "call before");
                        // The game learns of the reward only through getVideoReward on the GL
                        // thread; closing the ad sends the separate getVideoHidden notice.
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.PlatformApi.getVideoReward()");
                                Log.d("ADManage", "call Rewarded");
                            }
                        });
                        AdManageBackup.getInstance().FAEventSuccess("Mobi_40301", AD_VIDEO_ID, REWARDED_TYPE);
                    }
                });

                // Assigned only after the listener is attached, so the callbacks that use
                // mRewardedAd find it set once loading starts.
                mRewardedAd = rewardedAd;

                mRewardedAd.loadAd();

            }
        });

    }

    public void showRewardVideoAd() {
        AppActivity activity = (AppActivity) mainActive;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a show request made before initVideoAd has run on the UI
                // thread.
                if (mRewardedAd != null && mRewardedAd.isReady()) {
                    mRewardedAd.showAd();
                } else {
                    Log.d("ADManage", "The rewarded ad wasn't ready yet.");
                    Toast.makeText(activity, "Ad did not load", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
