package dev.pages.islamic_app_96x.twa;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, and what the page does through the "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String URL = "https://islamic-app-96x.pages.dev/";
    static final double LAT = 21.4225, LON = 39.8262;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private MainActivity.Bridge bridge;

    @Before public void start() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        a = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        bridge = (MainActivity.Bridge) web(a).getJavascriptInterface("Android");
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test public void launcherShowsLaunchUrlAndRunsScript() {
        assertSame(a, MainActivity.inst);
        assertEquals(URL, web(a).getLastLoadedUrl());
        a.runJs("f()");
        ShadowLooper.idleMainLooper();
        assertEquals("f()", web(a).getLastEvaluatedJavascript());

        MainActivity azkar = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("go", "azkar")).setup().get();
        assertEquals(URL + "#azkar", web(azkar).getLastLoadedUrl());
    }

    @Test public void settingsArmTheNextEnabledPrayerAndOffCancels() {
        bridge.setLoc(LAT, LON);
        assertEquals(LAT, Prefs.lat(a), 0);
        assertEquals(LON, Prefs.lon(a), 0);
        bridge.setInt("mid", 4);
        bridge.setStr("tone", "none");
        assertEquals(4, Prefs.methodId(a));
        assertNull(Prefs.tone(a));
        for (int i : new int[]{0, 2, 3, 4}) bridge.setBool("p" + i, false);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertNull(am.getNextAlarmClock());
        bridge.setBool("on", true);

        long at = am.getNextAlarmClock().getTriggerTime();
        assertEquals(1, shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("idx", -1));
        long now = System.currentTimeMillis();
        assertTrue(at > now && at <= now + 86400000L);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at);
        assertEquals(at, Scheduler.times(a, day)[1].getTime());

        bridge.setBool("on", false);
        assertNull(am.getNextAlarmClock());
    }

    @Test public void calibrationStoresOffsetsWithinFiveMinutes() {
        bridge.setLoc(LAT, LON);
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, Calendar.JUNE, 1, 12, 0);
        Date[] engine = Scheduler.times(a, day);

        assertThrows(NumberFormatException.class,
            () -> bridge.calibrate("2026-06-01", "Asia/Riyadh", "04:xx,12:00,15:00,19:00,20:00"));
        assertFalse(Prefs.sp(a).contains("d0"));

        int[] observed = {2, -3, 0, 5, 9}, stored = {2, -3, 0, 5, 0};
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        StringBuilder csv = new StringBuilder();
        for (int k = 0; k < 5; k++)
            csv.append(k > 0 ? "," : "").append(hm.format(new Date(engine[k].getTime() + observed[k] * 60000L)));
        bridge.calibrate("2026-06-01", "Asia/Riyadh", csv.toString());
        Date[] moved = Scheduler.times(a, day);
        for (int k = 0; k < 5; k++) assertEquals(engine[k].getTime() + stored[k] * 60000L, moved[k].getTime());
    }

    @Test public void testReminderPostsEvenWithRemindersOff() {
        bridge.testReminder(0);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(78);
        assertEquals("هذا تنبيه تجريبي - مجمع الرحمة", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void mediaNotificationDrivesThePageAndEnds() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        bridge.media(true, "الفاتحة", false);
        ServiceController<MediaService> sc =
            Robolectric.buildService(MediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(nm).getNotification(81);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("الفاتحة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف مؤقت", n.actions[0].title);
        assertEquals("إغلاق", n.actions[1].title);

        sc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("window.__mediaCtl&&__mediaCtl('pause')", web(a).getLastEvaluatedJavascript());

        bridge.media(false, "", true);
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertNull(shadowOf(nm).getNotification(81));
    }
}
