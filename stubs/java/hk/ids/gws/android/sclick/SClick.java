package hk.ids.gws.android.sclick;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the click-throttle library (not served here): lets a key through at most once
 * in the given time.
 */
public class SClick {

    private static final Map<String, Long> lastClicks = new HashMap<>();

    /**
     * False when the key was last let through less than ms ago; else records now and returns true.
     */
    public static synchronized boolean check(String key, long ms) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastClicks.get(key);
        if (last != null && now - last < ms) {
            return false;
        }
        lastClicks.put(key, now);
        return true;
    }
}
