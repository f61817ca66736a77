/*
 * Calls the scheduler on whatever broadcast it receives, without checking the intent's action.
 */
package dev.pages.islamic_app_96x.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Scheduler.schedule(c); // أعد الجدولة بعد إعادة التشغيل
    }
}
