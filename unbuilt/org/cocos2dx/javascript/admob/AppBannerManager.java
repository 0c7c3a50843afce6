/*
 * Builds an AdMob banner inside a RelativeLayout overlay on the activity's decor view and loads
 * it. Once a banner has loaded, it passes each paid-event value to b_2.a with the package name and
 * the cached advertising id. The view objects are created on the calling thread. Attaching the
 * overlay, loading and listener setup are posted to the UI thread. Two private helpers turn rule
 * names and display-cutout insets into layout parameters.
 */
package org.cocos2dx.javascript.admob;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnPaidEventListener;

import i5.b_2;

import java.lang.reflect.Field;

import org.cocos2dx.javascript.GoogleAdIdUtils;

public class AppBannerManager {

    /**
     * Pixel margins for each screen edge, all 0 by default, so a device without a cutout gets no
     * margin.
     */
    private class SafeInsets {
        public int top = 0;
        public int bottom = 0;
        public int left = 0;
        public int right = 0;
    }
    public AppBannerManager(Activity activity) {
        final AdView adView;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        RelativeLayout mRelativeLayoutAD;
        mRelativeLayoutAD = new RelativeLayout(activity);
        RelativeLayout.LayoutParams bannerLayPms = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerLayPms.addRule(RelativeLayout.ALIGN_TOP);
        bannerLayPms.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mRelativeLayoutAD.setLayoutParams(bannerLayPms);

        // The AdView is created here, but it only starts loading when the posted runnable runs on
        // the UI thread.
        adView = new com.google.android.gms.ads.AdView(activity);
        mRelativeLayoutAD.addView(adView);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // AdSize.BANNER is the fixed standard banner size, so the WRAP_CONTENT height of the
        // container does not depend on the screen.
        adView.setAdSize(AdSize.BANNER);
        // Alpha 0 makes the view fully transparent, so the game shows through any part of the
        // banner area the ad does not paint.
        adView.setBackgroundColor(0x00000000);
        RelativeLayout.LayoutParams wrapContentParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapContentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wrapContentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adView.setLayoutParams(wrapContentParams);
        // The request is built once here and captured by the runnable; it carries no extra
        // targeting.
        final AdRequest adRequest = new AdRequest.Builder().build();

        // Attaching and loading are posted to the UI thread so the constructor can be called from
        // another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                decorView.addView(mRelativeLayoutAD);
                adView.loadAd(adRequest);
                // The paid-event listener is attached only inside onAdLoaded, so a banner that
                // never loads reports no revenue, and each later load replaces the listener.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue adValue) {
                                try {
                                    b_2.a(activity.getPackageName(), GoogleAdIdUtils.getGoogleAdIdFromCache(activity), GoogleAdIdUtils.GetRevenue(adValue), "Micro_USD");
                                } catch (Exception e) {
                                    // A failed revenue report is dropped, so it cannot crash the
                                    // app from the ads callback.
                                    Log.w("AppBannerManager", "revenue report failed", e);
                                }
                            }
                        });
                    }
                });
            }

        });
    }
    /**
     * Converts RelativeLayout constant names into rules by reflection and pads the matching edge
     * with the cutout inset. Example: rules {"ALIGN_TOP", "CENTER_HORIZONTAL"} with insets.top 80
     * gives topMargin 80 and both rules. "ALIGN_PARENT_TOP" would add its rule but no margin,
     * because only ALIGN_TOP, ALIGN_BOTTOM, ALIGN_LEFT and ALIGN_RIGHT are matched. Null rules
     * give plain full-width, wrap-height params.
     */
    private RelativeLayout.LayoutParams getLayoutParams(String[] rules, SafeInsets insets ){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(rules != null) {

            try {
                // Resolve each rule name to its RelativeLayout constant
                for (int i = 0; i<rules.length; i++) {
                    Field verb = RelativeLayout.class.getDeclaredField(rules[i]);
                    // The constants are static fields, so the object argument is ignored. An
                    // unknown name raises NoSuchFieldException, which is rethrown unchecked below.
                    int rule = verb.getInt(RelativeLayout.class);
                    if(rule == RelativeLayout.ALIGN_TOP ){
                        layoutParams.topMargin = insets.top;
                    }
                    else if(rule == RelativeLayout.ALIGN_BOTTOM){
                        layoutParams.bottomMargin = insets.bottom;
                    }
                    else if(rule == RelativeLayout.ALIGN_LEFT){
                        layoutParams.leftMargin = insets.left;
                    }
                    else if(rule == RelativeLayout.ALIGN_RIGHT){
                        layoutParams.rightMargin = insets.right;
                    }
                    layoutParams.addRule(rule);
                }
            }
            catch (NoSuchFieldException e){
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return layoutParams;
    }

    /**
     * Reads the cutout's safe insets from the root window insets on Android 9 (API 28) and above.
     * On older versions, or with no cutout, every side stays 0.
     */
    private SafeInsets getSafeInsets(@NonNull Window window) {
        SafeInsets safeInsets = new SafeInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if(null == displayCutout)
                return safeInsets;
            safeInsets.top = displayCutout.getSafeInsetTop();
            safeInsets.bottom = displayCutout.getSafeInsetBottom();
            safeInsets.left = displayCutout.getSafeInsetLeft();
            safeInsets.right = displayCutout.getSafeInsetRight();
        }
        return safeInsets;
    }
}
