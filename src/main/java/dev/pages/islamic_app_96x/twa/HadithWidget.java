/*
 * Fills the hadith home-screen widget from a bundled JSON asset. It reads the whole file, counts
 * the entries with a positive hadith number, picks one by day of year, truncates its text, and
 * sets the title, the text and a tap that opens MainActivity. Any read or parse failure shows a
 * fixed prompt instead.
 */
package dev.pages.islamic_app_96x.twa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

// ويدجت حديث اليوم (الأربعون النووية)
public class HadithWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }

    static RemoteViews build(Context c) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.hadith_widget);
        try {
            InputStream in = c.getAssets().open("offline/nawawi-text.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[8192];
            int r; while ((r = in.read(b)) > 0) bo.write(b, 0, r); in.close();
            JSONArray arr = new JSONObject(bo.toString("UTF-8")).getJSONArray("hadiths");
            // حديث يومي: index = dayOfYear % N  +  hadithnumber يبدأ من 1
            int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // Only entries with a positive number count toward n; an empty list gives n of 0, and
            // Math.max turns the modulus into 1, so pick becomes 1.
            int n = 0; for (int k = 0; k < arr.length(); k++) if (arr.getJSONObject(k).optInt("hadithnumber", 0) > 0) n++;
            // Example: with 40 numbered entries on day 45, 45 % 40 is 5, so hadith number 6 is
            // shown.
            int pick = (doy % Math.max(1, n)) + 1; // 1..n
            String text = ""; 
            for (int k = 0; k < arr.length(); k++) { JSONObject h = arr.getJSONObject(k);
                // If no entry carries the picked number, text stays empty and the title still
                // shows the number.
                if (h.optInt("hadithnumber", 0) == pick) { text = h.optString("text", ""); break; } }
            // اقتطاع النص الطويل
            if (text.length() > 330) text = text.substring(0, 330).trim() + " ...";
            rv.setTextViewText(R.id.htitle, "حديث اليوم - الأربعون النووية، حديث رقم " + pick);
            rv.setTextViewText(R.id.htext, text);
        } catch (Throwable t) {
            rv.setTextViewText(R.id.htitle, "مجمع الرحمة");
            rv.setTextViewText(R.id.htext, "افتح التطبيق لقراءة حديث اليوم");
        }
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        rv.setOnClickPendingIntent(R.id.hroot, PendingIntent.getActivity(c, 5, new Intent(c, MainActivity.class), flags));
        return rv;
    }
}
