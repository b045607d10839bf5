package com.dradavia.video.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import com.dradavia.video.R;
import com.dradavia.video.models.Wallpaper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class ImageSliderTest extends Host {

    @Test
    public void showsUploadAndUrlWallpapers() throws Exception {
        ArrayList<Wallpaper> items = wallpapers();
        int views = server.count("1", "views");
        ActivityImageSlider activity = Robolectric.buildActivity(ActivityImageSlider.class, sliderIntent(items, 0)).setup().get();
        waitFor(() -> activity.readySet);
        assertNotNull(((ImageView) activity.findViewById(R.id.imgThumb)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.blur_image)).getDrawable());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.img)).getDrawable() != null);
        assertArrayEquals(serverFile("upload/sunset.jpg"), Files.readAllBytes(activity.fileWallpaper.toPath()));
        assertEquals("5 KB", ((TextView) activity.findViewById(R.id.size)).getText().toString());
        assertEquals("14", ((TextView) activity.findViewById(R.id.downloads)).getText().toString());
        assertEquals("360 x 640", ((TextView) activity.findViewById(R.id.resolution)).getText().toString());
        waitFor(() -> count("1", "views") == views + 1);

        ActivityImageSlider url = Robolectric.buildActivity(ActivityImageSlider.class, sliderIntent(items, 3)).setup().get();
        waitFor(() -> url.readySet);
        assertArrayEquals(serverFile("images/forest.jpg"), Files.readAllBytes(url.fileWallpaper.toPath()));
    }

    static int count(String id, String field) {
        try {
            return server.count(id, field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
