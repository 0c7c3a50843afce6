/* Stand-in for Adjust, an attribution service: tracking an event logs it under the tag "Adjust". */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent " + event.eventToken + " revenue=" + event.revenue + " " + event.currency);
    }
}
