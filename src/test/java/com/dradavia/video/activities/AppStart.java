/*
 * Opens the slider on the listed wallpaper at the position from -Dposition, or 0 when unset. It
 * pumps the looper until the image or a snackbar shows, prints the screen's fields, then draws the
 * whole window into a 360 by 640 PNG.
 */
package com.dradavia.video.activities;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavia.video.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (mvn -q test -Dtest=AppStart -Dposition=N): the slider opened on wallpapers.json as the
 * app's list screen opens it; prints what the screen shows and writes it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart extends Host {

    @Test
    public void start() throws Exception {
        ActivityImageSlider activity = open(wallpapers(), Integer.getInteger("position", 0));
        ImageView image = activity.findViewById(R.id.img);
        // Either outcome ends the wait, so a failed load still prints and draws.
        waitFor(() -> image.getDrawable() != null || snackbar(activity) != null);
        ImageView favorite = activity.findViewById(R.id.favorite);
        // The star counts as a favourite when its drawable was created from ic_star_red.
        System.out.println("wallpaper " + activity.wallpaper.image_id + " (" + activity.wallpaper.category_name + ")"
                + "\nsize: " + ((TextView) activity.findViewById(R.id.size)).getText()
                + "\ndownloads: " + ((TextView) activity.findViewById(R.id.downloads)).getText()
                + "\nresolution: " + ((TextView) activity.findViewById(R.id.resolution)).getText()
                + "\nfavourite: " + (shadowOf(favorite.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_red)
                + "\nimage shown: " + (image.getDrawable() != null)
                + "\nsnackbar: " + snackbar(activity));

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp mdpi screen, where 1 dp is 1 px. The window is
        // therefore measured and laid out at exactly that pixel size before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen: target/screen.png");
    }
}
