package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/** Job 1: the launcher intent opens MainActivity, which loads the bundled page with its bridge. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePageWithItsBridge() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("app.garsavik");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("ShopNative"));
        try (InputStream in = a.getAssets().open("index.html")) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("ShopNative"));
        }
    }
}
