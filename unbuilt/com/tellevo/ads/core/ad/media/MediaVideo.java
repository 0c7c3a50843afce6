/*
 * Wraps one video ad session built from a Builder: the constructor copies the Builder's settings
 * into a keyed parameter map and hands it, with the context and ad unit, to a VideoAdSession held
 * in adWrapper. The other methods delegate to that session or to its videoAd, and several of them
 * silently do nothing while videoAd is null. loadAd needs the SDK to be initialized, and a
 * listener must already be set to hear about that failure; it then runs an AdsVideoLoader against
 * the session's adTagUrl and lets a VideoLoadCallbackAdapter take the result for the given
 * ViewGroup.
 */
package com.tellevo.ads.core.ad.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellevo.ads.core.AdsSdk;
import com.tellevo.ads.core.ad.listener.OnVideoAdListener;
import com.tellevo.ads.core.internal.VideoLoadCallbackAdapter;
import com.tellevo.ads.core.internal.VideoAdSession;
import com.tellevo.ads.core.loader.AdsVideoLoader;

import error.AdError;

import listener.AdEventListener;
import listener.AdSettingsCallback;

import java.util.HashMap;
import java.util.Locale;

import video.VideoAdApi;

public class MediaVideo {
    /**
     * The single session every call routes through; its videoAd, listener and adTagUrl fields are
     * read and written directly by this class.
     */
    public final VideoAdSession adWrapper;


    public MediaVideo(@NonNull Builder builder) {
        // Builder values are copied into this map once, so changing the Builder after build() does
        // not affect this instance; unset fields arrive as their defaults, e.g. timeout 0 and
        // debug false.
        final HashMap<String, Object> params = new HashMap<>();

        params.put("ads_video_language", builder.language);
        params.put("ads_video_timeout", builder.timeout);
        params.put("ads_video_mute", builder.videoMute);
        params.put("ads_video_preload", builder.videoPreload);
        params.put("ads_video_countdown", builder.showCountdownUi);
        params.put("ads_video_ad_label", builder.showAdLabelUi);
        params.put("ads_video_debug", builder.debugMode);
        // The provider may still be null here, which HashMap accepts; loadAd also receives a
        // provider separately and hands that one to the adapter.
        params.put("ads_video_provider", builder.contentProgressProvider);

        adWrapper = new VideoAdSession(builder.context,
                builder.adUnit,
                params);
    }

    /**
     * 释放广告。
     */
    public void destroy() {
        adWrapper.destroy();
    }

    public boolean isReady() {
        VideoAdApi videoAd = adWrapper.videoAd;
        // Reports false while the session has no videoAd instead of dereferencing null.
        return videoAd == null ? false : videoAd.isReady();
    }

    public void loadAd(@NonNull ViewGroup viewGroup,
                       @NonNull Object contentProgressProvider) {
        // Without a videoAd the call returns before any listener is told, so callers see neither
        // success nor failure.
        if (adWrapper.videoAd == null) return;

        // An uninitialized SDK is reported as a load failure, but only to a listener already
        // registered through setAdListener.
        if (!AdsSdk.isSdkInitialized()) {
            OnVideoAdListener adListener = adWrapper.listener;
            if (adListener != null) {
                adListener.onAdLoadFailed(AdError.create());
            }
            return;
        }

        // A fresh loader per call; it reports its parsed parameters to the adapter, which is given
        // the session, container and provider.
        final AdsVideoLoader loader = new AdsVideoLoader();
        // The container's own context is passed, so the loader's fallback to a global context does
        // not come into play here.
        loader.loadAd(viewGroup.getContext(),
                adWrapper.adTagUrl,
                new VideoLoadCallbackAdapter(adWrapper, viewGroup, contentProgressProvider));
    }

    /**
     * 暂停视频
     */
    public void pause() {
        adWrapper.pause();
    }

    /**
     * 在指定 View 上注册朋友的 Obstruction
     *
     * @param view       指定 View
     * @param code       枚举类型
     * @param obstruction 描述信息
     */
    public void registerFriendlyObstruction(@Nullable View view, int code, @Nullable String obstruction) {
        if (adWrapper.videoAd == null) return;

        // Null views are ignored rather than passed on; the code and description go through
        // unchanged and may be null.
        if (view == null) return;

        adWrapper.videoAd.registerFriendlyObstruction(view, code, obstruction);
    }

    /**
     * 恢复暂停的视频广告
     */
    public void resume() {
        adWrapper.resume();
    }

    /**
     * 设置广告事件监听器，用于通知外部广告事件
     *
     * @param eventListener 广告事件监听器
     */
    public void setAdEventListener(@Nullable AdEventListener eventListener) {
        // A null listener or a missing videoAd both make this a no-op, so an existing event
        // listener cannot be cleared through this method.
        if (eventListener == null) return;
        if (adWrapper.videoAd == null) return;

        adWrapper.videoAd.setAdEventListener(eventListener);
    }

    public void setAdListener(@Nullable OnVideoAdListener adListener) {
        // Null is ignored, so once set the listener cannot be removed here; unlike the other
        // setters this works even without a videoAd.
        if (adListener == null) return;

        adWrapper.listener = adListener;
    }

    public void setAdSettingsCallback(@Nullable AdSettingsCallback callback) {
        // Same guards as setAdEventListener: a null callback or no videoAd leaves the settings
        // callback untouched.
        if (callback == null) return;
        if (adWrapper.videoAd == null) return;

        adWrapper.videoAd.setAdSettingsCallback(callback);
    }

    public void start() {
        adWrapper.start();
    }

    /**
     * 注销所有朋友的 Obstruction
     */
    public void unregisterAllFriendlyObstructions() {
        if (adWrapper.videoAd == null) return;

        adWrapper.videoAd.unregisterAllFriendlyObstructions();
    }

    /**
     * Collects settings for one MediaVideo; context and ad unit are fixed at construction, every
     * other field has a default, and the setters return void so calls cannot be chained.
     */
    public static class Builder {
        public final Context context;
        public final String adUnit;

        /**
         * Defaults to the device locale's language code as read when the Builder is created.
         */
        public String language = Locale.getDefault().getLanguage();
        /**
         * Stays 0 unless setTimeout is called and is passed on unchanged as ads_video_timeout.
         */
        public int timeout;
        public boolean debugMode;
        /**
         * Countdown, ad label, mute and preload all default to on; debug mode defaults to off.
         */
        public boolean showCountdownUi = true;
        public boolean showAdLabelUi = true;
        public boolean videoMute = true;
        public boolean videoPreload = true;
        public Object contentProgressProvider;

        public Builder(@NonNull Context context,
                       @NonNull String adUnit) {
            this.context = context;
            this.adUnit = adUnit;
        }

        /**
         * Each call builds a new MediaVideo, and so a new VideoAdSession, from the Builder's
         * current values.
         */
        public MediaVideo build() {
            return new MediaVideo(this);
        }

        public void setContentProgressProvider(@Nullable Object provider) {
            this.contentProgressProvider = provider;
        }

        public void setDebugMode(boolean enabled) {
            this.debugMode = enabled;
        }

        public void setLanguage(@NonNull String language) {
            this.language = language;
        }

        public void setShowAdLabelUI(boolean enabled) {
            this.showAdLabelUi = enabled;
        }

        public void setShowCountdownUI(boolean enabled) {
            this.showCountdownUi = enabled;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setVideoMute(boolean mute) {
            this.videoMute = mute;
        }

        public void setVideoPreload(boolean preload) {
            this.videoPreload = preload;
        }
    }
}
