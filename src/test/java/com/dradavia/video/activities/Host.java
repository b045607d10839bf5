/*
 * Base for the Robolectric tests. A static block starts a WallpaperServer over stubs/server and
 * points the JVM's HTTP proxy at it, so every http URL the app opens is answered locally. The
 * helpers build the slider Intent from wallpapers.json, pump the main looper until a condition
 * holds and control the network and wallpaper state. serving swaps in a one-off server.
 * clearStatics runs before each test and resetSettings after it, undoing state that would
 * otherwise leak from one test into the next.
 */
package com.dradavia.video.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.dradavia.video.R;
import com.dradavia.video.models.Wallpaper;
import com.dradavia.video.utilities.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hk.ids.gws.android.sclick.SClick;
import server.WallpaperServer;

/**
 * The host's part for the tests and the start: the server stand-in behind the JVM's proxy
 * setting, the Intent the app's list screen would send, and the main looper pumped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    static final WallpaperServer server;

    static {
        try {
            server = new WallpaperServer(new File("stubs/server"));
        } catch (Exception e) {
            // Wrapping the failure makes loading any test class fail at once, with the cause
            // attached.
            throw new ExceptionInInitializerError(e);
        }
        // An HTTP proxy receives the full URL, so whichever host the wallpaper URLs name, the
        // request reaches this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** The wallpapers of wallpapers.json. */
    static ArrayList<Wallpaper> wallpapers() throws Exception {
        ArrayList<Wallpaper> items = new ArrayList<>();
        JSONArray array = new JSONArray(new String(serverFile("wallpapers.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Wallpaper wallpaper = new Wallpaper();
            // Each public field is filled from the JSON key of the same name: int fields through
            // getInt, all others through getString. A missing key throws JSONException.
            for (Field field : Wallpaper.class.getFields()) {
                field.set(wallpaper, field.getType() == int.class ? json.getInt(field.getName()) : json.getString(field.getName()));
            }
            items.add(wallpaper);
        }
        return items;
    }

    /** The Intent the list screen sends for the item at position. */
    static Intent sliderIntent(ArrayList<Wallpaper> items, int position) {
        Bundle args = new Bundle();
        args.putSerializable("key.ARRAY_LIST", items);
        // The list goes inside a Bundle under key.ARRAY_LIST, next to the position and the
        // selected item.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityImageSlider.class)
                .putExtra("key.BUNDLE", args)
                .putExtra("POSITION_ID", position)
                .putExtra("key.EXTRA_OBJC", items.get(position));
    }

    static ActivityImageSlider open(ArrayList<Wallpaper> items, int position) {
        // setup takes the activity through create, start and resume to a visible window.
        return Robolectric.buildActivity(ActivityImageSlider.class, sliderIntent(items, position)).setup().get();
    }

    /** The slider at position, once its image shows. */
    static ActivityImageSlider ready(int position) throws Exception {
        ActivityImageSlider activity = open(wallpapers(), position);
        waitFor(() -> activity.readySet);
        return activity;
    }

    /** Pumps the main looper until the condition holds, for 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 2001 rounds of idle plus a 10 ms sleep, about 20 s. Each idle runs the
        // tasks that background threads posted to the main looper, and the final idle flushes
        // whatever the last round queued.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 2000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started from activity, waiting for it. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the Intent it returns; the one-element array carries that
        // Intent out of the lambda.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static int count(String id, String field) {
        try {
            return server.count(id, field);
        } catch (Exception e) {
            // Server errors become assertion failures, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes Tools.isNetworkAvailable true, and null makes it
        // false.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // A missing file gives null. assertArrayEquals then fails, and Arrays.equals inside a
            // wait returns false instead of throwing.
            return null;
        }
    }

    /** Taps the screen's set button and, in the dialog, the option. */
    static <T extends Activity> T setFrom(T activity, int option) {
        // The slider's set button has the id setwall; any other activity is expected to have
        // btn_set_wallpaper.
        activity.findViewById(activity instanceof ActivityImageSlider ? R.id.setwall : R.id.btn_set_wallpaper).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return activity;
    }

    /** Sets from the option and waits until exactly the wallpapers of these flags are set anew. */
    static void assertSets(Activity activity, int option, int flags) throws InterruptedException {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        int home = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        int lock = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK);
        setFrom(activity, option);
        // Waits on the lock id only when flags is FLAG_LOCK alone, and otherwise on the home id.
        // The asserts then require each id to have changed exactly when its flag is set; e.g.
        // FLAG_SYSTEM alone must leave the lock id as it was.
        waitFor(() -> wallpaperManager.getWallpaperId(flags == WallpaperManager.FLAG_LOCK ? flags : WallpaperManager.FLAG_SYSTEM)
                != (flags == WallpaperManager.FLAG_LOCK ? lock : home));
        assertEquals((flags & WallpaperManager.FLAG_SYSTEM) != 0, wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) != home);
        assertEquals((flags & WallpaperManager.FLAG_LOCK) != 0, wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) != lock);
    }

    static byte[] serverFile(String path) throws Exception {
        // The path is resolved against the working directory.
        return Files.readAllBytes(new File("stubs/server", path).toPath());
    }

    /**
     * Serves stubs/server's files in the stand-in's place behind the proxy setting (reset after the
     * test); path's answer waits for hold and, when cut, breaks off half way as a dropped network does.
     */
    static ServerSocket serving(String path, CountDownLatch hold, boolean cut) throws IOException {
        // Port 0 takes any free port on loopback. The caller's try-with-resources closes the
        // socket, which makes accept throw and ends the loop.
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String requested = URI.create(reader.readLine().split(" ")[1]).getPath();
                    while (!reader.readLine().isEmpty()) ;
                    byte[] body = serverFile(requested);
                    // Only the request for path waits for hold, for up to 20 s. A latch already at
                    // zero passes at once, and a timed-out wait sends the whole body.
                    boolean special = requested.equals(path) && hold.await(20, TimeUnit.SECONDS);
                    // Content-Length always states the full size, so a cut answer ends short of
                    // it.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    socket.getOutputStream().write(body, 0, special && cut ? body.length / 2 : body.length);
                    if (special && cut) {
                        Thread.sleep(500);
                        // After a pause, linger 0 makes the close reset the connection instead of
                        // ending it cleanly.
                        socket.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                    // a missing file, or the server closed: the connection closes unanswered
                }
            }
        }).start();
        // The app's next requests go here until resetSettings restores the shared server's port.
        System.setProperty("http.proxyPort", String.valueOf(serverSocket.getLocalPort()));
        return serverSocket;
    }

    /** The retry snackbar's text, or null while none shows. */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // No snackbar_text view in the window means no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    /** Statics that outlive a test in Robolectric's sandbox: the clicks SClick saw, FileProvider's roots. */
    @Before
    public void clearStatics() throws Exception {
        for (Field field : new Field[]{SClick.class.getDeclaredField("lastClicks"), FileProvider.class.getDeclaredField("sCache")}) {
            // Both fields are private static Maps, so they are opened by reflection and emptied in
            // place.
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    @After
    public void resetSettings() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Glide and the Config fields are static, so a test's changes to them would otherwise
        // carry into the next test.
        Glide.tearDown();
        Config.AD_STATUS = "on";
        Config.AD_TYPE = "admob";
        Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS = true;
    }
}
