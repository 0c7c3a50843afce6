/*
 * Wraps a core MediaVideo and exposes it through Bees-named types: the nested Builder collects
 * options on a MediaVideo.Builder, and build() hands that builder to the constructor, which builds
 * the single MediaVideo this object owns. The three listener setters wrap the caller's objects in
 * adapters that relay each callback unchanged, except that core ad errors are rebuilt as SdkError.
 * Playback and lifecycle calls such as loadAd, start, pause, resume and destroy are forwarded
 * directly. A null listener or callback is ignored, so nothing is registered for it.
 */
package com.brinerix.sdk.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinerix.sdk.common.error.SdkError;
import com.brinerix.sdk.common.listener.BeesVideoAdEventListener;
import com.brinerix.sdk.common.listener.BeesVideoSettingsCallback;
import com.brinerix.sdk.listener.BeesVideoAdListener;
import com.tellevo.ads.core.ad.listener.OnVideoAdListener;
import com.tellevo.ads.core.ad.media.MediaVideo;

import f6.e_2;

public class BeesMediaVideo {

    /**
     * Created once in the constructor and never reassigned; every public method of this class
     * delegates to it.
     */
    public final MediaVideo mediaVideo;

    /**
     * The MediaVideo is built here, at the moment Builder.build() constructs this wrapper.
     */
    public BeesMediaVideo(MediaVideo.Builder builder) {
        mediaVideo = builder.build();
    }

    /**
     * Passing null makes no call at all, so a callback registered earlier on mediaVideo is not
     * cleared.
     */
    public void setAdSettingsCallback(@Nullable BeesVideoSettingsCallback adSettingsCallback) {
        if (adSettingsCallback != null) {
            // Each of the three settings objects is handed to the caller's callback as received,
            // with no copying or type checks.
            mediaVideo.setAdSettingsCallback(new e_2() {
                @Override
                public void onImaSdkSettings(@NonNull Object imaSdkSettings) {
                    adSettingsCallback.onImaSdkSettings(imaSdkSettings);
                }

                @Override
                public void onRenderingSettings(@NonNull Object renderingSettings) {
                    adSettingsCallback.onRenderingSettings(renderingSettings);
                }

                @Override
                public void onAdsRequest(@NonNull Object adsRequest) {
                    adSettingsCallback.onAdsRequest(adsRequest);
                }
            });
        }
    }

    /**
     * As with the other setters, a null listener is skipped rather than forwarded.
     */
    public void setAdEventListener(@Nullable BeesVideoAdEventListener adEventListener) {
        if (adEventListener != null) {
            mediaVideo.setAdEventListener(new a_2(adEventListener));
        }
    }

    /**
     * Every core video event is relayed one to one; only the two failure callbacks change the
     * payload.
     */
    public void setAdListener(@Nullable BeesVideoAdListener adListener) {
        if (adListener != null) {
            mediaVideo.setAdListener(new OnVideoAdListener() {
                @Override
                public void onAdLoadSuccess(@NonNull String posId) {
                    adListener.onAdLoadSuccess(posId);
                }

                @Override
                public void onAdLoadFailed(@NonNull d6.a_2 adError) {
                    // The core error is turned into an SdkError built from its g() and h() values,
                    // so callers of this wrapper never receive the core error type.
                    adListener.onAdLoadFailed(new SdkError(adError.g(), adError.h()));
                }

                @Override
                public void onAdDisplayed() {
                    adListener.onAdDisplayed();
                }

                @Override
                public void onAdDisplayFailed(@NonNull d6.a_2 adError) {
                    // Display failures are converted the same way as load failures.
                    adListener.onAdDisplayFailed(new SdkError(adError.g(), adError.h()));
                }

                @Override
                public void onAdVideoStarted() {
                    adListener.onAdVideoStarted();
                }

                @Override
                public void onAdVideoCompleted() {
                    adListener.onAdVideoCompleted();
                }

                @Override
                public void onAdHidden() {
                    adListener.onAdHidden();
                }

                @Override
                public void onAdClicked() {
                    adListener.onAdClicked();
                }

                @Override
                public void onAdResume() {
                    adListener.onAdResume();
                }

                @Override
                public void onAdPause() {
                    adListener.onAdPause();
                }

                @Override
                public void onAdTapped() {
                    adListener.onAdTapped();
                }

                @Override
                public void onContentResume() {
                    adListener.onContentResume();
                }

                @Override
                public void onContentPause() {
                    adListener.onContentPause();
                }

                @Override
                public void onAdProgress(long position, long duration) {
                    // Position and duration are passed through unchanged, in the same units the
                    // core listener supplies.
                    adListener.onAdProgress(position, duration);
                }

                @Override
                public void onAdSkip() {
                    adListener.onAdSkip();
                }
            });
        }
    }

    public boolean isReady() {
        return mediaVideo.isReady();
    }

    public void destroy() {
        mediaVideo.destroy();
    }

    public void resume() {
        mediaVideo.resume();
    }

    public void pause() {
        mediaVideo.pause();
    }

    public void start() {
        mediaVideo.start();
    }

    /**
     * The container and request context go straight to MediaVideo, with no null checks here.
     */
    public void loadAd(ViewGroup viewGroup, Object userRequestContext) {
        mediaVideo.loadAd(viewGroup, userRequestContext);
    }

    /**
     * The purpose is an int that is not checked here; FriendlyObstructionPurpose below names the
     * values 0 to 3 for it.
     */
    public void registerFriendlyObstruction(@Nullable View friendlyObstruction, int friendlyObstructionPurpose, @Nullable String reasonDetail) {
        mediaVideo.registerFriendlyObstruction(friendlyObstruction, friendlyObstructionPurpose, reasonDetail);
    }

    public void unregisterAllFriendlyObstructions() {
        mediaVideo.unregisterAllFriendlyObstructions();
    }

    /**
     * Each setter forwards to the wrapped MediaVideo.Builder and returns this, so calls can be
     * chained before build().
     */
    public static class Builder {

        public final MediaVideo.Builder builder;

        /**
         * The core builder is created at once from the context and placement id, so every later
         * setter writes to it.
         */
        public Builder(Context context, String placementId) {
            builder = new MediaVideo.Builder(context, placementId);
        }

        public Builder setVideoPreload(boolean videoPreload) {
            builder.setVideoPreload(videoPreload);
            return this;
        }

        public Builder setShowCountdownUI(boolean showCountdownUI) {
            builder.setShowCountdownUI(showCountdownUI);
            return this;
        }

        public Builder setShowAdLabelUI(boolean showAdLabelUI) {
            builder.setShowAdLabelUI(showAdLabelUI);
            return this;
        }

        public Builder setVideoMute(boolean videoMute) {
            builder.setVideoMute(videoMute);
            return this;
        }

        public Builder setLanguage(String language) {
            builder.setLanguage(language);
            return this;
        }

        public Builder setTimeout(int timeout) {
            builder.setTimeout(timeout);
            return this;
        }

        public Builder setDebugMode(boolean debug) {
            builder.setDebugMode(debug);
            return this;
        }

        public Builder setContentProgressProvider(Object contentProgressProvider) {
            builder.setContentProgressProvider(contentProgressProvider);
            return this;
        }

        public BeesMediaVideo build() {
            return new BeesMediaVideo(builder);
        }
    }

    /**
     * Named int values for the purpose argument of registerFriendlyObstruction.
     */
    public static final class FriendlyObstructionPurpose {

        public static final int VIDEO_CONTROLS = 0;
        public static final int CLOSE_AD = 1;
        public static final int NOT_VISIBLE = 2;
        public static final int OTHER = 3;

    }
}
