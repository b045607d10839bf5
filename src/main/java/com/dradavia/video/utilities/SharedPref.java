/*
 * Reads settings from the private preferences file named setting.
 */
package com.dradavia.video.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private final SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public Boolean getIsFullScreen() {
        // Returns false when full_screen was never written; the tests set it to true in this same
        // file.
        return sharedPreferences.getBoolean("full_screen", false);
    }
}
