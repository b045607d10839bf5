/*
 * Drives ActivityImageSlider through the Host helpers against the local wallpaper server and
 * checks what a user sees. This covers the image loaded from upload or URL and cached, cache reuse
 * and rejection, and the error, offline and retry snackbars. It also covers favourites, the info
 * dialog, share, download, reload, setting the wallpaper in each mode, crop, full-screen and
 * close. The server's view and download counters are read before and after an action to show that
 * the slider reports them.
 */
package com.dradavia.video.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavia.video.R;
import com.dradavia.video.models.Wallpaper;
import com.dradavia.video.utilities.Config;
import com.dradavia.video.utilities.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ImageSliderTest extends Host {

    @Test
    public void showsUploadAndUrlWallpapers() throws Exception {
        // The server's view counter for wallpaper 1 is read first; opening the slider must raise
        // it by exactly one.
        int views = count("1", "views");
        ActivityImageSlider activity = ready(0);
        assertNotNull(((ImageView) activity.findViewById(R.id.imgThumb)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.blur_image)).getDrawable());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.img)).getDrawable() != null);
        // The cached file must hold exactly the bytes served as upload/sunset.jpg.
        assertArrayEquals(serverFile("upload/sunset.jpg"), bytes(activity.fileWallpaper));
        // Size, downloads and resolution come from the first entry of wallpapers.json.
        assertEquals("5 KB", ((TextView) activity.findViewById(R.id.size)).getText().toString());
        assertEquals("14", ((TextView) activity.findViewById(R.id.downloads)).getText().toString());
        assertEquals("360 x 640", ((TextView) activity.findViewById(R.id.resolution)).getText().toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.banner_ad_view)).getChildCount());
        waitFor(() -> count("1", "views") == views + 1);

        // The fourth entry is fetched from its image_url, served as images/forest.jpg.
        assertArrayEquals(serverFile("images/forest.jpg"), bytes(ready(3).fileWallpaper));

        // Deleting the cached copy forces the next slider to download, and the hold latch stalls
        // that download's answer.
        activity.fileWallpaper.delete();
        CountDownLatch hold = new CountDownLatch(1);
        try (ServerSocket holding = serving("/upload/sunset.jpg", hold, false)) {
            ActivityController<ActivityImageSlider> backgrounded = Robolectric.buildActivity(ActivityImageSlider.class, sliderIntent(wallpapers(), 0)).setup();
            // A non-empty fileDirectory shows the download has begun before the activity is
            // paused. The answer is released while the activity is paused, and after resume the
            // full file must still arrive.
            waitFor(() -> !backgrounded.get().fileDirectory.isEmpty());
            backgrounded.pause();
            hold.countDown();
            backgrounded.resume();
            waitFor(() -> backgrounded.get().readySet);
            assertArrayEquals(serverFile("upload/sunset.jpg"), bytes(backgrounded.get().fileWallpaper));
        }
    }

    @Test
    public void cachedCopyWithinTenKbIsShownElseDeletedAndRetried() throws Exception {
        File cached = assertShownFromCache(wallpapers(), 0, "upload/sunset.jpg");

        // The cached image is replaced by 16 KB of zeros. The listed size is 5 KB, so 16 KB is 11
        // KB off, beyond the ten KB allowed; the slider must reject the file, delete it and offer
        // a retry that downloads it again.
        Files.write(cached.toPath(), new byte[16 * 1024]);
        ActivityImageSlider corrupt = open(wallpapers(), 0);
        waitFor(() -> snackbar(corrupt) != null);
        assertEquals(string(R.string.msg_error), snackbar(corrupt));
        assertFalse(cached.exists());
        corrupt.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> corrupt.readySet);
        assertArrayEquals(serverFile("upload/sunset.jpg"), bytes(cached));
    }

    @Test
    public void cachedSizeInMegabytes() throws Exception {
        ArrayList<Wallpaper> items = wallpapers();
        // The listed size is set in megabytes, so the slider must read MB as well as KB when
        // comparing with the cached file.
        items.get(1).size = "0.04 MB";
        assertShownFromCache(items, 1, "upload/ocean.png");
    }

    /** Opens the slider with the server's file already cached: it shows with no download. */
    static File assertShownFromCache(ArrayList<Wallpaper> items, int position, String path) throws Exception {
        // The slider's cache file is cacheDir/Wallpapers/cache/ plus the file name of the server
        // path.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Wallpapers/cache/" + new File(path).getName());
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), serverFile(path));
        // A marked modification time that must survive the opening proves the file was neither
        // downloaded nor rewritten.
        cached.setLastModified(1000);
        ActivityImageSlider activity = open(items, position);
        waitFor(() -> activity.readySet);
        assertEquals(1000, cached.lastModified());
        return cached;
    }

    @Test
    public void failedLoadOffersRetryWithErrorOrOffline() throws Exception {
        ArrayList<Wallpaper> items = wallpapers();
        // A path the server has no file for closes the connection unanswered, which must end in
        // the error snackbar.
        items.get(0).image_upload = "upload/missing.jpg";
        ActivityImageSlider activity = open(items, 0);
        waitFor(() -> snackbar(activity) != null);
        assertEquals(string(R.string.msg_error), snackbar(activity));

        // A latch at zero lets the answer start at once. cut sends half of the body and then
        // resets, and the partial file must not be kept.
        try (ServerSocket dropping = serving("/upload/sunset.jpg", new CountDownLatch(0), true)) {
            ActivityImageSlider broken = open(wallpapers(), 0);
            waitFor(() -> snackbar(broken) != null || broken.readySet);
            assertEquals(string(R.string.msg_error), snackbar(broken));
            assertFalse(broken.fileWallpaper.exists());
        }

        // With no active network the slider must show the offline text rather than the error text.
        setOnline(false);
        ActivityImageSlider offline = open(items, 0);
        waitFor(() -> snackbar(offline) != null);
        assertEquals(string(R.string.msg_offline), snackbar(offline));
    }

    @Test
    public void favoriteTapStoresThenRemoves() throws Exception {
        ActivityImageSlider activity = open(wallpapers(), 0);
        DBHelper dbHelper = new DBHelper(activity);
        ImageView favorite = activity.findViewById(R.id.favorite);
        favorite.performClick();
        assertTrue(dbHelper.isFavoritesExist("1"));
        assertEquals(R.drawable.ic_star_red, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        // A second tap straight after the first is ignored, so the favourite stays stored.
        favorite.performClick();
        assertTrue(dbHelper.isFavoritesExist("1"));

        // Letting a second pass on the main looper makes the next tap count, and that tap removes
        // the favourite.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        favorite.performClick();
        assertFalse(dbHelper.isFavoritesExist("1"));
        assertEquals(R.drawable.ic_star_white, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsValuesAndOneChipPerTag() throws Exception {
        ActivityImageSlider activity = open(wallpapers(), 0);
        activity.findViewById(R.id.info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) dialog.findViewById(R.id.itemid)).getText().toString());
        assertEquals("Nature", ((TextView) dialog.findViewById(R.id.txt_category_name)).getText().toString());
        assertEquals("image/jpeg", ((TextView) dialog.findViewById(R.id.txt_mime_type)).getText().toString());
        assertEquals("120", ((TextView) dialog.findViewById(R.id.txt_view_count)).getText().toString());
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.recycler_view_tags)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_tags).getVisibility());

        // For the second entry the tag row must be hidden.
        open(wallpapers(), 1).findViewById(R.id.info).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.lyt_tags).getVisibility());
    }

    @Test
    public void shareSendsCachedBytesOnceShown() throws Exception {
        ArrayList<Wallpaper> items = wallpapers();
        // While the image never arrives, share must answer with the msg_set toast.
        items.get(1).image_upload = "upload/missing.png";
        ActivityImageSlider loading = open(items, 1);
        shadowOf(loading).clickMenuItem(R.id.share);
        assertEquals(string(R.string.msg_set), ShadowToast.getTextOfLatestToast());

        ActivityImageSlider activity = ready(1);
        // Offline, share toasts alert_share even though the file is cached.
        setOnline(false);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(string(R.string.alert_share), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The chooser wraps the real Intent in EXTRA_INTENT. Its stream Uri must read back the
        // exact bytes of the served ocean.png.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        try (InputStream input = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(serverFile("upload/ocean.png"), input.readAllBytes());
        }
    }

    @Test
    public void downloadSavesToPicturesAndCounts() throws Exception {
        int downloads = count("1", "downloads");
        ActivityImageSlider activity = ready(0);
        shadowOf(activity).clickMenuItem(R.id.downlaod);
        // The saved file is named after the last path part of the upload URL and lies in
        // Pictures/Wallpapers, the folder named after app_name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers/sunset.jpg");
        byte[] expected = serverFile("upload/sunset.jpg");
        // The download runs on its own thread; the media scanner being told of the path marks its
        // end.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertArrayEquals(expected, bytes(saved));
        // Five seconds on the main looper let the saved toast appear.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(string(R.string.snack_bar_saved), ShadowToast.getTextOfLatestToast());
        waitFor(() -> count("1", "downloads") == downloads + 1);
    }

    @Test
    public void reloadFetchesTheFileAgain() throws Exception {
        ActivityImageSlider activity = ready(0);
        // The cached file is overwritten with three bytes; reload must download the full file
        // again over them.
        Files.write(activity.fileWallpaper.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).clickMenuItem(R.id.reload);
        byte[] expected = serverFile("upload/sunset.jpg");
        waitFor(() -> Arrays.equals(expected, bytes(activity.fileWallpaper)));
    }

    @Test
    public void setReachesWallpaperManagerWithItsFlags() throws Exception {
        // Pairs each set option with the WallpaperManager flags it must change: Home the system
        // wallpaper, Lock the lock one, Both both.
        int[][] options = {{R.id.Home, WallpaperManager.FLAG_SYSTEM}, {R.id.Lock, WallpaperManager.FLAG_LOCK},
                {R.id.Both, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK}};
        for (int[] option : options) {
            ActivityImageSlider activity = ready(0);
            assertSets(activity, option[0], option[1]);
            // After 2.5 s the slider must have finished and shown the success toast.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertTrue(activity.isFinishing());
            assertEquals(string(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        }

        // With full_screen on, the bitmap that gets set must match the display's real size in
        // pixels.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putBoolean("full_screen", true).commit();
        ActivityImageSlider activity = ready(0);
        assertSets(activity, R.id.Home, WallpaperManager.FLAG_SYSTEM);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        Bitmap bitmap = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(screen, new Point(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Test
    public void gifIsSetFromItsBytes() throws Exception {
        ActivityImageSlider activity = ready(2);
        // For the third entry, a GIF, the set button sets the wallpaper at once from the file's
        // bytes, with no options dialog.
        activity.findViewById(R.id.setwall).performClick();
        waitFor(() -> string(R.string.msg_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void otherAppsRowFollowsConfigAndAttachesData() throws Exception {
        ActivityImageSlider activity = ready(0);
        // The flag is changed after the slider opened and must still hide the row, so it is read
        // when the dialog is built.
        Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS = false;
        activity.findViewById(R.id.setwall).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.Otherapp).getVisibility());

        Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS = true;
        // A second on the looper first, so the next tap on set is not ignored.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        setFrom(activity, R.id.Otherapp);
        // The ATTACH_DATA Intent inside the chooser must carry image/jpeg both as its type and as
        // the mimeType extra.
        Intent attach = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpeg", attach.getType());
        assertEquals("image/jpeg", attach.getStringExtra("mimeType"));
    }

    @Test
    public void cropOpensSetAsWallpaperWithCachedFile() throws Exception {
        ActivityImageSlider activity = setFrom(ready(0), R.id.crop);
        Intent crop = nextStarted(activity);
        assertEquals(ActivitySetAsWallpaper.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the cached file's path under WALLPAPER_IMAGE_URL.
        assertEquals(activity.fileWallpaper.getPath(), crop.getStringExtra("WALLPAPER_IMAGE_URL"));
    }

    @Test
    public void tappingImageOpensFullScreenView() throws Exception {
        ActivityImageSlider activity = ready(0);
        activity.findViewById(R.id.img).performClick();
        Intent intent = nextStarted(activity);
        // The full-screen Intent carries the same cached path, and an activity built from it must
        // show the image.
        assertEquals(activity.fileWallpaper.getPath(), intent.getStringExtra("fullscreen"));
        FullScreenImageView fullScreen = org.robolectric.Robolectric.buildActivity(FullScreenImageView.class, intent).setup().get();
        waitFor(() -> ((ImageView) fullScreen.findViewById(R.id.full_screen_image)).getDrawable() != null);
    }

    @Test
    public void closeLeavesTheSlider() throws Exception {
        ActivityImageSlider activity = open(wallpapers(), 0);
        // Close must finish the slider even before the image has loaded.
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favoritesAreKeptAndDeletedById() throws Exception {
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        ArrayList<Wallpaper> items = wallpapers();
        dbHelper.addOneFavorite(items.get(0));
        dbHelper.addOneFavorite(items.get(1));
        // Deleting wallpaper 1 must leave wallpaper 2 stored; 3 was never added.
        dbHelper.deleteFavorites(items.get(0));
        assertFalse(dbHelper.isFavoritesExist("1"));
        assertTrue(dbHelper.isFavoritesExist("2"));
        assertFalse(dbHelper.isFavoritesExist("3"));
    }
}
