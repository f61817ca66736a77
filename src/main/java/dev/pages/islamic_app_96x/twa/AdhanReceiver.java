/*
 * Turns an alarm broadcast into adhan playback when the adhan setting is on, passing along the
 * prayer index, then reschedules.
 */
package dev.pages.islamic_app_96x.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        try {
            if (Prefs.enabled(c)) {
                int idx = i.getIntExtra("idx", 0);
                Intent s = new Intent(c, AdhanService.class).putExtra("idx", idx);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(s); else c.startService(s);
            }
        } catch (Throwable ignore) {}
        // Outside the try, so rescheduling still happens when starting the service throws.
        Scheduler.schedule(c); // جدولة الإشعار التالي
    }
}
