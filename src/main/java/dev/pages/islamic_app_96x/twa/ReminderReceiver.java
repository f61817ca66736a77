/*
 * Handles the reminder alarm broadcast, whose int extra "idx" selects the reminder kind: 0 to 4
 * come before a prayer, 5 is at sunrise, 6 comes before sunrise and 7 or above comes after a
 * prayer. It posts a notification only when the preference for that kind is on, then asks
 * Scheduler to arm the next reminder, so reminders run as a chain of single alarms. post builds a
 * channel for each tone and vibration combination on Android O and later, and puts the same
 * settings on the builder on older versions.
 */
package dev.pages.islamic_app_96x.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class ReminderReceiver extends BroadcastReceiver {
    static final String CH = "pre_v1";

    @Override public void onReceive(Context c, Intent i) {
        boolean preOrSunOn=false, sunPreOn=false, azkarOn=false;
        // A missing extra gives 0, so the broadcast is handled as a reminder before the first
        // prayer.
        int idx = i.getIntExtra("idx", 0);
        if (idx >= 7) azkarOn = Prefs.postOn(c);
        else if (idx == 5) preOrSunOn = Prefs.sunOn(c);
        else if (idx == 6) sunPreOn = Prefs.sunPreOn(c);
        else preOrSunOn = Prefs.preOn(c);
        if (preOrSunOn || sunPreOn || azkarOn) post(c, idx, false);
        // Runs even when nothing was posted, because scheduleReminder arms only one alarm; without
        // this, a disabled kind would end the chain.
        Scheduler.schedule(c); // chain next
    }

    /**
     * The test flag only changes the body text, and any exception is swallowed, so a failed post
     * never reaches onReceive.
     */
    static void post(Context c, int idx, boolean test) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean withTone = Prefs.preSound(c);
            boolean vib = Prefs.preVib(c);
            Uri tone = Prefs.tone(c); // may be null => silent
            // Forcing silence on a null tone also keeps the tone.toString() call in the channel id
            // from being reached with null; for example, no tone with vibration on gives
            // "pre_v3_nv".
            if (tone == null) withTone = false;
            // Channel id encodes the sound choice: channel sound is immutable once
            // created, so a changed/cleared tone must go to a fresh channel.
            String chId = "pre_v3_" + (withTone ? "s" : "n") + (vib ? "v" : "n")
                + (withTone ? Integer.toHexString(tone.toString().hashCode()) : "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(chId, "تذكير قبل الأذان",
                    NotificationManager.IMPORTANCE_HIGH);
                if (withTone) ch.setSound(tone,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                else ch.setSound(null, null);
                ch.enableVibration(vib);
                if (vib) ch.setVibrationPattern(new long[]{0,300,150,300});
                nm.createNotificationChannel(ch);
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, chId) : new Notification.Builder(c);
            // Request code 4 for after-prayer reminders and 3 for the rest keeps
            // FLAG_UPDATE_CURRENT from overwriting the other intent's "go" extra.
            PendingIntent open = PendingIntent.getActivity(c, idx >= 7 ? 4 : 3,
                new Intent(c, MainActivity.class).putExtra("go", idx >= 7 ? "azkar" : ""), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int min = Prefs.preMin(c);
            // Indexes are clamped into NAMES' 0 to 4 range; for example idx 9 gives NAMES[2], and
            // idx 12 would clamp to NAMES[4].
            b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
             .setContentTitle(idx >= 7 ? "أذكار ما بعد صلاة " + Scheduler.NAMES[Math.max(0, Math.min(4, idx - 7))]
                  : (idx == 5 ? "حان الآن وقت الشروق"
                  : (idx == 6 ? "باقي " + min + " دقيقة على الشروق"
                                 : "باقي " + min + " دقيقة على صلاة " + Scheduler.NAMES[Math.max(0, Math.min(4, idx))])))
             .setContentText(test ? "هذا تنبيه تجريبي - مجمع الرحمة" : (idx >= 7 ? "اضغط لقراءة الأذكار - مجمع الرحمة" : "مجمع الرحمة"))
             .setContentIntent(open).setAutoCancel(true);
            b.setCategory("reminder");
            // Before O there are no channels, so priority, sound and vibration must be set on the
            // notification itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setPriority(Notification.PRIORITY_HIGH);
                if (withTone) b.setSound(tone);
                if (vib) b.setVibrate(new long[]{0,300,150,300});
            }
            // Each kind reuses one id, so a new reminder replaces the last one of its kind;
            // sunrise and pre-sunrise share 79.
            int nid = idx >= 7 ? 80 : (idx >= 5 ? 79 : 78); // 5/6 = sunrise reminders
            nm.notify(nid, b.build());
        } catch (Throwable ignored) {}
    }
}
