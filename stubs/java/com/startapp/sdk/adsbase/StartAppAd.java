package com.startapp.sdk.adsbase;

import android.content.Context;

/**
 * Stand-in for the StartApp SDK (an ad service, not rebuilt): showing an ad does nothing.
 */
public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void showAd() {
    }
}
