/*
 * Plays the adhan as a foreground service. Each start clamps the prayer index, stores it under
 * "last_idx", goes foreground with an ongoing notification that has a stop action, then plays the
 * chosen muezzin recording. Completion, the stop action or any failure all end in finish. finish
 * releases the player and audio focus and, except on an explicit stop, swaps the ongoing
 * notification for a dismissable one under the same id 77.
 */
package dev.pages.islamic_app_96x.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class AdhanService extends Service {
    static final String CH = "adhan_v1";
    private MediaPlayer mp;

    /**
     * Called on each start; on Android 8 and above notifications need a channel, and below that
     * nothing happens.
     */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CH, "تنبيه الأذان", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); // الصوت من المشغّل
            ch.setDescription("إشعار عند دخول وقت كل صلاة");
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * playing=true gives an ongoing notification whose stop action sends "STOP" back to this
     * service; playing=false gives one that clears itself when tapped and has no action, and
     * tapping either opens MainActivity.
     */
    Notification build(String prayer, boolean playing) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, AdhanService.class).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle("حان الآن موعد صلاة " + prayer)
         .setContentText("مجمع الرحمة")
         .setContentIntent(open)
         .setOngoing(playing)
         .setAutoCancel(!playing)
         .setCategory(Notification.CATEGORY_ALARM);
        if (playing)
            b.addAction(android.R.drawable.ic_media_pause, "إيقاف", stop);
        return b.build();
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // إيقاف قسري من زر الإيقاف
        if (i != null && "STOP".equals(i.getAction())) { finish(false); return START_NOT_STICKY; }

        int idx = i == null ? 0 : i.getIntExtra("idx", 0);
        // Keeps the index inside 0..4 before it indexes the names array, so 7 becomes 4 and -1
        // becomes 0.
        idx = Math.max(0, Math.min(4, idx));
        // خزّن الفهرس للإشعار المؤجَّل
        Prefs.sp(this).edit().putInt("last_idx", idx).apply();
        String prayer = Scheduler.NAMES[idx];
        ensureChannel(this);
        // The receiver starts this service with startForegroundService on Android 8+, so
        // startForeground must be called here; if it throws, the service stops instead of playing
        // with no notification.
        try {
            Notification n = build(prayer, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(77, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(77, n);
        } catch (Throwable t) { stopSelf(); return START_NOT_STICKY; }

        try {
            // A second alarm that arrives during playback releases the running player before a new
            // one is created.
            if (mp != null) { mp.release(); }
            int which;
            try { which = Prefs.sp(this).getInt("muezzin", 0); } catch (Throwable t) { which = 0; }
            int resId;
            // Muezzin setting 1 to 5 picks a recording; 0 or any other value falls back to the
            // default adhan.
            switch (which) {
                case 1:  resId = R.raw.adhan_refaat; break;
                case 2:  resId = R.raw.adhan_nabawi; break;
                case 3:  resId = R.raw.adhan_hassan2; break;
                case 4:  resId = R.raw.adhan_aaqib; break;
                case 5:  resId = R.raw.adhan_andrewler; break;
                default: resId = R.raw.adhan; break;
            }
            mp = MediaPlayer.create(this, resId);
            // create returns null when the resource can't be prepared; finish(true) still leaves
            // the after-prayer notification.
            if (mp == null) { finish(true); return START_NOT_STICKY; }
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) { finish(true); }
            });
            // The volume setting is a percentage, so 100 gives 1.0 and 50 gives 0.5 on both
            // channels.
            try { float v = Prefs.volume(this) / 100f; mp.setVolume(v, v); } catch (Throwable t) {}
            mp.start();
        } catch (Throwable t) { finish(true); }
        return START_NOT_STICKY;
    }

    private void finish(boolean show) {
        try { if (mp != null) { mp.release(); mp = null; } } catch (Throwable t) {}
        try { ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(null); } catch (Throwable t) {}
        // DETACH keeps the notification on screen so the notify below can replace it under id 77;
        // REMOVE clears it on an explicit stop.
        try { stopForeground(show ? Service.STOP_FOREGROUND_DETACH : Service.STOP_FOREGROUND_REMOVE); } catch (Throwable t) {}
        if (show) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Read back from preferences because finish has no intent; the value was clamped
                // before it was stored.
                int li = Prefs.sp(this).getInt("last_idx", 0);
                nm.notify(77, build(Scheduler.NAMES[li], false));
            } catch (Throwable t) {}
        }
        stopSelf();
    }

    @Override public void onDestroy() { try { if (mp != null) mp.release(); } catch (Throwable t) {} super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }
}
