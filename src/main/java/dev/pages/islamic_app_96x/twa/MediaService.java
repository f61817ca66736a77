/*
 * Mirrors the web page's audio player as a media notification and a MediaSession. update sends an
 * "UPD" or "END" intent here. The notification buttons send "PLAY", "PAUSE" or "STOP" back to
 * onStartCommand, and those commands, like the session callbacks, are forwarded to the page as
 * JavaScript through MainActivity.inst. The fg flag records whether the service is currently in
 * the foreground, so show knows whether to call startForeground or just re-post notification 81.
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
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

// إشعار تشغيل الصوت مع أزرار (تشغيل/إيقاف/إغلاق) على شريط الإشعارات و شاشة القفل،
// يتحكم بمشغّل الصفحة عبر JavaScript، ويختفي عند إغلاق المستخدم أو انتهاء التلاوة.
public class MediaService extends Service {
    private MediaSession session;
    private boolean fg = false;
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * end uses plain startService because the END path only tears down and never posts a
     * notification; other updates use startForegroundService on Android 8+, which show answers
     * with startForeground, and any failure is swallowed.
     */
    static void update(Context c, boolean playing, String title, boolean end) {
        try {
            Intent i = new Intent(c, MediaService.class)
                .setAction(end ? "END" : "UPD").putExtra("playing", playing).putExtra("title", title);
            if (end) c.startService(i); else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
        } catch (Throwable ignore) {}
    }

    private void ctl(String a) {
        MainActivity ma = MainActivity.inst;
        // Does nothing when no MainActivity instance is set, so button presses are dropped while
        // the activity is gone.
        if (ma != null) ma.runJs("window.__mediaCtl&&__mediaCtl('"+a+"')");
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        try {
            String a = i == null ? null : i.getAction();
            if ("END".equals(a)) { stopSelfClean(); return START_NOT_STICKY; }
            if ("PLAY".equals(a)) { ctl("play"); return START_NOT_STICKY; }
            if ("PAUSE".equals(a)) { ctl("pause"); return START_NOT_STICKY; }
            if ("STOP".equals(a)) { ctl("pause"); stopSelfClean(); return START_NOT_STICKY; }
            // A missing intent counts as paused, while an intent without the extra counts as
            // playing.
            boolean playing = i != null && i.getBooleanExtra("playing", true);
            String title = i == null ? "" : i.getStringExtra("title");
            if (title == null || title.length() == 0) title = "مجمع الرحمة";
            show(playing, title);
        } catch (Throwable t) { stopSelfClean(); }
        return START_NOT_STICKY;
    }

    private void stopSelfClean() {
        try { if (session != null) { session.setActive(false); session.release(); session = null; } } catch (Throwable t) {}
        // stopForeground(true) also removes notification 81, and fg is reset so a later show
        // enters the foreground again.
        try { stopForeground(true); } catch (Throwable t) {}
        fg = false; stopSelf();
    }

    private static final String CH = "media_v1";
    /**
     * Each button gets its own request code and action, so the three PendingIntents stay distinct.
     */
    private PendingIntent act(String a, int rc) {
        return PendingIntent.getService(this, rc, new Intent(this, MediaService.class).setAction(a),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void show(boolean playing, String title) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH, "تشغيل الصوت", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        // The session is built once per service instance, and its callbacks send the session's
        // media controls to the same JavaScript hook as the buttons.
        if (session == null) {
            session = new MediaSession(this, "majma");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { ctl("play"); }
                @Override public void onPause() { ctl("pause"); }
                @Override public void onStop() { ctl("pause"); stopSelfClean(); }
            });
        }
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "مجمع الرحمة").build());
        session.setActive(true);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        PendingIntent open = PendingIntent.getActivity(this, 6, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle(title).setContentText("مجمع الرحمة")
         .setContentIntent(open).setOngoing(playing).setShowWhen(false);
        // The first action switches between pause and play with the state and the close action is
        // always second, which is why the compact view shows indices 0 and 1.
        if (playing) b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "إيقاف مؤقت", act("PAUSE", 1)).build());
        else b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_play, "تشغيل", act("PLAY", 2)).build());
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "إغلاق", act("STOP", 3)).build());
        b.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1));

        Notification n = b.build();
        // A paused update also goes through startForeground first, which meets the
        // startForegroundService requirement before the block below leaves the foreground.
        if (!fg) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(81, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(81, n);
            fg = true;
        } else nm.notify(81, n);
        if (!playing) {
            try { // إيقاف مؤقت: ابقه مرئياً لكن خارج الـFGS ليُسحب عند الإغلاق
                stopForeground(false);
                fg = false;
            } catch (Throwable t) {}
        }
    }

    /**
     * Releases the session if the service is destroyed without going through stopSelfClean.
     */
    @Override public void onDestroy() { try { if (session != null) session.release(); } catch (Throwable t) {} super.onDestroy(); }
}
