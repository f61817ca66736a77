/*
 * Builds the prayer-times home-screen widget. Without a saved location it shows a prompt;
 * otherwise it shows the next prayer with its time and a row of the day's times, all taken from
 * Scheduler. refresh rebuilds every placed instance, and onUpdate does the same for the ids the
 * system passes.
 */
package dev.pages.islamic_app_96x.twa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// ويدجت على الشاشة الرئيسية: يعرض الصلاة القادمة ووقتها
public class PrayerWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }
    static void refresh(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m.getAppWidgetIds(new ComponentName(c, PrayerWidget.class));
            // When no widgets are placed the array is empty and nothing is updated; any error is
            // swallowed.
            if (ids != null && ids.length > 0) for (int id : ids) m.updateAppWidget(id, build(c));
        } catch (Throwable ignore) {}
    }
    static RemoteViews build(Context c) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget);
        try {
            if (!Prefs.hasLoc(c)) {
                rv.setTextViewText(R.id.next, "افتح التطبيق");
                rv.setTextViewText(R.id.rest, "لاختيار مدينتك وعرض المواقيت");
            } else {
                SimpleDateFormat df = new SimpleDateFormat("hh:mm a", new Locale("ar"));
                Object[] nx = Scheduler.next(c);
                if (nx != null) {
                    // next returns the prayer index in slot 0 and its Date in slot 1; when it
                    // returns null the next-prayer line keeps its layout text.
                    int idx = (Integer) nx[0];
                    rv.setTextViewText(R.id.next, Scheduler.NAMES[idx] + "  " + df.format((Date) nx[1]));
                }
                // باقي مواقيت اليوم في صف/سطرين
                Date[] ts = Scheduler.times(c, Calendar.getInstance());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    if (ts[i] == null) continue;
                    // Missing times are skipped and the separator goes only between entries, so
                    // times at indices 0 and 2 alone give two entries with one separator.
                    if (sb.length() > 0) sb.append("  |  ");
                    sb.append(Scheduler.NAMES[i]).append(' ')
                      .append(new SimpleDateFormat("hh:mm", Locale.US).format(ts[i]));
                }
                rv.setTextViewText(R.id.rest, sb.toString());
            }
        } catch (Throwable t) {
            // Only the top line is replaced on failure.
            rv.setTextViewText(R.id.next, "مجمع الرحمة");
        }
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        rv.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), flags));
        return rv;
    }
}
