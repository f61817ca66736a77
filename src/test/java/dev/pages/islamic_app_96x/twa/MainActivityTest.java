package dev.pages.islamic_app_96x.twa;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String URL = "https://islamic-app-96x.pages.dev/";

    static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test public void launcherShowsLaunchUrlAndRunsScript() {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertSame(a, MainActivity.inst);
        assertEquals(URL, web(a).getLastLoadedUrl());
        a.runJs("f()");
        ShadowLooper.idleMainLooper();
        assertEquals("f()", web(a).getLastEvaluatedJavascript());

        MainActivity azkar = Robolectric.buildActivity(MainActivity.class,
            new Intent(c, MainActivity.class).putExtra("go", "azkar")).setup().get();
        assertEquals(URL + "#azkar", web(azkar).getLastLoadedUrl());
    }
}
