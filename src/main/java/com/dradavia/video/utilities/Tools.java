/*
 * Helpers shared by the screens: network and theme checks, plus HTTP and file reading through one
 * copy loop, and ways to hand image bytes on. shareImage and setWallpaperFromOtherApp first write
 * the bytes to the cache through saveForSharing and pass on a FileProvider Uri. setGifWallpaper
 * sets the bytes directly, and downloadImageLegacy fetches and saves on its own thread.
 */
package com.dradavia.video.utilities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dradavia.video.R;
import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Tools {

    private final Context context;

    public Tools(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; the tests drive this through
        // setOnline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void getTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void toastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static AdRequest getAdRequest(Activity activity) {
        return new AdRequest.Builder().build();
    }

    /**
     * The body of an HTTP GET, or null when it fails.
     */
    public static String getJSONString(String url) {
        // URL.openStream follows the JVM's http.proxyHost and http.proxyPort, which is how the
        // tests route every request to a local server.
        try (InputStream input = new URL(url).openStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            return output.toString("UTF-8");
        } catch (IOException e) {
            Log.e("Tools", "GET " + url + " failed", e);
            return null;
        }
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            return output.toByteArray();
        }
    }

    public static String createName(String url) {
        // Returns the text after the last slash, e.g. upload/sunset.jpg gives sunset.jpg. With no
        // slash lastIndexOf is -1, so the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static void shareImage(Activity activity, byte[] bytes, String name, String mime) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, saveForSharing(activity, bytes, name));
        // The read grant lets the chosen app open the content Uri without access to the app's own
        // files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void setWallpaperFromOtherApp(Activity activity, byte[] bytes, String name, String mime) throws IOException {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(saveForSharing(activity, bytes, name), mime);
        // The type is sent twice, as the data type and as a mimeType extra; the tests check both.
        intent.putExtra("mimeType", mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Writes the bytes to the cache folder that the app's FileProvider serves and returns its Uri.
     */
    private static Uri saveForSharing(Activity activity, byte[] bytes, String name) throws IOException {
        File directory = new File(activity.getCacheDir(), "shared");
        directory.mkdirs();
        // A file of the same name is overwritten, so repeated shares of one wallpaper reuse one
        // cache file.
        File file = new File(directory, name);
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        // The authority is the package name plus .provider and must match the manifest's provider
        // entry, or getUriForFile fails.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
    }

    /**
     * WallpaperManager takes the GIF's first frame. Called from Glide's thread, so it toasts on the
     * UI thread.
     */
    public static void setGifWallpaper(Activity activity, byte[] bytes, String name, String mime) {
        // Success is assumed unless setStream throws.
        int message = R.string.msg_success;
        try {
            WallpaperManager.getInstance(activity).setStream(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            Log.e("Tools", "setStream failed", e);
            message = R.string.msg_failed;
        }
        String text = activity.getString(message);
        // The message text is read on the calling thread; only the Toast itself is posted to the
        // UI thread.
        activity.runOnUiThread(() -> toastMessage(activity, text));
    }

    /**
     * Downloads url on a background thread to Pictures/<app_name>/<name><ext> and tells the media
     * scanner.
     */
    public static void downloadImageLegacy(Activity activity, String name, String url, String ext) {
        // The application context is captured so the thread does not hold on to the activity.
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    context.getString(R.string.app_name));
            // The result of mkdirs is ignored. If the folder cannot be made, opening the file
            // fails and the download is logged as failed.
            directory.mkdirs();
            File file = new File(directory, name + ext);
            try (InputStream input = new URL(url).openStream(); OutputStream output = new FileOutputStream(file)) {
                copy(input, output);
            } catch (IOException e) {
                Log.e("Tools", "download of " + url + " failed", e);
                // On failure the media scanner is not told.
                return;
            }
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }).start();
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; the callers'
        // try blocks do that.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
