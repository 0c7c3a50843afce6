/*
 * Creates a banner across the full width of the activity's foot and reports its paid revenue to
 * Adjust. createBannerAd builds the MaxAdView, registers this object for both ad and revenue
 * callbacks, adds the view to the content root and starts loading in one pass. Apart from the
 * revenue callback, the ad callbacks do nothing more than log a load. The view is held in a public
 * field so that other code can reach it after creation.
 */
package org.cocos2dx.javascript.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.aoaotheone.ppl.R;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

public class MyAdsBanner implements MaxAdViewAdListener, MaxAdRevenueListener {
    /**
     * Stays null until createBannerAd runs.
     */
    public MaxAdView adView;

    public void createBannerAd(Context context) {
        Log.d("MyAdsBanner", "createBannerAd");
        adView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", context);
        adView.setListener(this);
        adView.setRevenueListener(this);
        int height = context.getResources().getDimensionPixelSize(R.dimen.banner_height);
        // MATCH_PARENT with bottom gravity pins the banner across the full width at the foot of
        // the content frame; the height comes from the banner dimension resource.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
        adView.setLayoutParams(params);
        // The context must be an Activity for this cast to succeed.
        ViewGroup rootView = ((Activity) context).findViewById(android.R.id.content);
        rootView.addView(adView);
        adView.loadAd();
    }



    // 横幅广告的回调方法
    @Override
    public void onAdLoaded(final MaxAd ad) {
        Log.d("MyAdsBanner", "onAdLoaded");
        // 加载成功
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // 加载失败
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
    }

    @Override
    public void onAdRevenuePaid(@NonNull MaxAd ad) {
        double revenue = ad.getRevenue();
        // A revenue of -1 is skipped; any other amount is sent as a USD revenue event.
        if (revenue == -1) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_REVENUE_EVENT_TOKEN");
        adjustEvent.setRevenue(revenue, "USD");
        Adjust.trackEvent(adjustEvent);
        Log.d("onAdRevenuePaid", String.valueOf(revenue));
    }
}
