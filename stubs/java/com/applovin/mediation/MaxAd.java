package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): lets the app's ad code run.
 */
public interface MaxAd {
}
