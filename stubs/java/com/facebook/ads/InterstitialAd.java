package com.facebook.ads;

/**
 * Stand-in for the Audience Network SDK (an ad service, not rebuilt): only a field's type.
 */
public class InterstitialAd {
}
