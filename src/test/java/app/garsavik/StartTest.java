/*
 * Robolectric tests that MainActivity starts from the launcher with the bundled index.html page
 * and the ShopNative bridge, and that lifecycle events and the back key reach the page as window
 * callbacks. For back, the page's answer decides whether the activity finishes, and the bridge's
 * exit call finishes it directly.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Jobs 1 and 20: the launcher opens the bundled page with its bridge; back, exit and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePageWithItsBridge() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.garsavik");
        assertNotNull(launch);
        // The app's launch intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Page p = new Page(launch);
        // The page loads from the bundled assets, and the asset itself refers to ShopNative.
        assertEquals("file:///android_asset/index.html", shadowOf(p.web).getLastLoadedUrl());
        assertNotNull(shadowOf(p.web).getJavascriptInterface("ShopNative"));
        String page = new String(Page.read(p.activity.getAssets().open("index.html")), StandardCharsets.UTF_8);
        assertTrue(page.contains("ShopNative"));
    }

    @Test
    public void backExitPauseAndResumeReachThePage() {
        Page p = new Page();
        // Pause and resume each evaluate their callback with no argument, so await returns an
        // empty string.
        p.controller.pause();
        assertEquals("", p.await("__onAppPause"));
        p.controller.resume();
        assertEquals("", p.await("__onAppResume"));

        // A full down and up of the back key makes the activity ask the page through
        // window.__onBack().
        p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowWebView web = shadowOf(p.web);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__onBack()"));
        // The callback receives the page's answer JSON-quoted, as evaluateJavascript delivers it.
        // The answer stay keeps the activity running, and exit finishes it.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"stay\"");
        assertFalse(p.activity.isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(p.activity.isFinishing());

        Page q = new Page();
        // The bridge's exit call finishes the activity at once, without asking the page first.
        q.call("exit");
        assertTrue(q.activity.isFinishing());
    }
}
