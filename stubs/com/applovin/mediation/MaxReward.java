/* Stand-in for AppLovin MAX, an ad service: what a rewarded ad grants. */
package com.applovin.mediation;

public class MaxReward {
}
