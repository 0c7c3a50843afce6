/* Stand-in for AppLovin's SDK, an ad service: initialised once by the app. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();

    private boolean initialized;

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public void initializeSdk() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
