/* Stand-in for AppLovin MAX, an ad service: an ad that was loaded or shown. */
package com.applovin.mediation;

public class MaxAd {
    /** -1 means the revenue is unknown; only a test sets another value. */
    private static double revenue = -1;

    public static void setRevenue(double value) {
        revenue = value;
    }

    public double getRevenue() {
        return revenue;
    }
}
