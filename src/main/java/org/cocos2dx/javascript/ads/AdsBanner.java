/*
 * Places a single banner ad view over the activity content and lets callers move, show or hide it.
 * init must run first: it stores the context, the screen width and the banner unit ID that
 * AdManageBackup returns for type "0". loadBannerAd then builds the MaxAdView, adds it to the
 * content root at the top and starts loading. showBannerAd and hideBannerAd act later on that same
 * mAdView, so they depend on loadBannerAd having run. Clicks are reported back to AdManageBackup
 * with the unit ID and type.
 */
package org.cocos2dx.javascript.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aoaotheone.ppl.R;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import org.cocos2dx.javascript.AdManageBackup;
import org.cocos2dx.javascript.AppActivity;

public class AdsBanner {
    private static String AD_Banner_ID;
    /**
     * Type key passed to AdManageBackup, both to look up the unit ID and to tag the events
     * reported for this banner.
     */
    private static String BANNER_TYPE = "0";

    private ViewGroup rootView;

    private MaxAdView mAdView;

    private int screenWidth;

    private Context mainActive = null;

    private String adPos;

    /**
     * Runs on the UI thread because view visibility may only change there; INVISIBLE keeps the
     * view's space in the layout rather than removing it.
     */
    public void hideBannerAd() {
        ((AppActivity) mainActive).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ADManage", "hideBannerAd");
                mAdView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Must run before loadBannerAd, because the context and unit ID it stores are read there.
     */
    public void init(Context context, int screenWidth) {
        this.mainActive = context;
        this.screenWidth = screenWidth;
        AD_Banner_ID = AdManageBackup.getInstance().getUnitID(BANNER_TYPE);
    }

    public void loadBannerAd() {
        mAdView = new MaxAdView(AD_Banner_ID, mainActive);

        // Height comes from a dimension resource, so it follows screen density, while the width
        // wraps the ad content.
        int height = mainActive.getResources().getDimensionPixelSize(R.dimen.banner_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        params.gravity = Gravity.TOP;
        Log.d("ADManage", "screenWidth" + screenWidth);
        mAdView.setLayoutParams(params);
        // android.R.id.content is the activity's content frame; the banner is added as its last
        // child, so it draws over the earlier game view.
        rootView = ((Activity) mainActive).findViewById(android.R.id.content);
        rootView.addView(mAdView);
        mAdView.setVisibility(View.VISIBLE);
        mAdView.loadAd();
        mAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d("ADManage", "onAdLoaded: (banner)");
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {
                // Clicks are the only banner event reported, with the event name, unit ID and
                // type.
                AdManageBackup.getInstance().FAEventSuccess("Mobi_40401", AD_Banner_ID, BANNER_TYPE);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.d("ADManage", "onAdFailedToLoad: (banner)" + error);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }
        });
    }

    /**
     * Stores the position, then reapplies the layout params on the UI thread; the width the
     * Runnable uses is the one saved by init.
     */
    public void showBannerAd(String adPos) {
        this.adPos = adPos;
        int screenWidth = this.screenWidth;
        ((AppActivity) mainActive).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ADManage", "showBannerAd: adPos " + AdsBanner.this.adPos);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mAdView.getLayoutParams();
                // Example: with screenWidth 1080, "top-left" sets leftMargin to -540, shifting the
                // wrapped banner half a screen to the left. Any other string leaves gravity and
                // margin unchanged, so the banner keeps its last position; a null adPos would
                // throw on equals.
                if (AdsBanner.this.adPos.equals("top")) {
                    params.gravity = Gravity.TOP;
                    params.leftMargin = 0;
                } else if (AdsBanner.this.adPos.equals("top-left")) {
                    params.gravity = Gravity.TOP;
                    params.leftMargin = -(screenWidth / 2);
                } else if (AdsBanner.this.adPos.equals("bottom")) {
                    params.gravity = Gravity.BOTTOM;
                    params.leftMargin = 0;
                } else if (AdsBanner.this.adPos.equals("bottom-left")) {
                    params.gravity = Gravity.BOTTOM;
                    params.leftMargin = -(screenWidth / 2);
                }
                // The mutated params are set again so the view lays itself out anew.
                mAdView.setLayoutParams(params);
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }
}
