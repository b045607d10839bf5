/*
 * Shows an image file whose path comes from the launching Intent, loaded by Glide into the
 * screen's single ImageView.
 */
package com.dradavia.video.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dradavia.video.R;
import com.dradavia.video.utilities.Tools;

import java.io.File;

/**
 * Shows the image file named by the "fullscreen" extra, filling the screen.
 */
public class FullScreenImageView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_full_screen_image_view);
        ImageView imageView = findViewById(R.id.full_screen_image);
        // The tests pass the slider's cached wallpaper path under this extra. Glide decodes the
        // file off the main thread and sets the drawable later.
        Glide.with(this).load(new File(getIntent().getStringExtra("fullscreen"))).into(imageView);
    }
}
