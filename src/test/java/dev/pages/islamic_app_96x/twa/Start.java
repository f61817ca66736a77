package dev.pages.islamic_app_96x.twa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app under Robolectric, the host here, as the launcher does, and prints
 * what it shows. README: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity a = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + a.getClass().getSimpleName() + " (" + a.getTitle() + "), showing "
            + shadowOf(web).getLastLoadedUrl());
    }
}
