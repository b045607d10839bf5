/*
 * Tests the wallpaper screen, which is opened with an image path in the "WALLPAPER_IMAGE_URL"
 * extra. Picking home, lock or both must store a 360x640 bitmap under the matching
 * WallpaperManager flags. The progress layout must show and then hide within two seconds of
 * main-looper time, after which MainActivity is started and a success toast appears. Other cases
 * check that an unreadable path toasts "error". A last case sets the static Config.AD_STATUS and
 * AD_TYPE for several ad settings and checks that both the image slider and the wallpaper screen
 * still reach their ends.
 */
package com.dradavia.video.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradavia.video.R;
import com.dradavia.video.utilities.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class SetAsWallpaperTest extends Host {

    /**
     * setup() drives the activity through create, start and resume with the extra set. The wait
     * then holds until the crop view has a drawable, so callers only act once the image has
     * loaded.
     */
    static ActivitySetAsWallpaper open(String path) throws InterruptedException {
        ActivitySetAsWallpaper activity = Robolectric.buildActivity(ActivitySetAsWallpaper.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySetAsWallpaper.class).putExtra("WALLPAPER_IMAGE_URL", path)).setup().get();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.CropImageView)).getDrawable() != null);
        return activity;
    }

    /**
     * Resolved against the working directory the tests run in, and read as a local file rather
     * than fetched from the server.
     */
    static final String IMAGE = new File("stubs/server/upload/sunset.jpg").getAbsolutePath();

    @Test
    public void setsCroppedImageWithItsFlagsThenReturnsToMain() throws Exception {
        // Each row pairs a button id with the flags it must set: Home gives FLAG_SYSTEM, Lock
        // gives FLAG_LOCK, and Both gives their union.
        int[][] options = {{R.id.Home, WallpaperManager.FLAG_SYSTEM}, {R.id.Lock, WallpaperManager.FLAG_LOCK},
                {R.id.Both, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK}};
        for (int[] option : options) {
            // A fresh activity is needed on each pass, because the previous one has already gone
            // on to MainActivity.
            ActivitySetAsWallpaper activity = open(IMAGE);
            assertSets(activity, option[0], option[1]);
            // Only the Lock row reads the lock slot. For Both, 1|2 = 3 is not FLAG_LOCK (2), so
            // the system slot is read.
            Bitmap bitmap = shadowOf(WallpaperManager.getInstance(activity))
                    .getBitmap(option[1] == WallpaperManager.FLAG_LOCK ? option[1] : WallpaperManager.FLAG_SYSTEM);
            assertEquals(360, bitmap.getWidth());
            assertEquals(640, bitmap.getHeight());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_progress).getVisibility());
            // The progress layout is still visible straight after the set and must be gone once
            // two seconds of looper time have run.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(View.GONE, activity.findViewById(R.id.lyt_progress).getVisibility());
            Intent main = nextStarted(activity);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // Exact equality also proves that no flag other than clear-top and single-top is set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
            assertEquals(string(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void fileThatFailsToLoadToastsError() throws Exception {
        // No wait for a drawable here, since a path that does not exist never loads an image.
        Robolectric.buildActivity(ActivitySetAsWallpaper.class, new Intent(RuntimeEnvironment.getApplication(), ActivitySetAsWallpaper.class)
                .putExtra("WALLPAPER_IMAGE_URL", "/missing/none.jpg")).setup();
        waitFor(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherAdPathsReachTheirEndsOnEitherScreen() throws Exception {
        // Each row is {AD_STATUS, AD_TYPE}. The last row turns ads off.
        String[][] settings = {{"on", "applovin"}, {"on", "startapp"}, {"on", "unity"}, {"off", "admob"}};
        for (String[] setting : settings) {
            Config.AD_STATUS = setting[0];
            Config.AD_TYPE = setting[1];
            ActivityImageSlider slider = ready(0);
            assertSets(slider, R.id.Home, WallpaperManager.FLAG_SYSTEM);
            // Clearing the toasts makes the check below see only a toast raised while the looper
            // idles.
            ShadowToast.reset();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(string(R.string.msg_success), ShadowToast.getTextOfLatestToast());
            // Only the applovin setting finishes the slider.
            assertEquals(setting[1].equals("applovin"), slider.isFinishing());
            // The banner container stays empty under every setting.
            assertEquals(0, ((ViewGroup) slider.findViewById(R.id.banner_ad_view)).getChildCount());

            ActivitySetAsWallpaper activity = open(IMAGE);
            assertSets(activity, R.id.Home, WallpaperManager.FLAG_SYSTEM);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            // With startapp, the screen finishes without starting any activity. Every other
            // setting goes on to MainActivity.
            if (setting[1].equals("startapp")) {
                assertTrue(activity.isFinishing());
                assertNull(shadowOf(activity).getNextStartedActivity());
            } else {
                assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
            }
        }
    }
}
