/*
 * Adds an AdMob banner to the activity's banner_ad_view container when the caller asks for one and
 * the static Config switches select AdMob.
 */
package com.dradavia.video.utilities;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dradavia.video.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Ads {

    private final Activity activity;

    public Ads(Activity activity) {
        this.activity = activity;
    }

    /**
     * Puts an AdMob banner into the screen's banner container when shown and AdMob ads are on.
     */
    public void loadBanner(boolean show) {
        if (show && Config.AD_STATUS.equals("on") && Config.AD_TYPE.equals("admob")) {
            AdView adView = new AdView(activity);
            adView.setAdUnitId(Config.ADMOB_BANNER_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);
            FrameLayout bannerAdView = activity.findViewById(R.id.banner_ad_view);
            // Clearing the container first keeps a single banner when loadBanner runs again; the
            // slider test expects exactly one child.
            bannerAdView.removeAllViews();
            bannerAdView.addView(adView);
            adView.loadAd(Tools.getAdRequest(activity));
        }
    }
}
