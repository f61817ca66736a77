package dev.pages.islamic_app_96x.twa;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The two home-screen widgets, and the packaged resources behind them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test public void prayerWidgetAsksForACityThenShowsTheTimes() {
        int id = widgets.createWidget(PrayerWidget.class, R.layout.widget);
        assertEquals("افتح التطبيق", text(widgets.getViewFor(id), R.id.next));

        AlarmTest.inMecca(Prefs.sp(c));
        Scheduler.schedule(c);
        View v = widgets.getViewFor(id);
        String next = text(v, R.id.next);
        assertTrue(next, Arrays.asList(Scheduler.NAMES).contains(next.split("  ")[0]));
        String[] rest = text(v, R.id.rest).split("  \\|  ");
        assertEquals(5, rest.length);
        for (int i = 0; i < 5; i++) assertTrue(rest[i], rest[i].matches(Scheduler.NAMES[i] + " \\d\\d:\\d\\d"));
    }

    @Test public void hadithWidgetShowsTheDaysHadithFromTheAsset() throws Exception {
        int id = widgets.createWidget(HadithWidget.class, R.layout.hadith_widget);
        View v = widgets.getViewFor(id);
        String title = text(v, R.id.htitle);
        String prefix = "حديث اليوم - الأربعون النووية، حديث رقم ";
        assertTrue(title, title.startsWith(prefix));
        int number = Integer.parseInt(title.substring(prefix.length()));
        try (InputStream in = c.getAssets().open("offline/nawawi-text.json")) {
            JSONArray all = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("hadiths");
            String hadith = all.getJSONObject(number - 1).getString("text");
            String shown = text(v, R.id.htext);
            assertTrue(shown.length() <= 334 && hadith.startsWith(shown.replace(" ...", "")));
        }
    }

    @Test public void packagedResourcesKeepRJavaIds() throws Exception {
        int found = 0;
        for (Class<?> type : R.class.getClasses())
            for (Field f : type.getFields()) {
                int id = c.getResources().getIdentifier(f.getName(), type.getSimpleName(), c.getPackageName());
                if (id == 0) continue;
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                found++;
            }
        assertEquals(20, found);
    }
}
