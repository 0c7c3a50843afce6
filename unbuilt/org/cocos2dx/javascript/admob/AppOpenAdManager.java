/*
 * Loads one AdMob app-open ad and shows it either right after startup or when showAdIfAvailable is
 * called. Showing depends on foreground state and a stored consent flag. Instance fields track the
 * held ad and a pending load. The public statics isShowingAd, startTime, currentActivity and
 * isForeground are shared with other code, and this class assigns only isShowingAd. Whether a show
 * is dismissed or fails, the handler clears the ad, resets isShowingAd, notifies the listener and
 * starts the next load.
 */
package org.cocos2dx.javascript.admob;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;

import i5.b_2;

import java.util.Date;

import org.cocos2dx.javascript.GlobalApplication;
import org.cocos2dx.javascript.GoogleAdIdUtils;

public class AppOpenAdManager {

    private static final String LOG_TAG = "AppOpenAdManager";
    private static final String AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;


    public static boolean isShowingAd = false;
    public static long startTime;
    public static Activity currentActivity;
    public static boolean isForeground;
    /**
     * Loading starts as soon as the manager is constructed.
     */
    public AppOpenAdManager(Context context) {
        loadAd(context);
    }

    private boolean isAdAvailable() {
        return appOpenAd != null;
    }

    private void loadAd(Context context) {
        // At most one request is outstanding and at most one ad is held, so repeated calls do
        // nothing extra.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                context, AD_UNIT_ID, request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        Log.d(LOG_TAG, "Ad was loaded.");
                        appOpenAd = ad;
                        isLoadingAd = false;
                        if(currentActivity == null)
                            return;
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue adValue) {
                                try {
                                    b_2.a(context.getPackageName(), GoogleAdIdUtils.getGoogleAdIdFromCache(context), GoogleAdIdUtils.GetRevenue(adValue), "Micro_USD");
                                } catch (Exception e) {
                                    // A failed revenue report is dropped, so it cannot crash the app from
                                    // the ads callback.
                                    Log.w(LOG_TAG, "revenue report failed", e);
                                }
                            }
                        });
                        // Show right away only if loading finished shortly after startup
                        if ((new Date()).getTime() - startTime < 3000) {
                            showAdIfAvailable(currentActivity, new GlobalApplication.OnShowAdCompleteListener() {
                                @Override
                                public void onShowAdComplete() {
                                    Log.d(LOG_TAG, "Ad was showed.");
                                };
                            });
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(LOG_TAG, loadAdError.getMessage());
                        isLoadingAd = false;
                    }
                });
    }
    /**
     * The checks run in a fixed order: already showing, loading, not in foreground, then no ad.
     * Each returns early. Only the no-ad case calls the listener, and it also starts a load.
     */
    public void showAdIfAvailable(@NonNull final Activity activity, @NonNull final GlobalApplication.OnShowAdCompleteListener onShowAdCompleteListener) {

        if (AppOpenAdManager.isShowingAd) {
            Log.d(LOG_TAG, "The app open ad is already showing.");
            return;
        }

        if (AppOpenAdManager.this.isLoadingAd) {
            Log.d(LOG_TAG, "The app open ad is loading.");
            return;
        }

        if(!isForeground) {
            Log.d(LOG_TAG, "The app open ad is is no in Foreground.");
            return;
        }

        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!AppOpenAdManager.this.isAdAvailable()) {
            Log.d(LOG_TAG, "The app open ad is not ready yet.");
            onShowAdCompleteListener.onShowAdComplete();
            loadAd(activity);
            return;
        }
        // The flag is read from this activity's own preferences file and defaults to false. Until
        // consent is stored, the ad is held but never shown and the listener is not called.
        final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        boolean isAgreed = preferences.getBoolean("isAgreed", false);
        if( !isAgreed ){
            Log.d(LOG_TAG, "Privacy is not agreed yet.");
            return;
        }
        Log.d(LOG_TAG, "The app open ad is ready to show");
        // Dismissal and failure both set appOpenAd to null before calling loadAd, which lets
        // loadAd's guard pass and fetch a replacement.
        appOpenAd.setFullScreenContentCallback( new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(LOG_TAG, "Ad dismissed fullscreen content.");
                appOpenAd = null;
                isShowingAd = false;
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
            };

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(LOG_TAG, adError.getMessage());
                appOpenAd = null;
                isShowingAd = false;
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(LOG_TAG, "Ad showed fullscreen content.");
            };
        });
        // Set before the show is posted, so a second call that arrives before the UI thread runs
        // is rejected by the first check.
        isShowingAd = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appOpenAd.show(activity);
            }
        });

    }

}
