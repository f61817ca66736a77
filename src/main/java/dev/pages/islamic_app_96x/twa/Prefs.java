/*
 * Reads the app's settings from the private "adhan" SharedPreferences file, and each getter
 * supplies its own default when a key is absent.
 */
package dev.pages.islamic_app_96x.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

final class Prefs {
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("adhan", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c)      { return sp(c).getBoolean("on", false); }
    /**
     * Location counts as set once a "lat" key exists, whatever its value.
     */
    static boolean hasLoc(Context c)       { return sp(c).contains("lat"); }
    
    /**
     * Coordinates are stored as the raw long bits of a double and converted back here; a missing
     * key yields 0.0.
     */
    static double  lat(Context c)          { return Double.longBitsToDouble(sp(c).getLong("lat", 0)); }
    
    static double  lon(Context c)          { return Double.longBitsToDouble(sp(c).getLong("lon", 0)); }
    static int     methodId(Context c)     { return sp(c).getInt("mid", 3); }
    static int     school(Context c)       { return sp(c).getInt("school", 0); }
    /**
     * Per-prayer keys are "p" plus the index, so prayer 2 uses "p2"; unset prayers count as on.
     */
    static boolean prayerOn(Context c, int i) { return sp(c).getBoolean("p" + i, true); }
    static int     volume(Context c)       { return sp(c).getInt("vol", 100); }
    static boolean preOn(Context c)        { return sp(c).getBoolean("pre", false); }
    static int     preMin(Context c)       { return sp(c).getInt("pm", 10); }
    /**
     * Returns a fixed 10 without reading preferences.
     */
    static int postMin(Context c) { return 10; }
    
    static boolean reminderOn(Context c, int i) { return sp(c).getBoolean("r" + i, true); }
    
    static boolean preSound(Context c)     { return sp(c).getBoolean("psnd", true);  }
    static boolean preVib(Context c)       { return sp(c).getBoolean("pvib", true);  }
    static boolean postOn(Context c)       { return sp(c).getBoolean("pa", false);   }
    static boolean sunOn(Context c)        { return sp(c).getBoolean("sun", false);  }
    static boolean sunPreOn(Context c)     { return sp(c).getBoolean("spre", false); }
    static String  toneStr(Context c)      { return sp(c).getString("tone", ""); } // "" = افتراضي
    /**
     * "none" means silence and yields null; any other non-empty string is parsed as a tone URI,
     * and an empty value falls back to the system's default notification sound.
     */
    static Uri tone(Context c) {
        String s = toneStr(c);
        if ("none".equals(s)) return null;
        if (s.length() > 0) { try { return Uri.parse(s); } catch (Throwable ignore) {} }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
