/*
 * Keeps one AdMob interstitial at a time in a lazily created shared instance and shows it on
 * demand. loadAd clears the current ad, marks a load as pending and fills mInterstitialAd on
 * success. showAd either shows that ad on the UI thread or, when none is held, starts a load
 * unless one is pending and returns without showing. After a show, InterstitialAdCallback clears
 * the ad and loads the next one.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import i5.b_2;

import org.cocos2dx.javascript.GoogleAdIdUtils;

public class AppInterstitialAdManager {
    private static AppInterstitialAdManager mInstace;
    InterstitialAd mInterstitialAd = null;
    Context mycontext = null;
    /**
     * True from the start of a load until either load callback runs; showAd checks it so requests
     * do not stack.
     */
    private boolean isload = false;
    private static final String TAG = "Interstitial";
    public static AppInterstitialAdManager getInstance(){
        if(mInstace == null)
            mInstace = new AppInterstitialAdManager();
        return mInstace;
    }
    public void loadAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        mycontext = context;
        // Cleared first so that showAd cannot show the previous ad while the new request is
        // pending.
        mInterstitialAd = null;
        isload = true;
        InterstitialAd.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback(){
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd){
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded:" + interstitialAd.getResponseInfo().toString());
                isload = false;
                // The revenue listener captures the context this load was started with; when the
                // load comes from showAd, that context is the activity.
                interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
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
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error
                Log.d(TAG, loadAdError.toString());
                isload = false;
            }
        });
    }

    public void showAd(Activity activity) {
        // A call made with nothing loaded never shows anything, so the caller must call again
        // after the load completes.
        if(mInterstitialAd == null) {
            if(!isload) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadAd(activity);
                    }
                });
            }
            return;
        }
        // The callback is set before the show is posted, so a dismissal or a failure clears the
        // field and triggers a reload.
        mInterstitialAd.setFullScreenContentCallback(new InterstitialAdCallback(this, activity));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd.show(activity);
            }
        });

    }
}
