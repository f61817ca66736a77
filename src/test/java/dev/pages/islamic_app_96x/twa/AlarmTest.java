package dev.pages.islamic_app_96x.twa;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Prayer times, the adhan alarm and its playback, the reminder chain and boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = Prefs.sp(c);
    private final ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager nm = shadowOf(c.getSystemService(NotificationManager.class));

    @Before public void location() { inMecca(sp); }

    /** Fixes the time zone and stores a location as the page's bridge does. */
    static void inMecca(SharedPreferences sp) {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        sp.edit().putLong("lat", Double.doubleToRawLongBits(MainActivityTest.LAT))
            .putLong("lon", Double.doubleToRawLongBits(MainActivityTest.LON)).apply();
    }

    static int idx(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("idx", -1);
    }

    @Test public void timesFollowMethodSchoolAndOffsets() {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, Calendar.JUNE, 1, 12, 0);
        sp.edit().putInt("mid", 4).apply();
        Date[] uq = Scheduler.times(c, day);
        for (Date t : uq) assertEquals(0, t.getTime() % 60000L);
        assertEquals(90 * 60000L, uq[4].getTime() - uq[3].getTime());
        sp.edit().putInt("school", 1).putInt("d2", 3).apply();
        Date[] hanafi = Scheduler.times(c, day);
        assertTrue(hanafi[2].getTime() > uq[2].getTime() + 3 * 60000L);
        assertEquals(uq[1].getTime(), hanafi[1].getTime());

        Object[] nx = Scheduler.next(c);
        long at = ((Date) nx[1]).getTime(), now = System.currentTimeMillis();
        assertTrue(at > now && at <= now + 86400000L);
    }

    @Test public void adhanAlarmStartsTheServiceAndRearmsTheChain() {
        sp.edit().putBoolean("on", true).putBoolean("p0", false).putBoolean("p2", false)
            .putBoolean("p3", false).putBoolean("p4", false).apply();
        Scheduler.scheduleAdhan(c);
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(1, idx(alarm));
        assertEquals(alarm.triggerAtTime, c.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());

        sp.edit().putBoolean("p1", false).putBoolean("p3", true).apply();
        am.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(c).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("idx", -1));
        assertEquals(3, idx(am.peekNextScheduledAlarm()));
    }

    @Test public void adhanPlaysTheChosenMuezzinUntilStopOrItsEnd() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        sp.edit().putInt("muezzin", 2).putInt("vol", 60).apply();
        Intent start = new Intent(c, AdhanService.class).putExtra("idx", 7);
        ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);

        assertEquals(R.raw.adhan_nabawi, shadowOf(player[0]).getSourceResId());
        assertEquals(0.6f, shadowOf(player[0]).getLeftVolume(), 1e-6);
        assertTrue(player[0].isPlaying());
        Notification n = nm.getNotification(77);
        assertEquals("حان الآن موعد صلاة " + Scheduler.NAMES[4], n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("إيقاف", n.actions[0].title);

        // The service asks for focus with no listener, so a given-back focus shows as a null listener.
        ShadowAudioManager audio = shadowOf(c.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener held = change -> {};
        ReflectionHelpers.setField(audio, "lastAbandonedAudioFocusListener", held);
        shadowOf(player[0]).invokeCompletionListener();
        assertNull(audio.getLastAbandonedAudioFocusListener());
        Notification after = nm.getNotification(77);
        assertEquals(0, after.flags & Notification.FLAG_ONGOING_EVENT);
        assertNull(after.actions);

        sc.withIntent(start).startCommand(0, 2);
        ReflectionHelpers.setField(audio, "lastAbandonedAudioFocusListener", held);
        sc.withIntent(shadowOf(nm.getNotification(77).actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertNull(nm.getNotification(77));
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }

    /** Arms the reminder with only the given kind switched on and returns its alarm. */
    private ShadowAlarmManager.ScheduledAlarm reminderWith(String... kinds) {
        SharedPreferences.Editor ed = sp.edit();
        for (String k : new String[]{"pre", "pa", "sun", "spre"}) ed.putBoolean(k, false);
        for (String k : kinds) ed.putBoolean(k, true);
        ed.apply();
        Scheduler.scheduleReminder(c);
        return am.peekNextScheduledAlarm();
    }

    @Test public void reminderChainArmsTheEarliestKindAndPostsEach() {
        long earliest = Long.MAX_VALUE;
        for (String kind : new String[]{"pre", "pa", "sun", "spre"})
            earliest = Math.min(earliest, reminderWith(kind).triggerAtTime);
        assertEquals(earliest, reminderWith("pre", "pa", "sun", "spre").triggerAtTime);

        ShadowAlarmManager.ScheduledAlarm sunrise = reminderWith("sun");
        assertEquals(5, idx(sunrise));
        am.fireAlarm(sunrise);
        ShadowLooper.idleMainLooper();
        assertEquals("حان الآن وقت الشروق", nm.getNotification(79).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, am.getScheduledAlarms().size());

        sp.edit().putBoolean("pre", true).putBoolean("pa", true).putBoolean("sun", false).apply();
        c.sendBroadcast(new Intent(c, ReminderReceiver.class).putExtra("idx", 2));
        c.sendBroadcast(new Intent(c, ReminderReceiver.class).putExtra("idx", 9));
        ShadowLooper.idleMainLooper();
        assertEquals("باقي 10 دقيقة على صلاة " + Scheduler.NAMES[2],
            nm.getNotification(78).extras.getString(Notification.EXTRA_TITLE));
        Notification azkar = nm.getNotification(80);
        assertEquals("أذكار ما بعد صلاة " + Scheduler.NAMES[2], azkar.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("azkar", shadowOf(azkar.contentIntent).getSavedIntent().getStringExtra("go"));

        c.getSystemService(NotificationManager.class).cancelAll();
        c.sendBroadcast(new Intent(c, ReminderReceiver.class).putExtra("idx", 5));
        ShadowLooper.idleMainLooper();
        assertNull(nm.getNotification(79));
    }

    @Test public void bootRearmsTheAdhan() {
        sp.edit().putBoolean("on", true).apply();
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(c.getSystemService(AlarmManager.class).getNextAlarmClock());
    }
}
