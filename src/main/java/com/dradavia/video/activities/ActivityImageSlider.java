/*
 * Shows one wallpaper from a list passed in the launching intent and offers favoriting, an info
 * dialog, sharing, downloading and setting it as wallpaper. Loading is a chain: LoadThumb shows a
 * thumbnail for uploaded items, LoadBlur then shows a blurred backdrop, and on success it calls
 * loadWallpaper, which either downloads the full image into the app cache through
 * DownloadFileFromURL or reuses a cached file whose size matches. Once the cached image is
 * displayed, setWallpapertoImageview sets readySet, which gates sharing, setting and full-screen
 * viewing, and starts banner and interstitial loading. Setting, sharing and full-screen viewing
 * read the image from the cached file named by fileDirectory and fileName. Downloads and wallpaper
 * setting end in an interstitial chosen by Config.AD_TYPE, and typeInterstitial decides whether
 * dismissing it keeps the screen open or finishes it.
 */
package com.dradavia.video.activities;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;
import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dradavia.video.R;
import com.dradavia.video.adapters.AdapterTags;
import com.dradavia.video.models.Wallpaper;
import com.dradavia.video.utilities.Ads;
import com.dradavia.video.utilities.Config;
import com.dradavia.video.utilities.DBHelper;
import com.dradavia.video.utilities.SharedPref;
import com.dradavia.video.utilities.Tools;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import hk.ids.gws.android.sclick.SClick;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields carry state between the asynchronous load chain and the click handlers.
 * fileDirectory and fileName, set by loadWallpaper, name the cached image that the display, share
 * and set actions read, and readySet tells the handlers when that file is on screen.
 */
public class ActivityImageSlider extends AppCompatActivity {

    ImageView imageWallpaper;
    TextView valueSize, valueDownload, valueResolution;
    /**
     * The item being shown. onCreate overwrites it with the entry of items at position, so every
     * handler and loader works on that list entry.
     */
    Wallpaper wallpaper;
    ImageButton btn_favorite, info, set_wallpaper, close;
    Tools tools;
    AdapterTags adapterTags;
    /**
     * Tags of the current item, split on commas in FirstFavAndValue and handed to adapterTags for
     * the info dialog.
     */
    ArrayList<String> arrayListTags;
    public SharedPref sharedPref;
    DBHelper dbHelper;
    /**
     * Cache folder and file name of the full image, filled in by loadWallpaper; every cached-file
     * path in this class is built as fileDirectory + "/" + fileName.
     */
    public String fileDirectory = "", fileName = "";
    /**
     * Current full-image download; onPause and onDestroy cancel it while it is running, and
     * onResume starts a new one when it was cancelled.
     */
    private AsyncTask mTask;
    /**
     * Handle of the cached full image, created in loadWallpaper; the reload menu action and
     * DownloadFileFromURL.onPostExecute check whether it exists.
     */
    File fileWallpaper;
    /**
     * Used only as a busy indicator: swiping is disabled in onCreate, and the code turns the
     * spinner on and off around loads, downloads and wallpaper setting.
     */
    SwipeRefreshLayout lyt_spinner;
    CoordinatorLayout container;
    Ads ads;
    /**
     * Index into items of the wallpaper to show, read from the intent extra "POSITION_ID"; it
     * defaults to 0 when absent.
     */
    int position;
    /**
     * False until setWallpapertoImageview has put the cached image on screen; share, set-wallpaper
     * and full-screen taps do nothing useful before then and show a hint instead.
     */
    Boolean readySet = false;
    /**
     * Set to true just before the interstitial that follows a download. AdMob and AppLovin
     * dismissal handlers read it: true shows the "saved" toast, reloads an ad and clears the flag;
     * false finishes the activity after a wallpaper was set.
     */
    Boolean typeInterstitial = false;
    ImageView blur_image;
    ImageView image_slider_thumb;

    private AdView adView;

    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Count of consecutive AppLovin load failures, used for the exponential retry delay and reset
     * to 0 when an ad loads.
     */
    private int retryAttempt;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private InterstitialAd adMobInterstitialAd;
    private StartAppAd startAppAd;

    /**
     * The full list passed in the intent bundle; only the entry at position is used.
     */
    List<Wallpaper> items = new ArrayList<>();


    @SuppressLint("MissingInflatedId")
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tools.getTheme runs before setContentView so that any theme it applies takes effect on
        // the inflated layout.
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_image_slider);

        // The launching intent must carry a bundle under "key.BUNDLE" holding the list under
        // "key.ARRAY_LIST", and position must be a valid index into it; otherwise this method
        // throws.
        position = getIntent().getIntExtra("POSITION_ID", 0);
        wallpaper = (Wallpaper) getIntent().getSerializableExtra("key.EXTRA_OBJC");
        Bundle args = getIntent().getBundleExtra("key.BUNDLE");
        items = (List<Wallpaper>) args.getSerializable("key.ARRAY_LIST");
        // Whatever came in "key.EXTRA_OBJC" is replaced here, so the list entry is what the screen
        // shows.
        wallpaper = items.get(position);

        blur_image = findViewById(R.id.blur_image);
        image_slider_thumb = findViewById(R.id.imgThumb);
        imageWallpaper = findViewById(R.id.img);
        lyt_spinner = findViewById(R.id.refreshwallpaper);
        lyt_spinner.setEnabled(false); //disable swipe to refresh
        container = findViewById(R.id.container);
        tools = new Tools(this);
        ads = new Ads(this);


        // LoadThumb starts before the remaining views and helpers are bound; it reads only
        // lyt_spinner, wallpaper and image_slider_thumb before handing off to Glide.
        LoadThumb();

        btn_favorite = findViewById(R.id.favorite);
        info = findViewById(R.id.info);
        valueSize = findViewById(R.id.size);
        valueDownload = findViewById(R.id.downloads);
        valueResolution = findViewById(R.id.resolution);
        close = findViewById(R.id.close);
        set_wallpaper = findViewById(R.id.setwall);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        // sharedPref and dbHelper must exist before loadViewed and FirstFavAndValue, because
        // favToggle queries the favorites table at once and the handlers read both.
        sharedPref = new SharedPref(this);
        dbHelper = new DBHelper(this);

        loadViewed(position);
        FirstFavAndValue();


        // The close button behaves exactly like back, so it also cancels a running download
        // through the overridden onBackPressed.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // init ads
        MobileAds.initialize(this, initializationStatus -> {});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_details_menu, menu);
        return true;
    }

    /**
     * Handles the three menu actions; each returns true so the event is consumed, and any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // action menu share
            case R.id.share:
                // Sharing reads the cached file, so it needs readySet; with no network it shows a
                // toast instead. An item whose type is neither "upload" nor "url" matches no
                // branch and nothing is shared.
                if(readySet) {
                    if (tools.isNetworkAvailable()) {
                        if (wallpaper.type.equals("upload")) {
                            shareWallpaper("http://wallpapers.example/" + wallpaper.image_upload);
                        } else if(wallpaper.type.equals("url")){
                            shareWallpaper(wallpaper.image_url);
                        }
                    } else {
                        Tools.toastMessage(this, getResources().getString(R.string.alert_share));
                    }
                } else {
                    Tools.toastMessage(this, getResources().getString(R.string.msg_set));
                }
                return true;
            // action menu download
            case R.id.downlaod:
                // Downloading uses the network address, not the cached file, so it works before
                // readySet; "url" items use image_url and every other type is built from the
                // server base plus image_upload.
                if (wallpaper.type.equals("url")) {
                    downloadWallpaper(wallpaper.image_url);
                } else {
                    downloadWallpaper("http://wallpapers.example/" + wallpaper.image_upload);
                }
                return true;
            // action menu reload
            case R.id.reload:
                // Deletes the cached file and runs loadWallpaper, which finds it missing and
                // downloads it again. If the file is already gone nothing happens; if
                // fileWallpaper is still null the exception is caught and ignored.
                try {
                    if (fileWallpaper.exists()) {
                        fileWallpaper.delete();
                        loadWallpaper();
                    }
                } catch (Exception ex) {
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches the click handlers for favorite, set-wallpaper, info and the image itself. Each
     * handler reads the wallpaper field at click time rather than capturing a value now.
     */
    private void loadViewed(final int pos) {

        btn_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that SClick.check rejects are ignored; the favorite and set-wallpaper
                // buttons share the same check key.
                if (!SClick.check("sclick:button-click", 1000)) {
                    return;
                }
                // Toggles the database row and then lets favToggle redraw the star from the
                // database, so the icon follows the stored state rather than the branch taken.
                if (dbHelper.isFavoritesExist(wallpaper.image_id)) {
                    dbHelper.deleteFavorites(wallpaper);
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.favorite_removed));
                } else {
                    dbHelper.addOneFavorite(wallpaper);
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.favorite_added));
                }
                favToggle(wallpaper);
            }
        });
        set_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!SClick.check("sclick:button-click", 1000)) {
                    return;
                }

                // From API 30 on no storage permission is checked; below it a missing permission
                // starts a request and this tap is dropped, and a grant later restarts the load
                // chain instead of repeating the tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // nothing
                } else {
                    if (!verifyPermissions()) return;
                }


                // Routing: GIFs go to setGif; other images on API 24 and up open the option
                // dialog, whose home and lock choices use the flag form of setBitmap that API 24
                // added; older versions go straight to setWallpaper.
                if(readySet) {
                    if (wallpaper.type.equals("url")) {

                        // if gif
                        if(wallpaper.image_url.endsWith(".gif")) {
                            setGif(wallpaper.image_url);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                dialogOptionSetWallpaper(wallpaper.image_url);
                            } else {
                                setWallpaper(wallpaper.image_url);
                            }
                        }


                    } else {

                        // if gif
                        if(wallpaper.image_upload.endsWith(".gif")) {
                            setGif("http://wallpapers.example/" + wallpaper.image_upload);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                dialogOptionSetWallpaper("http://wallpapers.example/" + wallpaper.image_upload);
                            } else {
                                setWallpaper("http://wallpapers.example/" + wallpaper.image_upload);
                            }
                        }
                    }
                } else {
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_set));
                }
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"SetTextI18n"})
            @Override
            public void onClick(View v) {

                // Builds the details dialog from a freshly inflated layout each time, with a
                // transparent window background so the layout's own shape shows.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityImageSlider.this);
                final LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.display_item_info, null);

                builder.setView(dialogView);
                final AlertDialog alert = builder.show();
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txt_id = dialogView.findViewById(R.id.itemid);
                TextView txt_category_name = dialogView.findViewById(R.id.txt_category_name);
                TextView txt_resolution = dialogView.findViewById(R.id.txt_resolution);
                TextView txt_size = dialogView.findViewById(R.id.txt_size);
                TextView txt_mime_type = dialogView.findViewById(R.id.txt_mime_type);
                TextView txt_view_count = dialogView.findViewById(R.id.txt_view_count);
                TextView txt_download_count = dialogView.findViewById(R.id.txt_download_count);
                LinearLayout lyt_tags = dialogView.findViewById(R.id.lyt_tags);
                RecyclerView recycler_view_tags = dialogView.findViewById(R.id.recycler_view_tags);


                // The tags list wraps chips horizontally across rows instead of scrolling a single
                // line.
                RecyclerView.LayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getApplicationContext())
                        .setOrientation(ChipsLayoutManager.HORIZONTAL)
                        .build();



                // Since the RecyclerView is new for every dialog, the spacing decoration is added
                // once per list and does not accumulate between openings.
                recycler_view_tags.addItemDecoration(new SpacingItemDecoration(
                        getResources().getDimensionPixelOffset(R.dimen.chips_space),
                        getResources().getDimensionPixelOffset(R.dimen.chips_space)));
                recycler_view_tags.setLayoutManager(chipsLayoutManager);


                txt_id.setText(wallpaper.image_id);
                txt_category_name.setText(wallpaper.category_name);
                txt_resolution.setText(wallpaper.resolution);

                txt_size.setText(wallpaper.size);
                txt_mime_type.setText(wallpaper.mime);
                txt_view_count.setText(String.valueOf(wallpaper.views));
                txt_download_count.setText(String.valueOf(wallpaper.downloads));

                // Reuses the adapter built once in FirstFavAndValue, so the tags reflect the item
                // as it was when the activity opened.
                recycler_view_tags.setAdapter(adapterTags);

                // "".split(",") yields one empty string, so an untagged item would still give the
                // adapter one entry; hiding the section here keeps that entry off screen.
                if (wallpaper.tags.equals("")) {
                    lyt_tags.setVisibility(View.GONE);
                } else {
                    lyt_tags.setVisibility(View.VISIBLE);
                }
            }
        });

        // Opens the full-screen viewer on the cached file; taps before readySet are ignored, since
        // the file may not be complete yet.
        imageWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readySet) {
                    Intent intent = new Intent(getApplicationContext(), FullScreenImageView.class);
                    intent.putExtra("fullscreen", fileDirectory + "/" + fileName);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Red star when the item's image_id is in the favorites table, white otherwise.
     */
    private void favToggle(Wallpaper image) {
        if (dbHelper.isFavoritesExist(image.image_id)) {
            btn_favorite.setImageResource(R.drawable.ic_star_red);
        } else {
            btn_favorite.setImageResource(R.drawable.ic_star_white);
        }
    }

    /**
     * Fills the size, download count and resolution labels from the item, sends the view counter
     * and prepares the tags adapter; it relies on dbHelper and the views bound in onCreate.
     */
    public void FirstFavAndValue() {
        favToggle(wallpaper);
        valueSize.setText(wallpaper.size);
        valueDownload.setText(String.valueOf(wallpaper.downloads));
        valueResolution.setText(wallpaper.resolution);
        // The view counter request is sent only when the network is up, and nothing waits for its
        // reply.
        if (tools.isNetworkAvailable()) {
            new CountTask().execute("http://wallpapers.example/api/api.php?action=view_count&id=" + wallpaper.image_id);
        }

        // Splits on bare commas without trimming, so "sea, sky" gives the tags "sea" and " sky".
        List<String> allTags = Arrays.asList(wallpaper.tags.split(","));
        arrayListTags = new ArrayList<>(allTags);
        adapterTags = new AdapterTags(ActivityImageSlider.this, arrayListTags);
    }

    /**
     * First step of the load chain and the target of every retry. It turns the spinner on; the
     * spinner is turned off only by the later steps that display the full image.
     */
    private void LoadThumb() {
        lyt_spinner.setRefreshing(true);

        // Uploaded items first show a thumbnail whose path swaps the first folder for
        // "upload/thumbs/": image_upload "upload/my pic.jpg" gives pathTmp[1] "my pic.jpg" and the
        // thumb path "upload/thumbs/my pic.jpg", with the space sent as %20. image_upload needs at
        // least one '/', or pathTmp[1] throws.
        if (wallpaper.type.equals("upload")) {

            String[] pathTmp = wallpaper.image_upload.split("/");
            String thumb_url = "upload/thumbs/" + pathTmp[1];

            Glide.with(this)
                    .load("http://wallpapers.example/" + thumb_url.replace(" ", "%20"))
                    .transition(withCrossFade())
                    .addListener(new RequestListener<Drawable>() {
                        // Returning false from both callbacks lets Glide still update the target;
                        // failure stops the chain with a retry bar, success moves on to the blur
                        // step.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            showRetrySnackbar();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            LoadBlur();
                            return false;
                        }
                    })
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .placeholder(R.drawable.ic_transparent)
                    .into(image_slider_thumb);

        } else {
            // "url" items have no thumbnail step and go straight to the blur.
            LoadBlur();
        }
    }

    /**
     * Second step: draws a blurred copy behind the main image. "url" items blur the full image
     * itself, while uploads blur the same thumbnail path LoadThumb used, which Glide can serve
     * from its cache.
     */
    private void LoadBlur() {
        final String imagePath;
        if(wallpaper.type.equals("url")) {
            imagePath = wallpaper.image_url;
        } else {
            String[] pathTmp = wallpaper.image_upload.split("/");
            imagePath = "http://wallpapers.example/upload/thumbs/" + pathTmp[1];
        }

        Glide.with(this)
                .load(imagePath.replace(" ", "%20"))
                .transition(withCrossFade())
                .apply(bitmapTransform(new BlurTransformation(25, 3)))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showRetrySnackbar();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The full image is fetched only after the blur has loaded; if the blur
                        // fails the chain stops at the retry bar and loadWallpaper never runs.
                        loadWallpaper();
                        return false;
                    }
                })
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .placeholder(R.drawable.ic_transparent)
                .into(blur_image);

    }

    /**
     * Third step: makes sure the full image is in the cache. A missing file starts
     * DownloadFileFromURL; a present file is shown only if its size matches the item's stated
     * size.
     */
    public void loadWallpaper() {

        // Below API 30, a missing storage permission stops the chain here; a grant later restarts
        // it from LoadThumb through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // nothing
        } else {
            if (!verifyPermissions()) return;
        }

        // The cache folder is <cache dir>/<app name>/cache, created on first use with mkdirs.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getCacheDir();
        File file = new File(directory, getApplicationContext().getString(R.string.app_name) + File.separator + "cache");

        fileDirectory = file.toString();
        if (!file.exists()) file.mkdirs();

        final String path;

        if (wallpaper.type.equals("url")) {
            path = wallpaper.image_url;
        } else {
            path = "http://wallpapers.example/" + wallpaper.image_upload;
        }

        // The cache file name is the last path segment, so "…/upload/abc.jpg" becomes "abc.jpg";
        // two items whose addresses end in the same name share one cache file.
        fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
        fileWallpaper = new File(fileDirectory + "/" + fileName);
        if (!fileWallpaper.exists()) { // if not exist, will download to cache
            mTask = new DownloadFileFromURL().execute(path);
        } else { // if exist, check that the cached file length matches the expected size

            // wallpaper.size must be "<number> <unit>" with a space. "KB" is taken as is and any
            // other unit is multiplied by 1024, so "2.5 MB" gives an expected 2560 KB; a value
            // without a space makes parts[1] throw.
            double expectedSize;
            String[] parts = wallpaper.size.split(" ");
            if (parts[1].equals("KB")) {
                expectedSize = Double.parseDouble(parts[0]);
            } else {
                expectedSize = Double.parseDouble(parts[0]) * 1024;
            }
            int file_size = (int) (fileWallpaper.length() / 1024);

            // Accepts ±10 KB around the expected size. A file of 2,620,000 bytes is 2558 KB after
            // integer division, inside 2550..2570 for "2.5 MB", so it is shown without
            // downloading.
            if (file_size >= expectedSize - 10 && file_size <= expectedSize + 10) {

                lyt_spinner.setRefreshing(false);
                setWallpapertoImageview();

            } else { // if exist and file maybe corrupt, delete it and offer a retry
                // A size mismatch deletes the file and shows the retry bar, whose retry runs the
                // chain again and downloads afresh because the file is gone.
                try {
                    if (fileWallpaper.exists()) {
                        fileWallpaper.delete();
                        showRetrySnackbar();
                    }
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Final step of the chain: displays the cached file, loads the banner and the interstitial,
     * and only then sets readySet, which unlocks share, set and full-screen.
     */
    public void setWallpapertoImageview() {
        Glide.with(this).load(new File(Uri.parse(fileDirectory + "/" + fileName).getPath()))
                .into(imageWallpaper);
        ads.loadBanner(Config.BANNER_ON_IMAGE_SLIDER);
        LoadInterstitial();
        readySet = true;
    }

    /**
     * Shows a bar that stays until acted on; its text says offline or generic error depending on
     * network state at that moment.
     */
    private void showRetrySnackbar() {
        String snack_title = "";
        boolean internet = tools.isNetworkAvailable();
        if (!internet) {
            snack_title = getResources().getString(R.string.msg_offline);
        } else {
            snack_title = getResources().getString(R.string.msg_error);
        }

        final Snackbar snackBar = Snackbar.make(container, snack_title, Snackbar.LENGTH_INDEFINITE);
        snackBar.setBackgroundTint(getResources().getColor(R.color.extraGrey));
        snackBar.setActionTextColor(getResources().getColor(R.color.light));
        snackBar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry restarts the whole chain, thumbnail included, not just the failed
                // step.
                ActivityImageSlider.this.LoadThumb();  // reload
            }
        });
        snackBar.show();
    }


    /**
     * Returns true only when storage write permission is already granted; otherwise it asks for it
     * with request code 1 and returns false, and callers abandon the current action.
     */
    public Boolean verifyPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Request code 1 is the only code handled: a grant restarts the load chain from LoadThumb
     * whichever action asked, and a refusal leaves the screen through onBackPressed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoadThumb();
                } else {
                    onBackPressed();
                }
            }
        }
    }


    /**
     * Shares the cached file, not the network copy: Glide's download() on the local file gives a
     * File handle, and its bytes go to Tools.shareImage under a name made from path.
     */
    public void shareWallpaper(final String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // nothing
        } else {
            if (!verifyPermissions()) return;
        }

        // Returning true from onResourceReady marks the result as handled, and submit() starts the
        // request without a view target; a load failure is silently ignored.
        Glide.with(this).download(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target,
                                           DataSource dataSource, boolean isFirstResource) {
                try {

                    // The MIME type is picked from the extension of either image_upload or
                    // image_url, so both fields must be non-null: ".gif" gives image/gif, ".png"
                    // gives image/png and anything else image/jpeg.
                    if(wallpaper.image_upload.endsWith(".gif") || wallpaper.image_url.endsWith(".gif")) {
                        Tools.shareImage(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(path), "image/gif");
                    } else if(wallpaper.image_upload.endsWith(".png") || wallpaper.image_url.endsWith(".png")) {
                        Tools.shareImage(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(path), "image/png");
                    } else {
                        Tools.shareImage(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(path), "image/jpeg");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }).submit();
    }

    /**
     * Saves the image from its network address through Tools.downloadImageLegacy, then on a fixed
     * timer stops the spinner, shows an interstitial and reports the download count.
     */
    public void downloadWallpaper(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // nothing
        } else {
            if (!verifyPermissions()) return;
        }
        lyt_spinner.setRefreshing(true);
        // Splits the address into name and extension: "…/abc.def.jpg" gives the name "abc.def" and
        // the extension ".jpg". The last segment must contain a '.', or lastIndexOf returns -1 and
        // substring throws.
        String imgName = path.substring(path.lastIndexOf('/') + 1, path.length());
        Tools.downloadImageLegacy(ActivityImageSlider.this, imgName.substring(0, imgName.lastIndexOf('.')), path, path.substring(path.lastIndexOf(".")));
        // The follow-up runs on a fixed 5000 ms timer on the main thread, not on a completion
        // signal from the download.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            lyt_spinner.setRefreshing(false);
            // typeInterstitial is set before every show so the ad's dismissal keeps the activity
            // open with the "saved" toast instead of finishing it.
            if(Config.AD_TYPE.equals("admob")) {
                typeInterstitial = true;
                showInterstitialAd();
            } else if(Config.AD_TYPE.equals("applovin")) {
                typeInterstitial = true;
                showInterstitialApplovinAd();
            } else if(Config.AD_TYPE.equals("startapp")) {
                typeInterstitial = true;
                showStartAppInterstitialAd();
            } else {
                typeInterstitial = true;
                showUnityInterstitialAd();
            }
            new CountTask().execute("http://wallpapers.example/api/api.php?action=download_count&id=" + wallpaper.image_id);
        },5000);
    }

    /**
     * Sets an animated wallpaper from the cached GIF through Tools.setGifWallpaper; path supplies
     * only the name given to Tools.createName.
     */
    public void setGif(final String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // nothing
        } else {
            if (!verifyPermissions()) return;
        }
        // Same local-file download pattern as shareWallpaper: the handler consumes the result and
        // the request is started with submit().
        Glide.with(this).download(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                try {
                    if(wallpaper.image_upload.endsWith(".gif") || wallpaper.image_url.endsWith(".gif")) {
                        Tools.setGifWallpaper(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(path), "image/gif");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }).submit();
    }

    /**
     * Used below API 24: decodes the cached file and applies it with the one-argument setBitmap.
     * The drawable is cast to BitmapDrawable, which holds because GIFs are routed to setGif before
     * reaching here.
     */
    public void setWallpaper(String path) {
        Glide.with(this).load(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(ActivityImageSlider.this);
                    wallpaperManager.setBitmap(bitmap);

                    Handler handler = new Handler(Looper.getMainLooper());
                    // The ad is shown 2500 ms after the wallpaper is applied; when
                    // typeInterstitial is false, AdMob or AppLovin dismissal finishes the
                    // activity.
                    handler.postDelayed(() -> {
                        if(Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if(Config.AD_TYPE.equals("applovin")){
                            showInterstitialApplovinAd();
                        } else if(Config.AD_TYPE.equals("startapp")){
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    },2500);

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }


    /**
     * Offers home, lock, both, crop or another app as targets. Every choice closes the dialog and
     * turns on the spinner; the first three decode the cached file through Glide before applying
     * it.
     */
    public void dialogOptionSetWallpaper(String path) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.setwallpaper, null);
        builder.setView(dialogView);

        final AlertDialog alert = builder.show();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RelativeLayout set_home = dialogView.findViewById(R.id.Home);
        RelativeLayout set_lock = dialogView.findViewById(R.id.Lock);
        RelativeLayout set_both = dialogView.findViewById(R.id.Both);
        RelativeLayout set_crop = dialogView.findViewById(R.id.crop);
        RelativeLayout other_app = dialogView.findViewById(R.id.Otherapp);

        // The "other app" choice is shown only when Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS is
        // on.
        if(Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS) {
            other_app.setVisibility(View.VISIBLE);
        } else {
            other_app.setVisibility(View.GONE);
        }

        set_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);
                Glide.with(ActivityImageSlider.this).load(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                try {
                                    // With the full-screen preference the bitmap is first scaled
                                    // and centre-cropped to the real screen size; otherwise it is
                                    // applied as decoded.
                                    if(sharedPref.getIsFullScreen()) {
                                        // In setBitmap(bitmap, null, true, flag) a null crop hint
                                        // means the whole image and true allows backup;
                                        // FLAG_SYSTEM limits the change to the home screen.
                                        WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(cropBitmapFromCenterAndScreenSize(bitmap), null, true, WallpaperManager.FLAG_SYSTEM);
                                    } else {
                                        WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                    }

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    // After 2500 ms the spinner stops and the interstitial for
                                    // Config.AD_TYPE is shown; dismissing an AdMob or AppLovin ad
                                    // finishes the activity when typeInterstitial is false.
                                    handler.postDelayed(() -> {
                                        lyt_spinner.setRefreshing(false);
                                        if(Config.AD_TYPE.equals("admob")) {
                                            showInterstitialAd();
                                        } else if(Config.AD_TYPE.equals("applovin")){
                                            showInterstitialApplovinAd();
                                        } else if(Config.AD_TYPE.equals("startapp")){
                                            showStartAppInterstitialAd();
                                        } else {
                                            showUnityInterstitialAd();
                                        }
                                    },2500);

                                } catch (IOException e) {
                                    // A failure to apply the bitmap stops the spinner and shows
                                    // the failure toast instead of an ad.
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lyt_spinner.setRefreshing(false);
                                            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // If the cached file cannot be decoded, the spinner stops and the failure
                        // toast appears; nothing is applied.
                        super.onLoadFailed(errorDrawable);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lyt_spinner.setRefreshing(false);
                                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                            }
                        });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        });

        // Same flow as the home option, but FLAG_LOCK sends the bitmap to the lock screen only.
        set_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);
                Glide.with(ActivityImageSlider.this).load(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                try {

                                    if (sharedPref.getIsFullScreen()) {
                                        WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(cropBitmapFromCenterAndScreenSize(bitmap), null, true, WallpaperManager.FLAG_LOCK);
                                    } else {
                                        WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                                    }

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(() -> {
                                        lyt_spinner.setRefreshing(false);
                                        if(Config.AD_TYPE.equals("admob")) {
                                            showInterstitialAd();
                                        } else if(Config.AD_TYPE.equals("applovin")){
                                            showInterstitialApplovinAd();
                                        } else if(Config.AD_TYPE.equals("startapp")){
                                            showStartAppInterstitialAd();
                                        } else {
                                            showUnityInterstitialAd();
                                        }
                                    },2500);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lyt_spinner.setRefreshing(false);
                                            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lyt_spinner.setRefreshing(false);
                                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                            }
                        });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        });
        // Same flow again, but the one-argument setBitmap applies to both home and lock screens.
        set_both.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);
                Glide.with(ActivityImageSlider.this).load(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).into(new CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                try {

                                    if (sharedPref.getIsFullScreen()) {
                                        WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(cropBitmapFromCenterAndScreenSize(bitmap));
                                    } else {
                                        WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(bitmap);
                                    }

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(() -> {
                                        lyt_spinner.setRefreshing(false);
                                        if(Config.AD_TYPE.equals("admob")) {
                                            showInterstitialAd();
                                        } else if(Config.AD_TYPE.equals("applovin")){
                                            showInterstitialApplovinAd();
                                        } else if(Config.AD_TYPE.equals("startapp")){
                                            showStartAppInterstitialAd();
                                        } else {
                                            showUnityInterstitialAd();
                                        }
                                    },2500);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lyt_spinner.setRefreshing(false);
                                            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lyt_spinner.setRefreshing(false);
                                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));

                            }
                        });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                });

            }
        });
        // Hands the cached file path to ActivitySetAsWallpaper for manual cropping; the Glide load
        // serves only to confirm the file decodes before the screen opens.
        set_crop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);
                Glide.with(ActivityImageSlider.this).load(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).into(new CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i=new Intent(getApplicationContext(),ActivitySetAsWallpaper.class);
                                i.putExtra("WALLPAPER_IMAGE_URL", fileDirectory + "/" + fileName );
                                startActivity(i);
                                lyt_spinner.setRefreshing(false);
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // Decode failure here stops the spinner and shows the failure toast, the
                        // same as the other options.
                        lyt_spinner.setRefreshing(false);
                        Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                });

            }
        });
        // Passes the network address along; setWallpaperFromOtherApp reads the cached file and
        // uses the address only for the file name and MIME type.
        other_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);
                setWallpaperFromOtherApp(path);
            }
        });
    }

    /**
     * Gives the cached image to another app through Tools.setWallpaperFromOtherApp, with the MIME
     * type taken from imageURL's extension as in shareWallpaper.
     */
    public void setWallpaperFromOtherApp(String imageURL) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // nothing
        } else {
            if (!verifyPermissions()) return;
        }
        Glide.with(this).download(new File(Uri.parse(fileDirectory + "/" + fileName).getPath())).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                // On failure the spinner stops and the failure toast appears; returning false
                // leaves Glide's own failure handling in place.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lyt_spinner.setRefreshing(false);
                        Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target,
                                           DataSource dataSource, boolean isFirstResource) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner stops before the hand-off, so it is off even when reading
                        // the file bytes throws.
                        lyt_spinner.setRefreshing(false);
                        try {

                            if(imageURL.endsWith(".gif")) {
                                Tools.setWallpaperFromOtherApp(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(imageURL), "image/gif");
                            } else if(imageURL.endsWith(".png")) {
                                Tools.setWallpaperFromOtherApp(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(imageURL), "image/png");
                            } else {
                                Tools.setWallpaperFromOtherApp(ActivityImageSlider.this, Tools.getBytesFromFile(resource), Tools.createName(imageURL), "image/jpeg");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }
        }).submit();
    }

    /**
     * Loads the interstitial only when both Config.INTERSTITIAL_ON_IMAGE_SLIDER and an AD_STATUS
     * of "on" hold. "admob" and "applovin" start a load, "startapp" only creates the ad object,
     * and other types load nothing here; Unity readiness is checked at show time.
     */
    public void LoadInterstitial() {

        if(Config.INTERSTITIAL_ON_IMAGE_SLIDER) {
            if(Config.AD_STATUS.equals("on")) {
                if(Config.AD_TYPE.equals("admob")) {
                    loadInterstitialAd();
                } else if(Config.AD_TYPE.equals("applovin")) {
                    loadInterstitialAdApplovin();
                } else if(Config.AD_TYPE.equals("startapp")) {
                    startAppAd = new StartAppAd(this);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running download and releases the AppLovin ad, if one was created.
        checkStatusTask();
        if (maxInterstitialAd != null) maxInterstitialAd.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so the spinner and display step never run for
        // it; onResume starts a fresh download instead.
        checkStatusTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A download that `onPause` cancelled starts again; the serial executor runs it once the
        // cancelled one has ended.
        if (mTask != null && mTask.isCancelled()) {
            mTask = new DownloadFileFromURL().execute(wallpaper.type.equals("url") ? wallpaper.image_url : "http://wallpapers.example/" + wallpaper.image_upload);
        }
    }

    /**
     * Cancels only a task in the RUNNING state, with interruption; a null mTask, as before any
     * download, throws inside the try and is ignored.
     */
    public void checkStatusTask() {
        try {
            if (mTask.getStatus() == AsyncTask.Status.RUNNING) mTask.cancel(true);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the download after leaving, then calls finish so the activity ends even when the
     * superclass would not.
     */
    public void onBackPressed() {
        super.onBackPressed();
        checkStatusTask();
        finish();
    }

    /**
     * Sends a counter request to the server API on a background thread through
     * Tools.getJSONString; the activity uses it for view_count on open and download_count after a
     * download. Being static, it holds no reference to the activity.
     */
    private static class CountTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return Tools.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // A null or empty reply is only logged; a reply that is not a JSON object with a
            // "result" array prints its JSONException.
            if(json != null && json.length() != 0) {

                try {
                    JSONObject mainJson = new JSONObject(json);
                    JSONArray jsonArray = mainJson.getJSONArray("result");
                    JSONObject objJson;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        objJson = jsonArray.getJSONObject(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("TAG", "no data found!");
            }
        }
    }

    /**
     * Downloads the full image into the cache file. It is an inner class because it writes to
     * fileDirectory + "/" + fileName and updates the activity's views on completion.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // This first connection only reads the content length; "identity" asks the server
                // not to compress, so the length matches the bytes read. The body itself comes
                // through url.openStream, which opens a second connection.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.setRequestProperty("Accept-Encoding", "identity");
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                // Output stream to write file
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(fileDirectory + "/" + fileName)) {
                    byte data[] = new byte[4096];
                    long total = 0;
                    // Copies in 4096-byte chunks and reports progress as a percentage: after 2048
                    // of 8192 bytes, 2048 * 100 / 8192 = 25. total is a long so total * 100 cannot
                    // overflow on large files.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A download that breaks off leaves no file, so the retry is offered, not a part.
                new File(fileDirectory + "/" + fileName).delete();
            }
            // The result is always null; onPostExecute decides success only by whether the cache
            // file exists.
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String file_url) {
            // Stops the spinner, shows the image if the cache file exists and otherwise offers the
            // retry bar. Unlike the cached path in loadWallpaper, no size check is made here.
            lyt_spinner.setRefreshing(false);
            if (fileWallpaper.exists()) {
                setWallpapertoImageview();
            } else {
                showRetrySnackbar();
            }
        }
    }

    /**
     * Scales the bitmap so it covers the full physical screen while keeping its aspect ratio, then
     * cuts out the centred screen-sized area. getRealSize includes the system bars.
     */
    private Bitmap cropBitmapFromCenterAndScreenSize(Bitmap bitmap) {
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float screenHeight = 0;
        float screenWidth = 0;

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        screenHeight = point.y;
        screenWidth = point.x;


        Log.i("TAG", "bitmap_width " + bitmapWidth);
        Log.i("TAG", "bitmap_height " + bitmapHeight);

        float bitmapRatio = bitmapWidth / bitmapHeight;
        float screenRatio = screenWidth / screenHeight;

        Log.i("TAG", "bitmap_ratio " + bitmapRatio);
        Log.i("TAG", "screen_ratio " + screenRatio);

        int bitmapNewWidth = 0;
        int bitmapNewHeight = 0;

        // A taller screen scales to screen width, a wider one to screen height. Screen 1080×2400
        // (ratio 0.45) with a 1920×1080 bitmap (1.78) takes the else branch: height 2400, width
        // 4266; a 1000×4000 bitmap (0.25) gets width 1080 and height 4320.
        if (screenRatio > bitmapRatio) {
            bitmapNewWidth = (int) screenWidth;
            bitmapNewHeight = (int) (bitmapNewWidth / bitmapRatio);
        } else {
            bitmapNewHeight = (int) screenHeight;
            bitmapNewWidth = (int) (bitmapNewHeight * bitmapRatio);
        }


        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true);

        Log.i("TAG", "screenWidth " + screenWidth);
        Log.i("TAG", "screenHeight " + screenHeight);
        Log.i("TAG", "bitmapNewWidth " + bitmapNewWidth);
        Log.i("TAG", "bitmapNewHeight " + bitmapNewHeight);

        // Half the overhang on each axis becomes the crop offset: 4266 wide on a 1080 screen gives
        // gapX (4266 − 1080) / 2 = 1593 and gapY 0; 4320 high on 2400 gives gapY 960.
        int bitmapGapX = (int) ((bitmapNewWidth - screenWidth) / 2);
        int bitmapGapY = (int) ((bitmapNewHeight - screenHeight) / 2);

        Log.i("TAG", "bitmapGapX " + bitmapGapX);
        Log.i("TAG", "bitmapGapY " + bitmapGapY);

        newBitmap = Bitmap.createBitmap(newBitmap, bitmapGapX, bitmapGapY, Math.round(screenWidth), Math.round(screenHeight));

        return newBitmap;
    }

    /**
     * Loads an AdMob interstitial into adMobInterstitialAd; showInterstitialAd shows it only when
     * the load has finished.
     */
    private void loadInterstitialAd() {

        // define AdRequest Interstitial
        AdRequest adRequest = Tools.getAdRequest(this);

        InterstitialAd.load(this, Config.ADMOB_INTERSTITIAL_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                adMobInterstitialAd = interstitialAd;
                adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // After a download (typeInterstitial true) the screen stays open, the
                        // "saved" toast appears and the next ad is loaded; after a wallpaper set
                        // the activity finishes with the success toast.
                        if(typeInterstitial) {
                            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                            loadInterstitialAd();
                            typeInterstitial = false;
                        } else {
                            finish();
                            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.d("Interstitial", "The ad failed to show.");
                        // A failure to show is treated like a dismissal, so the flow still
                        // continues or finishes.
                        onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The reference is cleared once shown, so each loaded ad is shown at most
                        // once and later calls fall back to toasts until a reload completes.
                        adMobInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }
                });
                Log.i("Interstitial", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Interstitial", loadAdError.getMessage());
                // On load failure the reference is cleared and showInterstitialAd will only show
                // toasts; no retry is scheduled here.
                adMobInterstitialAd = null;
                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
            }
        });
    }

    /**
     * Creates the AppLovin interstitial and its listener, then starts the first load; failed loads
     * retry on their own with growing delays.
     */
    private void loadInterstitialAdApplovin() {

        maxInterstitialAd = new MaxInterstitialAd(Config.APPLOVIN_INTERSTITIAL_UNIT_ID, this );
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Reset retry attempt
                retryAttempt = 0;
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Same branching as the AdMob dismissal: stay and reload after a download, finish
                // after a wallpaper set.
                if(typeInterstitial) {
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                    maxInterstitialAd.loadAd();
                    typeInterstitial = false;
                } else {
                    finish();
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {}

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {

                // Interstitial ad failed to load
                // retry with exponentially higher delays up to a maximum delay of 64 seconds

                retryAttempt++;
                // The delay is 2^min(6, retryAttempt) seconds: attempt 1 waits 2 s, attempt 3
                // waits 8 s, and attempt 6 or later stays at 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // The no-argument Handler uses the looper of the thread running this callback.
                new Handler().postDelayed(() -> maxInterstitialAd.loadAd(), delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // Reloads for later use and then runs the hidden handler, so the flow continues as
                // if the ad had been seen.
                maxInterstitialAd.loadAd();
                onAdHidden(ad);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {}


        });

        // Load the first ad
        maxInterstitialAd.loadAd();
    }


    /**
     * Shows the loaded AdMob ad; without one it only shows the toast matching typeInterstitial,
     * and the flag is left as it is.
     */
    private void showInterstitialAd() {
        if (adMobInterstitialAd != null) {
            adMobInterstitialAd.show(ActivityImageSlider.this);
        } else {
            if(typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
        }
    }

    /**
     * Shows the AppLovin ad only when it exists and isReady; otherwise it falls back to the
     * matching toast.
     */
    private void showInterstitialApplovinAd() {
        if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            maxInterstitialAd.showAd();
        } else {
            if(typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
        }
    }

    /**
     * Unlike the AdMob and AppLovin paths, the toast comes first and the flag is cleared here, and
     * the activity stays open. The ad is shown 1500 ms later and relies on startAppAd having been
     * created in LoadInterstitial.
     */
    private void showStartAppInterstitialAd() {
        if(typeInterstitial) {
            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
            typeInterstitial = false;
        } else {
            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> startAppAd.showAd(), 1500);
    }

    /**
     * When the Unity placement is ready, the toast is shown, the flag cleared and the ad shown
     * 1500 ms later. Its listener does nothing, so closing the ad neither finishes the activity
     * nor loads another.
     */
    private void showUnityInterstitialAd() {
        if (UnityAds.isReady(Config.UNITY_INTERSTITIAL_PLACEMENT_ID)){
            if(typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                typeInterstitial = false;
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() ->
                    UnityAds.show(ActivityImageSlider.this, Config.UNITY_INTERSTITIAL_PLACEMENT_ID,new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) { }
                        @Override
                        public void onUnityAdsShowStart(String s) { }
                        @Override
                        public void onUnityAdsShowClick(String s) { }
                        @Override
                        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) { }
                    })
            ,1500);
        } else {
            // Not ready: only the toast appears and the flag is cleared, so the next ad flow
            // starts from false.
            if(typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                typeInterstitial = false;
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
        }
    }
}
