/*
 * Facade over AdsSdk. Static load methods check that a listener is present, wrap it in an internal
 * adapter type and forward the call to the matching static AdsSdk method. The instance side keeps
 * one BeesSdk per app id in a process-wide map guarded by LOCK, each wrapping an AdsSdk created
 * the first time that id is requested. The app id is passed in directly or read from the app's
 * metadata under the key that BeesSdkSettings supplies. The static initialize resolves the
 * instance with default settings and then calls its instance initialize.
 */
package com.brinerix.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinerix.sdk.internal.wwa;
import com.brinerix.sdk.internal.wwb;
import com.brinerix.sdk.internal.wwc;
import com.brinerix.sdk.internal.wwd;
import com.brinerix.sdk.internal.wwe;
import com.brinerix.sdk.internal.wwf;
import com.brinerix.sdk.internal.wwg;
import com.brinerix.sdk.listener.BeesBannerAdLoadListener;
import com.brinerix.sdk.listener.BeesInterstitialAdLoadListener;
import com.brinerix.sdk.listener.BeesNativeAdListener;
import com.brinerix.sdk.listener.BeesRewardedAdLoadListener;
import com.brinerix.sdk.listener.BeesRewardedInterstitialAdLoadListener;
import com.brinerix.sdk.listener.BeesSplashAdLoadListener;
import com.brinerix.sdk.listener.OnSdkInitializationListener;
import com.google.android.gms.ads.AdSize;
import com.tellevo.ads.core.AdsSdk;
import com.tellevo.ads.core.AdsSdkSettings;
import com.tellevo.ads.core.AdsSdkUtils;

import g6.a_2;

import java.util.HashMap;
import java.util.Map;

public final class BeesSdk {

    public final static String NAME = "BrineRixSdk";
    public final static String VERSION = "1.1.3";
    /**
     * Guards every read and write of SDK_INSTANCES, because HashMap is not thread-safe.
     */
    private static final Object LOCK = new Object();
    /**
     * Keyed by app id with initial capacity 1; entries are never removed, so an instance lives for
     * the whole process. HashMap accepts a null key, so a null id gets its own entry.
     */
    private static final Map<String, BeesSdk> SDK_INSTANCES = new HashMap<String, BeesSdk>(1);
    /**
     * The AdsSdk behind this facade; getAppId, initialize, isInitialized and setTestMode all
     * delegate to it.
     */
    private final AdsSdk sdkImp;

    private BeesSdk(AdsSdk sdkImp) {
        this.sdkImp = sdkImp;
    }

    public static void enableLog(boolean enable) {
        a_2.h(enable);
    }

    @NonNull
    private static AdsSdkSettings getAdsSdkSettings(
            @NonNull Context context, @NonNull BeesSdkSettings settings, String id) {
        // Copies every BeesSdkSettings value onto a new AdsSdkSettings, along with the context and
        // the resolved app id; it runs only when getInstance creates a new instance.
        AdsSdkSettings adsSdkSettings = new AdsSdkSettings();
        adsSdkSettings.setContext(context);
        adsSdkSettings.setAppId(id);
        adsSdkSettings.setDebug(settings.isDebug());
        adsSdkSettings.setTestMode(settings.isTestMode());
        adsSdkSettings.setAppIdKey(settings.getAppIdKey());
        adsSdkSettings.setApiName(settings.getApiName());
        adsSdkSettings.setName(settings.getName());
        adsSdkSettings.setVersion(settings.getVersion());
        return adsSdkSettings;
    }

    public static BeesSdk getInstance(@Nullable Context context) {
        // Uses default BeesSdkSettings, so the app id is read from metadata under the default key.
        return getInstance(context, new BeesSdkSettings());
    }

    public static void loadBannerAd(@NonNull Context context, @NonNull String placementId,
                                    @NonNull AdSize adSize, @Nullable BeesBannerAdLoadListener listener) {
        loadBannerAd(context, placementId, adSize, null, listener);
    }

    private static void loadBannerAd(@NonNull Context context, @NonNull String placementId,
                                     @NonNull AdSize adSize, @Nullable Bundle extra,
                                     @Nullable BeesBannerAdLoadListener listener) {
        // Throws despite the @Nullable annotation, and the check runs before any AdsSdk call, so a
        // missing listener fails fast instead of losing the result. The same check guards every
        // static load method below.
        if (listener == null)
            throw new IllegalArgumentException("listener must not null");
        AdsSdk.loadBannerAd(context, placementId, adSize, new wwb(listener));
    }

    public static void loadInterstitialAd(@NonNull Context context, @NonNull String placementId,
                                          @Nullable BeesInterstitialAdLoadListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener must not null");
        AdsSdk.loadInterstitialAd(context, placementId, new wwf(listener));
    }

    public static void loadNativeAd(@NonNull Context context, @NonNull String placementId,
                                    @Nullable BeesNativeAdListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener must not null");
        AdsSdk.loadNativeAd(context, placementId, new wwc(listener));
    }

    public static void loadRewardedAd(@NonNull Context context, @NonNull String placementId,
                                      @Nullable BeesRewardedAdLoadListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener must not null");
        AdsSdk.loadRewardedAd(context, placementId, new wwe(listener));
    }

    public static void loadRewardedInterstitialAd(@NonNull Context context, @NonNull String placementId,
                                                  @Nullable BeesRewardedInterstitialAdLoadListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener must not null");
        AdsSdk.loadRewardedInterstitialAd(context, placementId, new wwg(listener));
    }

    public static void loadSplashAd(@NonNull Context context, @NonNull String placementId,
                                    @Nullable BeesSplashAdLoadListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener must not null");
        AdsSdk.loadSplashAd(context, placementId, new wwd(listener));
    }

    public String getAppId() {
        return this.sdkImp.getAppId();
    }

    public void initialize(@Nullable final OnSdkInitializationListener listener) {
        // The listener, which may be null, is wrapped in wwa before it reaches AdsSdk.initialize.
        this.sdkImp.initialize(new wwa(listener));
    }

    public boolean isInitialized() {
        return this.sdkImp.isInitialized();
    }

    public void setTestMode(boolean testMode) {
        // Settings are otherwise fixed when the instance is created, so this is how test mode
        // changes on an existing instance.
        this.sdkImp.getSettings().setTestMode(testMode);
    }

    public static BeesSdk getInstance(@Nullable Context context, @Nullable BeesSdkSettings sdkSettings) {
        // A null context throws here, before the metadata lookup, while null settings fall back to
        // defaults.
        if (context == null)
            throw new IllegalArgumentException("No context specified");
        if (sdkSettings == null)
            sdkSettings = new BeesSdkSettings();
        // The app id comes from the app's metadata under the settings' key and then selects the
        // cached instance.
        String id = AdsSdkUtils.getMetaDataInApp(context, sdkSettings.getAppIdKey());
        return getInstance(context, sdkSettings, id);
    }

    public static void initialize(Context context, @Nullable final OnSdkInitializationListener listener) {
        if (context == null)
            throw new IllegalArgumentException("No context specified");
        // Always uses default settings, so an instance for the same id built earlier with custom
        // settings is the one that gets initialized.
        BeesSdk sdk = BeesSdk.getInstance(context);
        if (sdk != null)
            sdk.initialize(listener);
        else
            a_2.b("Unable to initialize Bees SDK: SDK object not created");
    }

    public static BeesSdk getInstance(@Nullable Context context, String appId) {
        if (context == null)
            throw new IllegalArgumentException("No context specified");
        // Skips the metadata lookup and uses the given app id with default settings.
        return getInstance(context, new BeesSdkSettings(), appId);
    }

    public static BeesSdk getInstance(@Nullable Context context,
                                      @Nullable BeesSdkSettings sdkSettings, String id) {
        if (sdkSettings == null)
            throw new IllegalArgumentException("No settings specified");
        if (context == null)
            throw new IllegalArgumentException("No context specified");
        else {
            synchronized (LOCK) {
                BeesSdk instance;
                // Lookup is only by id, so settings given on later calls are ignored; for example,
                // a first call with id "X" in test mode fixes that AdsSdk, and a later call for
                // "X" with different settings returns the same instance.
                if (SDK_INSTANCES.containsKey(id)) {
                    instance = SDK_INSTANCES.get(id);
                } else {
                    // Check and insert run under one lock so two threads asking for a new id
                    // cannot each create their own AdsSdk.
                    instance = new BeesSdk(
                            AdsSdk.getInstance(context, getAdsSdkSettings(context, sdkSettings, id), id));
                    SDK_INSTANCES.put(id, instance);
                }
                return instance;
            }
        }
    }

}
