package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (an ad service, not rebuilt): lets the app's ad code run.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
