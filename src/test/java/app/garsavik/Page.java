package app.garsavik;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Plays the page's part: starts MainActivity from its launcher intent, calls the "ShopNative"
 * bridge as script would, and reads the window.__on* callbacks that the WebView was asked to
 * evaluate.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    private final Object bridge;

    Page() {
        this(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.garsavik"));
    }

    Page(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("ShopNative");
        assertNotNull(bridge);
    }

    /** Calls a bridge method by name, as window.ShopNative.name(args) would. */
    Object call(String name, Object... args) {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * Runs the main looper, within a bounded wait, until window.callback(...) has been evaluated,
     * and returns its argument.
     */
    String await(String callback) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            String s = shadowOf(web).getLastEvaluatedJavascript();
            if (s != null && s.contains(callback + "(")) {
                web.evaluateJavascript("", null);
                int a = s.lastIndexOf("('");
                return a < 0 ? "" : s.substring(a + 2, s.lastIndexOf("')"));
            }
            if (System.currentTimeMillis() > end) throw new AssertionError(callback + " never came; last: " + s);
            if (!looper.isIdle()) looper.runOneTask();
            else try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The activity started for a result, as the other app would receive it. */
    ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull(r);
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()));
        return r;
    }

    /** The permission dialog answers the last request, handed back as Android hands it. */
    void answerPermissions(boolean grant) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(asked),
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The other app answers the request. */
    void answer(ShadowActivity.IntentForResult request, int code, Intent data) {
        shadowOf(activity).receiveResult(request.intent, code, data);
    }

    /** The chooser's target intent from a startActivity(chooser). */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
