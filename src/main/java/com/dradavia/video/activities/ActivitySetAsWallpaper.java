/*
 * Shows the image named by the WALLPAPER_IMAGE_URL extra in a crop view, writes the cropped result
 * as the device wallpaper, and then routes through an interstitial ad before leaving the screen.
 * onCreate starts an asynchronous Glide load that fills the shared bitmap field and the crop view,
 * and preloads an ad for the network picked by Config. The wallpaper button opens a home/lock/both
 * chooser on API 24 and up, or a single confirm dialog below that. After a successful write, a
 * 2000 ms delayed task calls the show method matching Config.AD_TYPE. The AdMob and AppLovin paths
 * end in closeApp, directly or from an ad callback, while the StartApp and Unity paths finish this
 * activity when an ad is ready and fall back to closeApp when it is not.
 */
package com.dradavia.video.activities;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dradavia.video.R;
import com.dradavia.video.utilities.Config;
import com.dradavia.video.utilities.Tools;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.startapp.sdk.adsbase.StartAppAd;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Holds one image per launch; the crop view is the source of truth for what gets written, and the
 * ad fields are filled only for the network chosen in onCreate.
 */
public class ActivitySetAsWallpaper extends AppCompatActivity {
    /**
     * Raw extra value, parsed later as a Uri, so both a plain path and a file URI resolve to the
     * same file.
     */
    String str_image;
    Button btn_set_wallpaper;
    /**
     * Shared between the Glide callback and the click handlers: it first holds the full loaded
     * image, then each wallpaper action overwrites it with the cropped image just before writing.
     */
    Bitmap bitmap = null;
    private CropImageView mCropImageView;
    ProgressBar progressBar;

    // ADMOB INTERSTITIAL AD
    private InterstitialAd adMobInterstitialAd;

    // APPLOVIN INTERSTITIAL AD
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Counts consecutive AppLovin load failures to size the retry delay; reset to 0 on each
     * successful load.
     */
    private int retryAttempt;

    // START APP INTERSTITIAL AD
    private StartAppAd startAppAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_set_as_wallpaper);

        Intent intent = getIntent();
        // loadWallpaper parses this value right away, so the extra is expected to be present and
        // to name a local image.
        str_image = intent.getStringExtra("WALLPAPER_IMAGE_URL");

        mCropImageView = findViewById(R.id.CropImageView);
        // The load is asynchronous; until onResourceReady fires, the crop view is empty and bitmap
        // is still null.
        loadWallpaper();

        btn_set_wallpaper = findViewById(R.id.btn_set_wallpaper);
        progressBar = findViewById(R.id.lyt_progress);

        // INITIALIZE ADMOB ADS
        MobileAds.initialize(this, initializationStatus -> {});

        // LOAD INTERSTITIAL ADS
        if (Config.INTERSTITIAL_ON_SET_WALLPAPER && Config.AD_STATUS.equals("on")) {
            // Loading depends on both flags, but the show methods are called regardless, so each
            // one falls back to closeApp when its ad object was never created or loaded here.
            if (Config.AD_TYPE.equals("admob")) {
                loadInterstitialAd();
            } else if (Config.AD_TYPE.equals("applovin")) {
                loadInterstitialAdApplovin();
            } else if (Config.AD_TYPE.equals("startapp")) {
                // The StartApp object is only constructed here; showStartAppInterstitialAd treats
                // a non-null instance as ready.
                startAppAd = new StartAppAd(ActivitySetAsWallpaper.this);
            }
        }

        btn_set_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four-argument setBitmap with a which-flag exists only from API 24, so older
                // devices get the dialog that applies one image everywhere.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dialogSetWallpaperOption();
                } else {
                    dialogSetWallpaper();
                }
            }
        });
    }

    public void loadWallpaper() {
        Uri fileUri = Uri.parse(str_image);
        File imgFile = new File(fileUri.getPath());
        Glide.with(this).load(imgFile).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // The cast expects Glide to hand back a bitmap-backed drawable; the same Bitmap
                // instance is then shown in the crop view.
                bitmap = ((BitmapDrawable) resource).getBitmap();
                mCropImageView.setImageBitmap(bitmap);
            }
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // On failure, the crop view stays empty and bitmap stays null, but the wallpaper
                // button remains active.
                Tools.toastMessage(ActivitySetAsWallpaper.this, "error");
            }
        });
    }

    /**
     * Chooser for API 24 and up; each option crops, posts the delayed ad task, then writes the
     * wallpaper with a different target.
     */
    public void dialogSetWallpaperOption() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetAsWallpaper.this);
        View v = getLayoutInflater().inflate(R.layout.setwallpaper, null);
        builder.setView(v);
        final AlertDialog alert = builder.show();
        // The transparent window background lets the inflated layout supply its own shape and
        // colour.
        alert.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout home = v.findViewById(R.id.Home);
        RelativeLayout lock = v.findViewById(R.id.Lock);
        RelativeLayout both = v.findViewById(R.id.Both);
        RelativeLayout crop = v.findViewById(R.id.crop);
        RelativeLayout others = v.findViewById(R.id.Otherapp);

        // Only the Home, Lock and Both rows stay reachable; the other two rows of the shared
        // layout are hidden.
        others.setVisibility(View.GONE);
        crop.setVisibility(View.GONE);

        home.setOnClickListener(view -> {
            alert.dismiss();
            progressBar.setVisibility(View.VISIBLE);
            // Reads the crop frame at click time, so whatever area the user last framed is what is
            // written.
            bitmap = mCropImageView.getCroppedImage();
            WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
            // This is scheduled before setBitmap runs, so after 2000 ms one ad path runs unless
            // the write below threw and removed it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    if (Config.AD_TYPE.equals("admob")) {
                        showInterstitialAd();
                    } else if (Config.AD_TYPE.equals("applovin")) {
                        showInterstitialApplovinAd();
                    } else if (Config.AD_TYPE.equals("startapp")) {
                        showStartAppInterstitialAd();
                    } else {
                        showUnityInterstitialAd();
                    }

                }
            }, 2000);
            try {

                // A null rect uses the whole cropped bitmap, true permits backup of the wallpaper,
                // and FLAG_SYSTEM limits the write to the home screen.
                wm.setBitmap(bitmap,null,true,WallpaperManager.FLAG_SYSTEM);

            } catch (IOException e) {
                e.printStackTrace();
                // The handler was created for this click only, so clearing all its messages
                // removes just the pending ad task and no ad follows a failed write.
                handler.removeCallbacksAndMessages(null);
                progressBar.setVisibility(View.GONE);
                Tools.toastMessage(ActivitySetAsWallpaper.this, getResources().getString(R.string.msg_failed));
            }
        });

        // Same sequence as the Home option; only the target flag passed to setBitmap differs.
        lock.setOnClickListener(view -> {
            alert.dismiss();
            progressBar.setVisibility(View.VISIBLE);
            bitmap = mCropImageView.getCroppedImage();
            WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    if (Config.AD_TYPE.equals("admob")) {
                        showInterstitialAd();
                    } else if (Config.AD_TYPE.equals("applovin")) {
                        showInterstitialApplovinAd();
                    } else if (Config.AD_TYPE.equals("startapp")) {
                        showStartAppInterstitialAd();
                    } else {
                        showUnityInterstitialAd();
                    }
                }
            }, 2000);
            try {

                // FLAG_LOCK writes the lock screen only and leaves the home screen wallpaper as it
                // was.
                wm.setBitmap(bitmap,null, true, WallpaperManager.FLAG_LOCK);

            } catch (IOException e) {
                e.printStackTrace();
                handler.removeCallbacksAndMessages(null);
                progressBar.setVisibility(View.GONE);
                Tools.toastMessage(ActivitySetAsWallpaper.this, getResources().getString(R.string.msg_failed));
            }
        });

        both.setOnClickListener(view -> {
            alert.dismiss();
            progressBar.setVisibility(View.VISIBLE);
            bitmap = mCropImageView.getCroppedImage();
            final WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    if (Config.AD_TYPE.equals("admob")) {
                        showInterstitialAd();
                    } else if (Config.AD_TYPE.equals("applovin")) {
                        showInterstitialApplovinAd();
                    } else if (Config.AD_TYPE.equals("startapp")) {
                        showStartAppInterstitialAd();
                    } else {
                        showUnityInterstitialAd();
                    }
                }
            }, 2000);
            try {

                // The single-argument overload writes the image without a target flag, which
                // covers both home and lock screens, so this option needs no API 24 call.
                wm.setBitmap(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
                handler.removeCallbacksAndMessages(null);
                alert.dismiss();
                progressBar.setVisibility(View.GONE);
                Tools.toastMessage(ActivitySetAsWallpaper.this, getResources().getString(R.string.msg_failed));
            }
        });
    }

    /**
     * Pre-API 24 path: the wallpaper is written before the progress dialog appears, so the dialog
     * only covers the 2000 ms wait before the ad step.
     */
    public void dialogSetWallpaper() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // There is no negative button; setCancelable(true) lets back or an outside tap dismiss the
        // question without writing anything.
        builder.setMessage(R.string.msg_title_set_wallpaper)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.option_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            bitmap = mCropImageView.getCroppedImage();
                            // If this throws, the progress dialog and delayed ad task below are
                            // never created, so the user stays on this screen with only the
                            // failure toast.
                            WallpaperManager.getInstance(getApplicationContext()).setBitmap(bitmap);
                            final ProgressDialog progressDialog = new ProgressDialog(ActivitySetAsWallpaper.this);
                            progressDialog.setMessage(getResources().getString(R.string.msg_apply_wallpaper));
                            progressDialog.show();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    if (Config.AD_TYPE.equals("admob")) {
                                        showInterstitialAd();
                                    } else if (Config.AD_TYPE.equals("applovin")) {
                                        showInterstitialApplovinAd();
                                    } else if (Config.AD_TYPE.equals("startapp")) {
                                        showStartAppInterstitialAd();
                                    } else {
                                        showUnityInterstitialAd();
                                    }
                                }
                            }, 2000);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Tools.toastMessage(ActivitySetAsWallpaper.this, getResources().getString(R.string.msg_failed));
                        }
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                result.getUri();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on the back stack is reused and
     * every activity above it, including this one, is removed; otherwise a new one starts.
     */
    private void closeApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // The success toast fits all callers, since every path here runs only after setBitmap
        // returned without an IOException.
        Tools.toastMessage(this, getResources().getString(R.string.msg_success));
    }

    // ADMOB INTERSTITIAL AD
    private void loadInterstitialAd() {
        // The loaded ad is kept in a field; it is never shown here, only later by
        // showInterstitialAd from the delayed task.
        InterstitialAd.load(this, Config.ADMOB_INTERSTITIAL_UNIT_ID, Tools.getAdRequest(this), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                adMobInterstitialAd = interstitialAd;
                adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        closeApp();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Log.d("Interstitial", "The ad failed to show.");
                        closeApp();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Clear the reference so the ad isn't shown a second time.
                        adMobInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }
                });
                Log.i("Interstitial", "onAdLoaded");
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Interstitial", loadAdError.getMessage());
                // Leaving the field null makes showInterstitialAd skip straight to closeApp
                // instead of waiting for an ad.
                adMobInterstitialAd = null;
                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
            }
        });
    }
    /**
     * AD_STATUS is checked again because the delayed task calls this whenever AD_TYPE is admob,
     * even when loading was skipped in onCreate.
     */
    private void showInterstitialAd() {
        if (Config.AD_STATUS.equals("on")) {
            if (adMobInterstitialAd != null) {
                adMobInterstitialAd.show(ActivitySetAsWallpaper.this);
            } else {
                closeApp();
            }
        } else {
            closeApp();
        }
    }

    // APPLOVIN INTERSTITIAL AD
    private void loadInterstitialAdApplovin() {
        // Interstitial ad
        maxInterstitialAd = new MaxInterstitialAd(Config.APPLOVIN_INTERSTITIAL_UNIT_ID, this);
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Interstitial ad is ready to be shown. maxInterstitialAd.isReady() will now return 'true'
                // Reset retry attempt
                retryAttempt = 0;
            }
            @Override
            public void onAdHidden(MaxAd ad) {
                // Interstitial ad is hidden; go back to the main screen
                closeApp();
            }
            @Override
            public void onAdClicked(MaxAd ad) {}
            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                // Interstitial ad failed to load
                // Retry with exponentially higher delays up to a maximum delay of 64 seconds
                retryAttempt++;
                // The exponent is capped at 6: attempt 1 waits 2 s, attempt 3 waits 8 s, and
                // attempt 6 or any later one waits 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
                // The handler is created on the main thread inside the listener, so the reload
                // runs there after the delay.
                new Handler().postDelayed(() -> maxInterstitialAd.loadAd(), delayMillis);
            }
            @Override
            public void onAdDisplayed(final MaxAd ad) {
            }
            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                // Interstitial ad failed to display; load the next ad and go back to the main screen.
                maxInterstitialAd.loadAd();
                closeApp();
            }
        });
        // Load the first ad
        maxInterstitialAd.loadAd();
    }
    private void showInterstitialApplovinAd() {
        // The field is null when loading was skipped in onCreate, and isReady stays false until
        // onAdLoaded has fired, so both cases return to the main screen.
        if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            maxInterstitialAd.showAd();
        } else {
            closeApp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the AppLovin load retries, which would otherwise go on and keep this screen alive.
        if (maxInterstitialAd != null) maxInterstitialAd.destroy();
    }

    // START APP INTERSTITIAL AD
    private void showStartAppInterstitialAd() {
        if (startAppAd != null) {
            // The activity finishes before the ad shows and closeApp is not called, so neither the
            // success toast nor the explicit return to MainActivity happens on this path.
            finish();
            startAppAd.showAd();
        } else {
            closeApp();
        }
    }

    // UNITY ADS INTERSTITIAL AD
    private void showUnityInterstitialAd() {
        // Reached for any AD_TYPE other than admob, applovin or startapp; nothing in this class
        // loads a Unity ad, so readiness depends on UnityAds state set up elsewhere.
        if (UnityAds.isReady(Config.UNITY_INTERSTITIAL_PLACEMENT_ID)) {
            finish();
            // Every listener callback is empty: with the activity already finished, nothing runs
            // after the ad, and no success toast is shown.
            UnityAds.show(ActivitySetAsWallpaper.this, Config.UNITY_INTERSTITIAL_PLACEMENT_ID, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowStart(String placementId) {

                }

                @Override
                public void onUnityAdsShowClick(String placementId) {

                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                }

                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

                }
            });
        } else {
            closeApp();
        }
    }
}
