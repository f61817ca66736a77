/*
 * Computes the five daily prayer times offline from the stored coordinates and method settings
 * using adhan-java, applying per-prayer minute offsets that calibrate derives from observed times.
 * schedule arms two independent single alarms: scheduleAdhan sets an alarm-clock alarm at the next
 * enabled prayer, and scheduleReminder picks the earliest pending reminder event within three
 * days. Each alarm uses a fixed request code, so re-arming replaces the previous alarm instead of
 * adding one, and ReminderReceiver calls schedule after firing to arm the next. Offsets live in
 * SharedPreferences keys "d0" to "d4", which are written by calibrate and read by times.
 */
package dev.pages.islamic_app_96x.twa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Computes prayer times (adhan-java) + alarms, fully offline. */
final class Scheduler {

    /**
     * Indexed by prayer index 0 to 4, in the same order as the Date arrays built below.
     */
    static final String[] NAMES = {"الفجر","الظهر","العصر","المغرب","العشاء"};

    static CalculationParameters params(Context c) {
        return params(c, Prefs.school(c));
    }

    static CalculationParameters params(Context c, int school) {
        CalculationParameters p;
        // Ids without a case, such as 3, 6, 7, 12 or 14, fall to the default; ids 8 and 13 start
        // from OTHER and are changed below.
        switch (Prefs.methodId(c)) {
            case 0: p = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters(); break;
            case 1: p = CalculationMethod.KARACHI.getParameters(); break;
            case 2: p = CalculationMethod.NORTH_AMERICA.getParameters(); break;
            case 4: p = CalculationMethod.UMM_AL_QURA.getParameters(); break;
            case 5: p = CalculationMethod.EGYPTIAN.getParameters(); break;
            case 8: p = CalculationMethod.OTHER.getParameters(); break;
            case 9: p = CalculationMethod.KUWAIT.getParameters(); break;
            case 10: p = CalculationMethod.QATAR.getParameters(); break;
            case 11: p = CalculationMethod.SINGAPORE.getParameters(); break;
            case 13: p = CalculationMethod.OTHER.getParameters(); break;
            case 15: p = CalculationMethod.MOON_SIGHTING_COMMITTEE.getParameters(); break;
            case 16: p = CalculationMethod.DUBAI.getParameters(); break;
            default: p = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        }
        // Method id 13: custom angles plus per-prayer minute adjustments
        if (Prefs.methodId(c) == 13) {
            p.fajrAngle = 18.0; p.ishaAngle = 17.0;
            p.adjustments.dhuhr = 5; p.adjustments.asr = 4; p.adjustments.maghrib = 7;
        }
        // Method id 8: Fajr 19.5deg, Isha 90 min after Maghrib
        if (Prefs.methodId(c) == 8) {
            p.fajrAngle = 19.5; p.ishaInterval = 90;
        }
        // Any school value other than 1, including 0, selects SHAFI.
        p.madhab = school == 1 ? Madhab.HANAFI : Madhab.SHAFI;
        return p;
    }

    /**
     * Only the calendar date of cal matters. The result can hold nulls where the library gives no
     * time.
     */
    static Date[] times(Context c, Calendar cal) {
        PrayerTimes pt = new PrayerTimes(new Coordinates(Prefs.lat(c), Prefs.lon(c)),
            DateComponents.from(cal.getTime()), params(c));
        Date[] d = {pt.fajr, pt.dhuhr, pt.asr, pt.maghrib, pt.isha};
        // Truncate to the minute and apply the stored per-prayer minute offset.
        // Null prayers stay null.
        SharedPreferences sp = Prefs.sp(c);
        for (int k = 0; k < d.length; k++) {
            if (d[k] == null) continue;
            long t = d[k].getTime();
            // Example: 05:12:40 with "d0" set to 2 becomes 05:12:00 and then 05:14:00; a missing
            // key adds 0.
            d[k] = new Date(t - (t % 60000L) + sp.getInt("d" + k, 0) * 60000L);
        }
        return d;
    }

    /** Observed local times ("HH:MM" x5, comma-separated, in timezone tz) for the
     *  date gregDate (yyyy-MM-dd) -> signed per-prayer minute offsets against this
     *  app's own engine. Offsets beyond +/-5 minutes are stored as 0. */
    static void calibrate(Context c, String gregDate, String tz, String csv) {
        // Without a stored location, nothing is computed and the existing offsets are kept.
        if (!Prefs.hasLoc(c)) return;
        String[] parts = csv.split(",");
        final int MAX_ADJ = 5;
        String[] dv = gregDate.split("-");
        // A wrong field count returns silently. A non-numeric field later throws
        // NumberFormatException, and because it is thrown before apply, no offset is saved.
        if (parts.length != 5 || dv.length != 3) return;
        int y = Integer.parseInt(dv[0]), mo = Integer.parseInt(dv[1]), da = Integer.parseInt(dv[2]);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Noon on that date in the default timezone, so DateComponents picks the intended day.
        cal.set(y, mo - 1, da, 12, 0, 0);
        PrayerTimes pt = new PrayerTimes(new Coordinates(Prefs.lat(c), Prefs.lon(c)),
            DateComponents.from(cal.getTime()), params(c, 0));
        Date[] m = {pt.fajr, pt.dhuhr, pt.asr, pt.maghrib, pt.isha};
        TimeZone tzone = TimeZone.getTimeZone(tz);
        SharedPreferences.Editor ed = Prefs.sp(c).edit();
        for (int k = 0; k < 5; k++) {
            String[] hm = parts[k].trim().split(":");
            int obs = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
            Calendar engCal = Calendar.getInstance(tzone);
            engCal.setTime(m[k]);
            // Engine minute of day in the observed timezone; seconds are dropped.
            int eng = engCal.get(Calendar.HOUR_OF_DAY) * 60 + engCal.get(Calendar.MINUTE);
            // Example: observed 23:58 (1438) against engine 00:01 (1) gives 1437, which folds to
            // -3.
            int delta = obs - eng;
            // fold differences across midnight
            if (delta > 720) delta -= 1440;
            else if (delta < -720) delta += 1440;
            // Example: a delta of 7 is stored as 0, and -5 is kept as -5.
            ed.putInt("d" + k, Math.abs(delta) <= MAX_ADJ ? delta : 0);
        }
        ed.apply();
        // Re-arms both alarms so the new offsets take effect at once.
        schedule(c);
    }

    /** Next prayer today-or-later. Returns [idx, Date] or null. */
    static Object[] next(Context c){ return next(c,false); }
    /**
     * Scans today and the next two days in array order. The one-second margin skips a time that is
     * firing right now, and adhanOnly drops prayers whose prayerOn is off.
     */
    static Object[] next(Context c, boolean adhanOnly) {
        if (!Prefs.hasLoc(c)) return null;
        Calendar cal = Calendar.getInstance();
        long nowMs = System.currentTimeMillis();
        for (int day = 0; day < 3; day++) {
            Date[] t = times(c, cal);
            for (int i = 0; i < 5; i++)
                if (t[i] != null && t[i].getTime() > nowMs + 1000
                    && (!adhanOnly || Prefs.prayerOn(c,i))) return new Object[]{i, t[i]};
            cal.add(Calendar.DATE, 1);
        }
        return null;
    }

    /**
     * FLAG_UPDATE_CURRENT with the fixed code 100 keeps one adhan alarm. cancel can pass idx 0
     * because PendingIntent matching ignores extras.
     */
    static PendingIntent pi(Context c, int idx) {
        return PendingIntent.getBroadcast(c, 100,
            new Intent(c, AdhanReceiver.class).putExtra("idx", idx),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c, 0));
    }

    /** (Re)arm the next adhan alarm and the next reminder alarm. */
    static void schedule(Context c) {
        scheduleAdhan(c);
        scheduleReminder(c);
    }

    /**
     * Same scheme with code 200 for the single reminder alarm.
     */
    static PendingIntent rpi(Context c, int idx){
        return PendingIntent.getBroadcast(c, 200,
            new Intent(c, ReminderReceiver.class).putExtra("idx", idx),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Sunrise for the given day, or null on failure.
    static Date sunrise(Context c, Calendar cal){
        try { PrayerTimes pt = new PrayerTimes(new Coordinates(Prefs.lat(c), Prefs.lon(c)),
            DateComponents.from(cal.getTime()), params(c));
            return pt.sunrise; } catch(Throwable x){ return null; }
    }

    static void scheduleReminder(Context c){
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Cancelled first, so turning every kind off or clearing the location leaves no old
            // alarm behind.
            am.cancel(rpi(c,0));
            if (!Prefs.hasLoc(c)) return;
            boolean doPre = Prefs.preOn(c);
            boolean doSun = Prefs.sunOn(c);
            boolean doSunPre = Prefs.sunPreOn(c);
            boolean doAzk = Prefs.postOn(c);
            if (!doPre && !doSun && !doSunPre && !doAzk) return;
            // Example: preMin 10 gives 600000 ms, used for both pre-prayer and pre-sunrise events.
            long preMs = Prefs.preMin(c)*60000L;
            long now = System.currentTimeMillis();
            // bestIdx uses the codes ReminderReceiver reads: 0 to 4 before a prayer, 5 sunrise, 6
            // before sunrise, 7 to 11 after a prayer.
            long bestT = Long.MAX_VALUE; int bestIdx = -1;
            Calendar cal = Calendar.getInstance();
            for (int day = 0; day < 3; day++) {
                if (doPre) {
                    Date[] t = times(c, cal);
                    for (int i = 0; i < 5; i++) {
                        if (t[i] == null || !Prefs.reminderOn(c,i)) continue;
                        long at = t[i].getTime() - preMs;
                        // The strict < keeps the first candidate found on a tie.
                        if (at > now+1000 && at < bestT) { bestT = at; bestIdx = i; }
                    }
                }
                if (doAzk) {
                    // Post-prayer events are not filtered by reminderOn; they fire for all five
                    // prayers after postMin minutes.
                    Date[] t = times(c, cal);
                    for (int i = 0; i < 5; i++) {
                        if (t[i] == null) continue;
                        long at = t[i].getTime() + Prefs.postMin(c)*60000L;
                        if (at > now+1000 && at < bestT) { bestT = at; bestIdx = 7 + i; }
                    }
                }
                if (doSun || doSunPre) {
                    Date s = sunrise(c, cal);
                    if (s != null) {
                        long st = s.getTime() - s.getTime()%60000L;             // on-the-minute
                        if (doSun && st > now+1000 && st < bestT) { bestT = st; bestIdx = 5; }
                        long spre = st - preMs;
                        if (doSunPre && spre > now+1000 && spre < bestT) { bestT = spre; bestIdx = 6; }
                    }
                }
                cal.add(Calendar.DATE, 1);
            }
            // No future event within three days means no alarm is set.
            if (bestIdx < 0) return;
            // If the exact call throws, the inexact idle-allowed variant is used for the same
            // time.
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bestT, rpi(c, bestIdx)); }
            catch(Throwable se){ am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bestT, rpi(c, bestIdx)); }
        } catch (Throwable t) { /* never break schedule() */ }
    }

    static void scheduleAdhan(Context c) {
        // The widget is refreshed before any check, so it updates even when adhan is disabled.
        PrayerWidget.refresh(c);
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (!Prefs.enabled(c)) { cancel(c); return; }
            Object[] nx = next(c,true);
            // No enabled prayer within three days clears any pending adhan alarm.
            if (nx == null) { cancel(c); return; }
            int idx = (Integer) nx[0];
            long at = ((Date) nx[1]).getTime();
            // showIntent opens the app on tap of AlarmClock indicator
            PendingIntent show = PendingIntent.getActivity(c, 101,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setAlarmClock alarms are not deferred by Doze
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi(c, idx));
            // Records the armed time and index once the alarm call has returned without throwing.
            Prefs.sp(c).edit().putLong("next_at", at).putInt("next_idx", idx).apply();
        } catch (Throwable t) { /* never break schedule() */ }
    }
}
