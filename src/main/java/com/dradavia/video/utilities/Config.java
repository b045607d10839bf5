package com.dradavia.video.utilities;

/**
 * The app's settings. Not final, so a setting can change while the app runs.
 */
public class Config {

    // "on" or "off"
    public static String AD_STATUS = "on";
    // "admob", "applovin" or "startapp"; anything else is Unity
    public static String AD_TYPE = "admob";

    public static String ADMOB_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    public static String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    public static String APPLOVIN_INTERSTITIAL_UNIT_ID = "applovin-interstitial";
    public static String UNITY_INTERSTITIAL_PLACEMENT_ID = "Interstitial_Android";

    public static boolean INTERSTITIAL_ON_IMAGE_SLIDER = true;
    public static boolean INTERSTITIAL_ON_SET_WALLPAPER = true;
    public static boolean BANNER_ON_IMAGE_SLIDER = true;
    public static boolean ENABLE_SET_WALLPAPER_WITH_OTHER_APPS = true;
}
