package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the AdMob SDK (an ad service, not rebuilt): lets the app's ad code run.
 */
public interface InitializationStatus {
}
