/*
 * Sets the app theme and shows the main layout.
 */
package com.dradavia.video.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dradavia.video.R;
import com.dradavia.video.utilities.Tools;

/**
 * The launcher, and the screen that ActivitySetAsWallpaper returns to.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the inflated views use it.
        Tools.getTheme(this);
        setContentView(R.layout.activity_main);
    }
}
