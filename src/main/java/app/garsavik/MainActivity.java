/*
 * Hosts a single-page web app from the bundled assets inside a locked-down WebView and gives it
 * native services through the ShopNative bridge object. A Bridge call either answers at once or
 * starts work (pickers, camera, scanner, printing, encryption, a network fetch) whose status is
 * pushed back later by evaluating a window.__on* callback through js(). Bulky results are parked
 * in volatile fields and pulled once by a matching take* call, which clears them. Activity
 * results, permission answers and lifecycle events reach the page the same way. State such as the
 * export text or the scan mode is held in fields between a request and its result.
 */
package app.garsavik;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

public class MainActivity extends Activity {

    /**
     * The only origin the main view may show; shouldOverrideUrlLoading keeps navigation under this
     * asset prefix.
     */
    private static final String START_URL = "file:///android_asset/index.html";
    /**
     * Activity-result codes are 41xx and permission codes are 42xx. onActivityResult and
     * onRequestPermissionsResult route on these values, so a new flow needs its own unused number.
     */
    private static final int REQ_EXPORT = 4101, REQ_IMPORT = 4102;
    private static final int REQ_CAPTURE = 4103, REQ_GALLERY = 4104;
    private static final int REQ_SCAN = 4105;
    private static final int REQ_REPORT = 4106;
    private static final int REQ_PERM_SCAN = 4201;
    private static final int REQ_PERM_CAPTURE = 4202;
    private static final int REQ_PERM_NOTIFY = 4203;
    /**
     * Fixed name inside ShareProvider.dir. startCapture recreates the file empty and the
     * REQ_CAPTURE result reads it back, so only one camera capture can be in flight at a time.
     */
    private static final String CAPTURE_FILE = "capture.jpg";
    /**
     * 64 MiB is 67108864 bytes. When readUri passes this limit it returns null, and the import
     * reports 'toobig'.
     */
    private static final int MAX_IMPORT = 64 * 1024 * 1024;
    /**
     * shareImage compares the base64 text length with MAX_SHARE * 4 / 3, which is 16777216
     * characters, because base64 grows data by 4/3. The decoded PNG therefore stays near 12 MiB.
     */
    private static final int MAX_SHARE = 12 * 1024 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private WebView webView;
    private LedgerFiles files;
    /**
     * Export text parked by exportFile just before the picker opens; the REQ_EXPORT result
     * consumes it and clears it.
     */
    private volatile String pendingExport;
    /**
     * importData, imageData and scanData are one-shot results. Worker threads or activity
     * callbacks write them and bridge calls read them, hence volatile; each take* call returns the
     * value and nulls it.
     */
    private volatile String importData;
    private volatile String imageData;
    private volatile String scanData;
    /**
     * Null until the first printFonts call, then cached. An empty string means the lookup failed
     * and will not be retried.
     */
    private String printFontCss;
    /**
     * scanTitle and scanMany outlive the camera permission dialog, so onRequestPermissionsResult
     * can relaunch the same scan or answer the right callback.
     */
    private String scanTitle;
    private boolean scanMany;
    /**
     * Report bytes waiting for the save picker; the REQ_REPORT result takes them and clears them.
     */
    private volatile byte[] pendingReport;
    /**
     * printView is non-null while a print job owns an off-screen view. printBusy refuses
     * overlapping prints: printHtml sets it under the activity lock, and only printCleanup, or a
     * failed startPrint call, clears it.
     */
    private WebView printView;
    private volatile boolean printBusy;
    /**
     * Cancel handle for the running biometric prompt, if any; onDestroy uses it.
     */
    private CancellationSignal bioCancel;
    /**
     * Title of a prompt waiting for window focus; null when nothing waits. startBio clears it.
     */
    private String pendingBio;
    /**
     * Last encryption and decryption results. Each is nulled when a new run starts and when the
     * page takes its data.
     */
    private volatile BackupCrypto.Result encOut;
    private volatile BackupCrypto.Result decOut;
    /**
     * marketData holds the last fetched JSON until takeMarket. marketBusy limits fetches to one at
     * a time.
     */
    private volatile String marketData;
    private volatile boolean marketBusy;
    /**
     * Created during activity construction on the main thread, so every posted runnable runs
     * there. The print timeout, the print settle delay and the biometric fallback all use it, and
     * onDestroy drops them together.
     */
    private final Handler handler = new Handler();
    /**
     * Defaults for image shrinking. pickImage replaces them on every call with clamped values:
     * side 64 to 2000 pixels, JPEG quality 40 to 95.
     */
    private int imgMaxSide = 480;
    private int imgQuality = 78;
    /**
     * Screen named by the notification that opened the activity, already checked by
     * NotifyPlan.kindOk; null when none.
     */
    private volatile String notifyKind;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // ADJUST_RESIZE shrinks the WebView while the soft keyboard is shown, so focused inputs
        // stay visible. STATE_HIDDEN keeps the keyboard closed when the activity starts.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The ledger store lives in app-private storage under files/ledger. Bridge read, write,
        // writeRotate, remove, list and freeBytes all delegate to this instance.
        files = new LedgerFiles(new File(getFilesDir(), "ledger"));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(11, 18, 32));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings s = webView.getSettings();
        // The page needs JavaScript and DOM storage. File and content access, geolocation, form
        // saving and zoom are switched off, and setBlockNetworkLoads stops the page from fetching
        // network resources, so market data comes through fetchMarket instead.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSaveFormData(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Keeps the text scale at 100% whatever the system font size setting is.
        s.setTextZoom(100);
        s.setBlockNetworkLoads(true);

        // Exposed to the page as window.ShopNative; every @JavascriptInterface method of Bridge
        // can be called from script.
        webView.addJavascriptInterface(new Bridge(), "ShopNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation. Only bundled asset URLs load in the view;
                // any other URL, including a null one, is dropped rather than opened elsewhere.
                return !(url != null && url.startsWith("file:///android_asset/"));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Every web permission request, such as camera or microphone, is denied on the UI
                // thread. Camera use goes through the native capture and scan flows instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            request.deny();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The kind is read from the launch intent before the page loads, so the page can collect
        // it with takeNotifyKind once it starts.
        captureNotifyKind(getIntent());
        webView.loadUrl(START_URL);
    }

    /** A notification can name a screen to open through an intent extra. It is
     *  kept only when NotifyPlan accepts the kind, and handed to the page by
     *  takeNotifyKind. */
    private void captureNotifyKind(Intent intent) {
        // A null intent or a missing extra gives null. Anything NotifyPlan.kindOk rejects is
        // cleared, so a kind from an earlier intent never survives a new one.
        String k = intent == null ? null : intent.getStringExtra(NotifyAlarms.EXTRA_KIND);
        notifyKind = NotifyPlan.kindOk(k) ? k : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent instead of the launch intent.
        setIntent(intent);
        captureNotifyKind(intent);
        // Already running: tell the page now so it can switch screen live.
        if (notifyKind != null) {
            // notifyKind is left set, so a later takeNotifyKind still returns it once.
            js("window.__onNotifyOpen&&window.__onNotifyOpen('" + notifyKind + "')");
        }
    }

    /** Current notification permission, as a small keyword the page understands. */
    private String notifyPermState() {
        // Only Android 13 (API 33) and later need the runtime permission. Possible answers are
        // 'ask', 'blocked', 'off' and 'granted'. For example, once the permission has been asked
        // for and then denied with "don't ask again", permAsked is true and no rationale is
        // offered, so the answer is 'blocked'.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Before the dialog was ever requested the answer is 'ask'; once it
            // was, a denial without a rationale to show is treated as 'blocked'.
            return NotifyAlarms.prefs(this).getBoolean(NotifyAlarms.KEY_ASKED, false)
                    && !shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS) ? "blocked" : "ask";
        }
        // Even with the permission held, or below API 33, notifications can be switched off in
        // system settings. From API 24, areNotificationsEnabled reports that case as 'off'.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && nm != null && !nm.areNotificationsEnabled()) {
            return "off";
        }
        return "granted";
    }

    /**
     * Every callback to the page passes through here. evaluateJavascript must run on the UI thread
     * and many callers are worker threads, so the call is posted. Once onDestroy has nulled
     * webView, the code is dropped silently.
     */
    private void js(final String code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.evaluateJavascript(code, null);
            }
        });
    }

    /** Starts the system biometric/PIN gate; the outcome reaches the page
     *  through __onBio. */
    private void startBio(String title) {
        // Clearing pendingBio first stops both the focus handler and the timed fallback from
        // opening a second prompt for the same request.
        pendingBio = null;
        // The prompt needs API 28, so older devices answer 'none' at once.
        if (Build.VERSION.SDK_INT < 28) {
            js("window.__onBio&&window.__onBio('none')");
            return;
        }
        try {
            // BioLock passes its status string straight through to __onBio. The cancel handle is
            // dropped when the result arrives.
            bioCancel = BioLock.auth(this, title, "اكتب الرمز", new BioLock.Done() {
                @Override
                public void result(final String status) {
                    bioCancel = null;
                    js("window.__onBio&&window.__onBio('" + status + "')");
                }
            });
        } catch (Throwable t) {
            // Any throw while starting the prompt is reported to the page as 'fail'.
            js("window.__onBio&&window.__onBio('fail')");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A prompt requested while the activity had no focus is held here
        // until focus is back.
        if (hasFocus && pendingBio != null) startBio(pendingBio);
    }

    /**
     * Below API 23 permissions are granted at install, so the camera counts as allowed.
     */
    private boolean hasCamera() {
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        // The notification answer ignores the results array and re-reads the live state through
        // notifyPermState.
        if (reqCode == REQ_PERM_NOTIFY) {
            js("window.__onNotifyPerm&&window.__onNotifyPerm('" + notifyPermState() + "')");
            return;
        }
        // Other request codes are not handled here.
        if (reqCode != REQ_PERM_SCAN && reqCode != REQ_PERM_CAPTURE) return;
        // An empty results array, as when the dialog is interrupted, counts as a denial. A denial
        // where the rationale may still be shown is 'denied'. One the system will not ask about
        // again is 'blocked'.
        boolean granted = results != null && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED;
        // A denial that will not surface again means "blocked": the page can then
        // offer a path to system settings instead of a dead button.
        String state = granted ? "granted"
                : (Build.VERSION.SDK_INT >= 23
                && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                ? "denied" : "blocked");
        // When the permission is granted, the scan relaunches from the stored scanTitle and
        // scanMany. When it is denied, many-mode is reset, including ScanActivity.manyContext,
        // before the page is told.
        if (reqCode == REQ_PERM_SCAN) {
            if (granted) launchScan();
            else if (scanMany) {
                scanMany = false;
                ScanActivity.manyContext = null;
                js("window.__onScanMany&&window.__onScanMany('" + state + "')");
            } else js("window.__onScan&&window.__onScan('" + state + "')");
        } else {
            // The capture path passes 'blocked' through unchanged and reports any other denial as
            // 'noperm'.
            if (granted) startCapture();
            else js("window.__onImage&&window.__onImage('"
                    + ("blocked".equals(state) ? "blocked" : "noperm") + "')");
        }
    }

    /** Opens the dedicated camera scanner, or answers 'nocam' when it cannot. */
    private void launchScan() {
        try {
            // scanData is cleared so a stale code cannot be taken. The result comes back through
            // the REQ_SCAN branch of onActivityResult.
            scanData = null;
            Intent it = new Intent(this, ScanActivity.class);
            it.putExtra(ScanActivity.EXTRA_TITLE, scanTitle);
            it.putExtra(ScanActivity.EXTRA_MANY, scanMany);
            startActivityForResult(it, REQ_SCAN);
        } catch (Throwable t) {
            // A launch failure resets many-mode exactly as a denial does, and then answers
            // 'nocam'.
            if (scanMany) {
                scanMany = false;
                ScanActivity.manyContext = null;
                js("window.__onScanMany&&window.__onScanMany('nocam')");
            } else js("window.__onScan&&window.__onScan('nocam')");
        }
    }

    private void startCapture() {
        try {
            // The old file is deleted and an empty one created, so the later non-zero-length check
            // proves the camera wrote this capture. A leftover from an earlier photo would
            // otherwise pass.
            File f = new File(ShareProvider.dir(this), CAPTURE_FILE);
            if (f.exists()) f.delete();
            f.createNewFile();
            Uri uri = ShareProvider.uriFor(this, CAPTURE_FILE);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to the URI instead of returning a
            // thumbnail. The ClipData and the grant flags carry read and write access on that URI
            // to the camera app.
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            it.setClipData(ClipData.newRawUri("photo", uri));
            it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(it, REQ_CAPTURE);
        } catch (Exception e) {
            // No camera app, or a file error, is reported as 'nocam'.
            js("window.__onImage&&window.__onImage('nocam')");
        }
    }

    /** Decode -> downscale -> rotate by EXIF -> JPEG base64. Never throws. */
    private String shrink(File file, Uri uri) {
        try {
            // The first pass decodes bounds only: it reads the dimensions without allocating
            // pixels. The stream is used up by this pass, so it is reopened for the real decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream is = file != null ? new FileInputStream(file)
                    : getContentResolver().openInputStream(uri);
            if (is == null) return null;
            try {
                BitmapFactory.decodeStream(is, null, bounds);
            } finally {
                is.close();
            }
            // A stream that is not a decodable image leaves the bounds at zero or below, and the
            // method returns null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // The sample doubles while half the long side still reaches imgMaxSide. For a
            // 4000x3000 photo with a limit of 480: 4000/2 = 2000, 4000/4 = 1000 and 4000/8 = 500
            // all pass, while 4000/16 = 250 stops the loop. The sample is 8, which decodes to
            // about 500x375.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= imgMaxSide) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            is = file != null ? new FileInputStream(file)
                    : getContentResolver().openInputStream(uri);
            if (is == null) return null;
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(is, null, opts);
            } finally {
                is.close();
            }
            if (bmp == null) return null;

            // A file is read by path. A content URI needs the stream constructor from API 24, so
            // on older devices gallery images are not rotated. Any EXIF error leaves the rotation
            // at 0.
            int rotate = 0;
            try {
                ExifInterface ex = null;
                if (file != null) {
                    ex = new ExifInterface(file.getAbsolutePath());
                } else if (Build.VERSION.SDK_INT >= 24) {
                    InputStream es = getContentResolver().openInputStream(uri);
                    if (es != null) {
                        try {
                            ex = new ExifInterface(es);
                        } finally {
                            es.close();
                        }
                    }
                }
                if (ex != null) {
                    int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    if (o == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
                    else if (o == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
                    else if (o == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
                }
            } catch (Throwable ignored) {
            }

            // Continuing the example, 480 / 500 = 0.96, so the bitmap is scaled to 480x360.
            // Scaling and rotation share one matrix, giving a single new bitmap; an image already
            // within the limit and upright is used as is.
            float ratio = (float) imgMaxSide / Math.max(bmp.getWidth(), bmp.getHeight());
            if (ratio < 1f || rotate != 0) {
                Matrix m = new Matrix();
                if (ratio < 1f) m.postScale(ratio, ratio);
                if (rotate != 0) m.postRotate(rotate);
                Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap may return the same object; only a distinct source is recycled.
                if (out != bmp) bmp.recycle();
                bmp = out;
            }
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // NO_WRAP gives base64 on a single line with no newlines.
            bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality, bs);
            bmp.recycle();
            return Base64.encodeToString(bs.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;   // OutOfMemoryError included
        }
    }

    /** Heavy work off the UI thread; the page is told only the status. */
    private void finishImage(final File file, final Uri uri) {
        // Shrinking runs on a new thread. The temporary capture file is deleted whether or not
        // decoding worked, while a gallery URI is left alone. imageData is stored before the
        // callback, so a takeImage after 'ok' finds it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = shrink(file, uri);
                if (file != null) file.delete();
                imageData = data;
                js("window.__onImage&&window.__onImage('" + (data == null ? "fail" : "ok") + "')");
            }
        }).start();
    }

    @Override
    protected void onPause() {
        // The page hears about the pause before the WebView is paused. On resume the order is
        // reversed, so the page is running again before it hears about the resume.
        if (webView != null) {
            webView.evaluateJavascript("window.__onAppPause&&window.__onAppPause()", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.evaluateJavascript("window.__onAppResume&&window.__onAppResume()", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView == null) {
            finish();
            return;
        }
        // evaluateJavascript delivers the result JSON-encoded, so "exit" arrives as "\"exit\"" and
        // the contains test matches the quoted form. A null value, a missing handler or a throw
        // closes the activity. Any other value means the page handled the back press itself.
        webView.evaluateJavascript(
                "(function(){try{return typeof window.__onBack==='function'?String(window.__onBack()):'exit';}catch(e){return 'exit';}})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String v) {
                        if (v == null || v.contains("exit")) finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        try {
            // Cancels any open biometric prompt before the activity goes away.
            if (bioCancel != null) bioCancel.cancel();
        } catch (Throwable ignored) {
        }
        // Removes the pending print timeout, the print settle delay and the biometric fallback, so
        // none of them runs against destroyed views.
        handler.removeCallbacksAndMessages(null);
        if (printView != null) {
            printView.destroy();
            printView = null;
            printBusy = false;
        }
        // The view is detached from its parent and unbridged before destroy, and the field is
        // nulled so js() stops posting to it.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeJavascriptInterface("ShopNative");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private String printFonts() {
        // Reads index.html from the assets and lets PrintDoc.fontFaces pull its font rules. Any
        // failure leaves the empty string cached.
        if (printFontCss == null) {
            printFontCss = "";
            try {
                InputStream is = getAssets().open("index.html");
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) > 0) bs.write(buf, 0, n);
                is.close();
                printFontCss = PrintDoc.fontFaces(new String(bs.toByteArray(), UTF8));
            } catch (Throwable ignored) {
            }
        }
        return printFontCss;
    }

    /**
     * The single place that resets printBusy. Every print path ends here, either through printFail
     * or through the adapter's onFinish.
     */
    private void printCleanup() {
        if (printView != null) {
            try {
                printView.destroy();
            } catch (Throwable ignored) {
            }
            printView = null;
        }
        printBusy = false;
    }

    private void printFail() {
        printCleanup();
        js("window.__onPrint&&window.__onPrint('fail')");
    }

    /**
     * Builds a headless view holding the exact document, lets layout settle,
     * then opens the system print surface with the resolved paper size.
     */
    private void startPrint(final String html, final String title, final PrintDoc.Spec spec) {
        // WebView must be created on the UI thread, and printHtml runs on a bridge thread, so the
        // whole setup is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final WebView wv = new WebView(MainActivity.this);
                    // Stored at once, so openPrintDialog and onDestroy can recognise this view as
                    // the current print view.
                    printView = wv;
                    wv.setBackgroundColor(Color.WHITE);
                    WebSettings s = wv.getSettings();
                    // The print view runs no script and loads nothing from the network; it only
                    // lays out the given HTML.
                    s.setJavaScriptEnabled(false);
                    s.setDomStorageEnabled(false);
                    s.setAllowFileAccess(false);
                    s.setAllowContentAccess(false);
                    s.setBlockNetworkLoads(true);
                    s.setTextZoom(100);
                    // The one-element array is shared by the timeout and onPageFinished, both of
                    // which run on the main thread. Whichever runs first wins. If the page never
                    // finishes within 20000 ms, the print fails.
                    final boolean[] settled = new boolean[1];
                    final Runnable timeout = new Runnable() {
                        @Override
                        public void run() {
                            if (!settled[0]) {
                                settled[0] = true;
                                printFail();
                            }
                        }
                    };
                    handler.postDelayed(timeout, 20000);
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView v, String url) {
                            // onPageFinished can fire more than once; only the first call counts.
                            if (settled[0]) return;
                            settled[0] = true;
                            handler.removeCallbacks(timeout);
                            // One settle delay lets fonts and layout finish
                            // before the print dialog opens.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    openPrintDialog(wv, title, spec);
                                }
                            }, 350);
                        }
                    });
                    // The @font-face rules of the app page are embedded into the
                    // printed document.
                    wv.loadDataWithBaseURL(null,
                            PrintDoc.injectFonts(html, printFonts()),
                            "text/html", "UTF-8", null);
                } catch (Throwable t) {
                    printFail();
                }
            }
        });
    }

    private void openPrintDialog(final WebView wv, String title, PrintDoc.Spec spec) {
        // If the job was cleaned up or replaced during the 350 ms settle delay, this stale call
        // does nothing.
        if (printView != wv) return;
        try {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            if (pm == null) {
                printFail();
                return;
            }
            PrintAttributes.MediaSize size;
            // Roll paper gets a custom size whose id and label are built from widthMm and
            // heightMm, with dimensions taken from the spec in thousandths of an inch. "a5"
            // selects ISO A5; anything else is A4, turned to landscape when the spec asks for it.
            if (spec.roll) {
                size = new PrintAttributes.MediaSize(
                        "app.daftaralmahal.roll" + spec.widthMm + "x" + spec.heightMm,
                        "حراري " + spec.widthMm + " مم",
                        spec.widthMils(), spec.heightMils());
            } else if ("a5".equals(spec.size)) {
                size = PrintAttributes.MediaSize.ISO_A5;
            } else {
                size = spec.landscape ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                        : PrintAttributes.MediaSize.ISO_A4;
            }
            // With no margins, the document's own CSS sets the page edges. spec.mono selects
            // monochrome output.
            PrintAttributes a = new PrintAttributes.Builder()
                    .setMediaSize(size)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(spec.mono ? PrintAttributes.COLOR_MODE_MONOCHROME
                            : PrintAttributes.COLOR_MODE_COLOR)
                    .build();
            // The wrapper forwards every step to the WebView's own adapter. It exists so that
            // onFinish shows when the system print surface has closed.
            final PrintDocumentAdapter inner = wv.createPrintDocumentAdapter(title);
            pm.print(title, new PrintDocumentAdapter() {
                @Override public void onStart() { inner.onStart(); }
                @Override
                public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal cs,
                        LayoutResultCallback cb, Bundle md) {
                    inner.onLayout(o, n, cs, cb, md);
                }
                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                        CancellationSignal cs, WriteResultCallback cb) {
                    inner.onWrite(pages, dest, cs, cb);
                }
                @Override
                public void onFinish() {
                    // Errors in the inner onFinish are ignored, so cleanup and the 'closed'
                    // callback still happen.
                    try { inner.onFinish(); } catch (Throwable ignored) { }
                    // Reported once the system print surface has closed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleanup runs only when this job's view is still the current one.
                            if (printView == wv) printCleanup();
                            js("window.__onPrint&&window.__onPrint('closed')");
                        }
                    });
                }
            }, a);
            // 'opened' is sent as soon as pm.print returns; 'closed' follows from onFinish.
            js("window.__onPrint&&window.__onPrint('opened')");
        } catch (Throwable t) {
            printFail();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The URI is non-null only for RESULT_OK with data. For the picker flows, null means the
        // user cancelled.
        final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;

        if (requestCode == REQ_EXPORT) {
            // The export text is taken and cleared before any branch, so it is never reused by a
            // later export. Missing text reports 'fail'.
            final String content = pendingExport;
            pendingExport = null;
            if (uri == null) {
                js("window.__onExportDone&&window.__onExportDone('cancel')");
                return;
            }
            if (content == null) {
                js("window.__onExportDone&&window.__onExportDone('fail')");
                return;
            }
            // Writing happens on a worker thread; the page receives 'ok', 'fail' or 'unverified'
            // from writeUri.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String r = writeUri(uri, content);
                    js("window.__onExportDone&&window.__onExportDone('" + r + "')");
                }
            }).start();

        } else if (requestCode == REQ_REPORT) {
            final byte[] docBytes = pendingReport;
            pendingReport = null;
            if (uri == null) {
                js("window.__onReportSave&&window.__onReportSave('cancel')");
                return;
            }
            if (docBytes == null) {
                js("window.__onReportSave&&window.__onReportSave('fail')");
                return;
            }
            // writeUri reads the file back and reports 'ok' only when the exact
            // bytes landed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    js("window.__onReportSave&&window.__onReportSave('" + writeUri(uri, docBytes) + "')");
                }
            }).start();

        } else if (requestCode == REQ_SCAN) {
            // Any non-empty code wins. Otherwise RESULT_MANUAL means 'manual', RESULT_NOCAM means
            // 'nocam', and everything else means 'cancel'.
            String code = resultCode == RESULT_OK && data != null
                    ? data.getStringExtra(ScanActivity.EXTRA_CODE) : null;
            String status;
            if (code != null && code.length() > 0) {
                scanData = code;
                status = "ok";
            } else if (resultCode == ScanActivity.RESULT_MANUAL) status = "manual";
            else if (resultCode == ScanActivity.RESULT_NOCAM) status = "nocam";
            else status = "cancel";
            // Many-mode and its context are reset after every scan result, so the next scan starts
            // in single mode.
            if (scanMany) {
                scanMany = false;
                ScanActivity.manyContext = null;
                js("window.__onScanMany&&window.__onScanMany('" + status + "')");
            } else js("window.__onScan&&window.__onScan('" + status + "')");

        } else if (requestCode == REQ_CAPTURE) {
            File f = new File(ShareProvider.dir(this), CAPTURE_FILE);
            // Success needs RESULT_OK and a non-empty file, since startCapture left the file
            // empty. Otherwise the file is removed and the page hears 'cancel'.
            if (resultCode == RESULT_OK && f.exists() && f.length() != 0) {
                finishImage(f, null);
            } else {
                f.delete();
                js("window.__onImage&&window.__onImage('cancel')");
            }

        } else if (requestCode == REQ_GALLERY) {
            if (uri == null) {
                js("window.__onImage&&window.__onImage('cancel')");
                return;
            }
            finishImage(null, uri);

        } else if (requestCode == REQ_IMPORT) {
            if (uri == null) {
                js("window.__onImportReady&&window.__onImportReady('cancel')");
                return;
            }
            // The file is read on a worker thread and decoded as UTF-8 into importData, which the
            // page pulls with takeImport after 'ok'.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String status;
                    try {
                        byte[] raw = readUri(uri, MAX_IMPORT);
                        if (raw == null) {
                            status = "toobig";
                        } else {
                            importData = new String(raw, UTF8);
                            status = "ok";
                        }
                    } catch (Exception e) {
                        status = "fail";
                    }
                    js("window.__onImportReady&&window.__onImportReady('" + status + "')");
                }
            }).start();
        }
    }

    private String writeUri(Uri uri, String content) {
        return writeUri(uri, content.getBytes(UTF8));
    }

    /**
     * "wt" opens the target for writing with truncation. A provider that rejects that mode is
     * tried with plain "w".
     */
    private String writeUri(Uri uri, byte[] content) {
        OutputStream os = null;
        try {
            try {
                os = getContentResolver().openOutputStream(uri, "wt");
            } catch (Exception e) {
                os = getContentResolver().openOutputStream(uri, "w");
            }
            if (os == null) return "fail";
            os.write(content);
            os.flush();
            os.close();
            // Nulling the stream after a successful close keeps the finally block from closing it
            // twice.
            os = null;
        } catch (Exception e) {
            return "fail";
        } finally {
            if (os != null) try { os.close(); } catch (Exception ignored) { }
        }
        // Read back and compare, so only the exact bytes count as success.
        try {
            // The read-back limit allows 16 bytes of slack. After writing 1000 bytes, a target
            // holding more than 1016 bytes gives null, and one holding 1001 to 1016 bytes fails
            // the comparison; both report 'fail'.
            byte[] back = readUri(uri, content.length + 16);
            return (back != null && Arrays.equals(back, content)) ? "ok" : "fail";
        } catch (Exception e) {
            // A target that can be written but not read back reports 'unverified' instead of
            // 'fail'.
            return "unverified";
        }
    }

    /**
     * Throws IOException when no stream opens. Returns null once more than limit bytes have been
     * read, so exactly limit bytes are accepted. The check runs after each chunk, so up to one 64
     * KiB buffer past the limit may be read first.
     */
    private byte[] readUri(Uri uri, int limit) throws Exception {
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("no stream");
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                bs.write(buf, 0, n);
                if (bs.size() > limit) return null;
            }
            return bs.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Script calls these methods on a WebView background thread, not the UI thread. Anything that
     * touches views or starts activities is posted with runOnUiThread, slow work runs on a new
     * Thread, and outcomes return through js().
     */
    private final class Bridge {

        /**
         * Storage calls pass the page's names and content straight to LedgerFiles and return its
         * answers.
         */
        @JavascriptInterface
        public String read(String name) { return files.read(name); }

        @JavascriptInterface
        public boolean write(String name, String content) {
            return files.write(name, content);
        }

        @JavascriptInterface
        public boolean writeRotate(String name, String rotateName, String content) {
            return files.writeRotate(name, rotateName, content);
        }

        @JavascriptInterface
        public boolean remove(String name) { return files.remove(name); }

        @JavascriptInterface
        public String list() { return files.list(); }

        /**
         * Returned as double because the bridge maps it to a JavaScript number.
         */
        @JavascriptInterface
        public double freeBytes() { return files.freeBytes(); }

        /**
         * The content is parked before the create-document picker opens. If the picker cannot
         * start, the text is dropped and the page hears 'nopicker'.
         */
        @JavascriptInterface
        public void exportFile(final String defaultName, final String content) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pendingExport = content;
                        Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        it.addCategory(Intent.CATEGORY_OPENABLE);
                        it.setType("application/octet-stream");
                        it.putExtra(Intent.EXTRA_TITLE, defaultName);
                        startActivityForResult(it, REQ_EXPORT);
                    } catch (Exception e) {
                        pendingExport = null;
                        js("window.__onExportDone&&window.__onExportDone('nopicker')");
                    }
                }
            });
        }

        @JavascriptInterface
        public void importFile() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        importData = null;
                        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        it.addCategory(Intent.CATEGORY_OPENABLE);
                        it.setType("*/*");
                        startActivityForResult(it, REQ_IMPORT);
                    } catch (Exception e) {
                        js("window.__onImportReady&&window.__onImportReady('nopicker')");
                    }
                }
            });
        }

        /**
         * One-shot hand-off: the page calls this after __onImportReady('ok'), and a second call
         * returns null.
         */
        @JavascriptInterface
        public String takeImport() {
            String data = importData;
            importData = null;
            return data;
        }

        /**
         * Single-code scan. Without the camera permission the dialog is requested, and the flow
         * continues in onRequestPermissionsResult under REQ_PERM_SCAN.
         */
        @JavascriptInterface
        public void scanBarcode(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanTitle = title;
                    scanMany = false;
                    if (hasCamera()) launchScan();
                    else try {
                        requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_PERM_SCAN);
                    } catch (Throwable t) {
                        js("window.__onScan&&window.__onScan('denied')");
                    }
                }
            });
        }

        /** Continuous scanning; the context is handed to ScanActivity. */
        @JavascriptInterface
        public void scanBarcodeMany(final String title, final String ctx) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The context goes into the static ScanActivity.manyContext for the scanner to
                    // read, and every exit path of this flow clears it again.
                    scanTitle = title;
                    scanMany = true;
                    ScanActivity.manyContext = ctx;
                    if (hasCamera()) launchScan();
                    else try {
                        requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_PERM_SCAN);
                    } catch (Throwable t) {
                        scanMany = false;
                        ScanActivity.manyContext = null;
                        js("window.__onScanMany&&window.__onScanMany('denied')");
                    }
                }
            });
        }

        @JavascriptInterface
        public String takeScan() {
            String data = scanData;
            scanData = null;
            return data;
        }

        @JavascriptInterface
        public void pickImage(final String source, final int maxSide, final int quality) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageData = null;
                    // Clamping example: maxSide 5000 becomes 2000 and maxSide 10 becomes 64;
                    // quality 100 becomes 95 and quality 10 becomes 40.
                    imgMaxSide = Math.max(64, Math.min(2000, maxSide));
                    imgQuality = Math.max(40, Math.min(95, quality));
                    try {
                        // Without the permission, the capture continues in
                        // onRequestPermissionsResult under REQ_PERM_CAPTURE. Any other source
                        // opens an image picker.
                        if ("camera".equals(source)) {
                            if (hasCamera()) startCapture();
                            else requestPermissions(
                                    new String[]{ Manifest.permission.CAMERA }, REQ_PERM_CAPTURE);
                        } else {
                            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                            it.addCategory(Intent.CATEGORY_OPENABLE);
                            it.setType("image/*");
                            startActivityForResult(it, REQ_GALLERY);
                        }
                    } catch (Throwable t) {
                        js("window.__onImage&&window.__onImage('"
                                + ("camera".equals(source) ? "nocam" : "nopicker") + "')");
                    }
                }
            });
        }

        @JavascriptInterface
        public String takeImage() {
            String data = imageData;
            imageData = null;
            return data;
        }

        @JavascriptInterface
        public void shareImage(final String name, final String b64, final String text) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The name must pass ShareProvider.nameOk and end in .png, and the base64
                        // text must be shorter than 16777216 characters; otherwise the page hears
                        // 'fail' and nothing is written.
                        if (!ShareProvider.nameOk(name) || !name.endsWith(".png") || b64 == null
                                || b64.length() >= MAX_SHARE * 4 / 3) {
                            js("window.__onShare&&window.__onShare('fail')");
                            return;
                        }
                        byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                        File dir = ShareProvider.dir(MainActivity.this);
                        // Earlier PNGs in the share directory are deleted first, so only the
                        // latest shared image stays there.
                        File[] old = dir.listFiles();
                        if (old != null) {
                            for (File o : old) if (o.getName().endsWith(".png")) o.delete();
                        }
                        try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
                            os.write(bytes);
                            os.flush();
                        }
                        final Uri uri = ShareProvider.uriFor(MainActivity.this, name);
                        final Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("image/png");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        if (text != null && text.length() > 0) {
                            send.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        // The ClipData and the read-grant flag are set on both the send intent and
                        // the chooser, so the receiving app can open the URI.
                        send.setClipData(ClipData.newRawUri("invoice", uri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent chooser = Intent.createChooser(send, null);
                                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(chooser);
                                    // 'ok' means the chooser opened, not that anything was
                                    // actually sent.
                                    js("window.__onShare&&window.__onShare('ok')");
                                } catch (Throwable t) {
                                    js("window.__onShare&&window.__onShare('fail')");
                                }
                            }
                        });
                    } catch (Throwable t) {
                        js("window.__onShare&&window.__onShare('fail')");
                    }
                }
            }).start();
        }

        /** Biometric/PIN readiness as reported by BioLock; 'none' below Android 9. */
        @JavascriptInterface
        public String bioState() {
            // BioLock.state needs API 28; below that, or if it throws, the answer is 'none'.
            if (Build.VERSION.SDK_INT < 28) return "none";
            try {
                return BioLock.state(MainActivity.this);
            } catch (Throwable t) {
                return "none";
            }
        }

        @JavascriptInterface
        public void bioAuth(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty title falls back to a fixed app title.
                    final String t = title == null || title.length() == 0 ? "دفتر المحل" : title;
                    // With window focus the prompt starts at once. Otherwise it waits for
                    // onWindowFocusChanged, or for this 1500 ms fallback, whichever comes first.
                    if (hasWindowFocus()) {
                        startBio(t);
                        return;
                    }
                    // Without window focus the prompt waits for it, with a timed
                    // fallback in case the focus event never arrives.
                    pendingBio = t;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingBio != null) startBio(pendingBio);
                        }
                    }, 1500);
                }
            });
        }

        /** Opens the chat in the first installed package of WaLink.PACKAGES;
         *  answers 'nowa' when none of them is installed. */
        @JavascriptInterface
        public void openWhatsApp(final String digits, final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null from WaLink.url means the number or text was refused, and the page
                    // hears 'bad'.
                    String url = WaLink.url(digits, text);
                    if (url == null) {
                        js("window.__onWa&&window.__onWa('bad')");
                        return;
                    }
                    String result = "nowa";
                    // Packages are tried in order. ActivityNotFoundException moves on to the next
                    // one. Any other error records 'fail' but still lets the loop continue. The
                    // first successful launch gives 'ok' and stops the loop.
                    for (String pkg : WaLink.PACKAGES) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.setPackage(pkg);
                            startActivity(i);
                            result = "ok";
                            break;
                        } catch (ActivityNotFoundException ignored) {
                        } catch (Throwable t) {
                            result = "fail";
                        }
                    }
                    js("window.__onWa&&window.__onWa('" + result + "')");
                }
            });
        }

        /** Encryption runs on a worker thread; the status arrives via __onEnc. */
        @JavascriptInterface
        public void encBackup(final String code, final String salt, final int iter,
                final String ver, final String payload) {
            // encOut is cleared before the worker starts, so encMeta and takeEnc cannot return a
            // previous run's result while this one is in progress. The status text comes from
            // BackupCrypto.
            encOut = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BackupCrypto.Result r = BackupCrypto.encrypt(
                            code, salt, iter, ver, payload, new SecureRandom());
                    encOut = r;
                    js("window.__onEnc&&window.__onEnc('" + r.status + "')");
                }
            }).start();
        }

        /** Salt, iteration count and version of the last encryption, space separated. */
        @JavascriptInterface
        public String encMeta() {
            // Returns the empty string when no result is held. takeEnc clears the whole result, so
            // call this first.
            BackupCrypto.Result r = encOut;
            return r == null ? "" : r.salt + " " + r.iter + " " + r.ver;
        }

        @JavascriptInterface
        public String takeEnc() {
            // Hands over the encrypted data once. Afterwards both encMeta and takeEnc see nothing.
            BackupCrypto.Result r = encOut;
            encOut = null;
            return r == null ? null : r.data;
        }

        @JavascriptInterface
        public void decBackup(final String code, final String file) {
            // decOut is cleared before the worker starts, so the meta and take calls can only see
            // this run's result.
            decOut = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BackupCrypto.Result r = BackupCrypto.decrypt(code, file);
                    decOut = r;
                    js("window.__onDec&&window.__onDec('" + r.status + "')");
                }
            }).start();
        }

        /** Salt, iteration count and version of the last decryption, space separated. */
        @JavascriptInterface
        public String decMeta() {
            BackupCrypto.Result r = decOut;
            return r == null ? "" : r.salt + " " + r.iter + " " + r.ver;
        }

        @JavascriptInterface
        public String takeDec() {
            // As with takeEnc, decMeta must be read before this call clears the result.
            BackupCrypto.Result r = decOut;
            decOut = null;
            return r == null ? null : r.data;
        }

        @JavascriptInterface
        public void shareFile(final String name, final String content) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The name must pass nameOk and end in .shopbak, and the content must be
                        // non-empty. Older .shopbak files in the share directory are deleted
                        // before the new one is written as UTF-8.
                        if (!ShareProvider.nameOk(name) || !name.endsWith(".shopbak")
                                || content == null || content.length() == 0) {
                            js("window.__onBakShare&&window.__onBakShare('fail')");
                            return;
                        }
                        File dir = ShareProvider.dir(MainActivity.this);
                        File[] old = dir.listFiles();
                        if (old != null) {
                            for (File o : old) if (o.getName().endsWith(".shopbak")) o.delete();
                        }
                        try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
                            os.write(content.getBytes(UTF8));
                            os.flush();
                        }
                        final Uri uri = ShareProvider.uriFor(MainActivity.this, name);
                        final Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("application/octet-stream");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.setClipData(ClipData.newRawUri("backup", uri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent chooser = Intent.createChooser(send, null);
                                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(chooser);
                                    js("window.__onBakShare&&window.__onBakShare('ok')");
                                } catch (Throwable t) {
                                    js("window.__onBakShare&&window.__onBakShare('fail')");
                                }
                            }
                        });
                    } catch (Throwable t) {
                        js("window.__onBakShare&&window.__onBakShare('fail')");
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void shareText(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        // A null text is sent as an empty string. 'ok' means only that the chooser
                        // opened.
                        send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                        startActivity(Intent.createChooser(send, null));
                        js("window.__onShare&&window.__onShare('ok')");
                    } catch (Throwable t) {
                        js("window.__onShare&&window.__onShare('fail')");
                    }
                }
            });
        }

        /** Market data is fetched natively on a worker thread; the status
         *  arrives via __onMarket. */
        @JavascriptInterface
        public String fetchMarket() {
            // The activity lock makes the check and set of marketBusy atomic across concurrent
            // bridge calls, so a second call while a fetch is running returns 'busy'.
            synchronized (MainActivity.this) {
                if (marketBusy) return "busy";
                marketBusy = true;
                marketData = null;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The data is stored and marketBusy released before the callback, so a new
                    // fetch may start as soon as the page hears the status.
                    LiratyFetch.Result r = LiratyFetch.fetch();
                    marketData = r.json;
                    marketBusy = false;
                    js("window.__onMarket&&window.__onMarket('" + r.status + "')");
                }
            }).start();
            return "started";
        }

        @JavascriptInterface
        public String takeMarket() {
            String d = marketData;
            marketData = null;
            return d;
        }

        /** Hands the page's notification plan to NotifyAlarms. */
        @JavascriptInterface
        public String setNotifyPlan(final String json) {
            try {
                // The returned status comes from NotifyAlarms; any throw becomes 'fail'.
                return NotifyAlarms.setPlan(MainActivity.this, json);
            } catch (Throwable t) {
                return "fail";
            }
        }

        @JavascriptInterface
        public void clearNotifyPlan() {
            try {
                // Errors while clearing are swallowed; the page gets no answer either way.
                NotifyAlarms.clear(MainActivity.this);
            } catch (Throwable ignored) {
            }
        }

        /** Time of the next scheduled notification; 0 when it cannot be read. */
        @JavascriptInterface
        public double notifyNextAt() {
            try {
                // NotifyAlarms computes the value; any throw gives 0.
                return NotifyAlarms.nextAt(MainActivity.this);
            } catch (Throwable t) {
                return 0;
            }
        }

        @JavascriptInterface
        public String notifyState() {
            try {
                // If the state cannot be read, the page is told 'off'.
                return notifyPermState();
            } catch (Throwable t) {
                return "off";
            }
        }

        @JavascriptInterface
        public void requestNotifyPermission() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // permAsked is written with commit, which is synchronous, before the dialog
                    // opens. notifyPermState can then tell 'blocked' from 'ask'. When the
                    // permission is already held, or below API 33, no dialog is shown and the
                    // current state is sent at once.
                    if (Build.VERSION.SDK_INT >= 33
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        NotifyAlarms.prefs(MainActivity.this).edit()
                                .putBoolean(NotifyAlarms.KEY_ASKED, true).commit();
                        try {
                            requestPermissions(
                                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                                    REQ_PERM_NOTIFY);
                        } catch (Throwable t) {
                            js("window.__onNotifyPerm&&window.__onNotifyPerm('"
                                    + notifyPermState() + "')");
                        }
                    } else {
                        js("window.__onNotifyPerm&&window.__onNotifyPerm('"
                                + notifyPermState() + "')");
                    }
                }
            });
        }

        /** Opens the app's own system settings page, where a permission the
         *  dialog no longer shows can still be granted. */
        @JavascriptInterface
        public boolean openAppSettings() {
            try {
                // Returns false when no settings screen could be opened.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /** Jumps straight to the notification side of app settings where the OS
         *  has one; otherwise the app's settings page is opened instead. */
        @JavascriptInterface
        public boolean openNotifySettings() {
            // From API 26 the notification settings page for this package is tried first; any
            // failure falls back to openAppSettings.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(i);
                    return true;
                } catch (Throwable ignored) {
                }
            }
            return openAppSettings();
        }

        /** The screen a notification asked to open, taken once so a later plain
         *  reopen does not replay it. */
        @JavascriptInterface
        public String takeNotifyKind() {
            // Returns the kind once and clears it.
            String k = notifyKind;
            notifyKind = null;
            return k;
        }

        /** Loads the generated document off screen and hands it to the system
         *  print surface with the resolved paper. A refusal returns "bad:" with
         *  the problem; otherwise the outcome arrives later as `window.__onPrint`. */
        @JavascriptInterface
        public String printHtml(final String html, final String title,
                final String paper, final int mode) {
            // PrintDoc.problem checks the input before the busy lock is taken, so a refused
            // document never blocks later prints.
            String problem = PrintDoc.problem(html, paper);
            if (problem != null) return "bad:" + problem;
            synchronized (MainActivity.this) {
                if (printBusy) return "busy";
                printBusy = true;
            }
            try {
                // startPrint only posts the work, so 'started' means it is queued; failures come
                // later as __onPrint('fail'). The title goes through PrintDoc.cleanTitle, and
                // paper and mode become the spec.
                startPrint(html, PrintDoc.cleanTitle(title), PrintDoc.spec(paper, mode));
                return "started";
            } catch (Throwable t) {
                // A throw before the work was posted releases the busy flag at once.
                printBusy = false;
                return "fail";
            }
        }

        /**
         * Saves a generated report. The bytes are decoded on the Java side, and an
         * unknown type or undecodable payload is refused before the picker opens.
         */
        @JavascriptInterface
        public void saveReportFile(final String name, final String base64) {
            // Runs on the bridge thread. An unknown extension gives a null MIME type, and an
            // undecodable payload gives null bytes; both report 'fail' before any picker opens.
            final String mime = ReportFiles.mimeFor(name);
            final byte[] bytes = mime == null ? null : ReportFiles.decode(base64);
            if (bytes == null) {
                js("window.__onReportSave&&window.__onReportSave('fail')");
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parked for the REQ_REPORT result and dropped again if the picker cannot
                        // start.
                        pendingReport = bytes;
                        Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        it.addCategory(Intent.CATEGORY_OPENABLE);
                        it.setType(mime);
                        it.putExtra(Intent.EXTRA_TITLE, name);
                        startActivityForResult(it, REQ_REPORT);
                    } catch (Exception e) {
                        pendingReport = null;
                        js("window.__onReportSave&&window.__onReportSave('nopicker')");
                    }
                }
            });
        }

        /** Hands a generated report to another application through a
         *  ShareProvider URI. */
        @JavascriptInterface
        public void shareReportFile(final String name, final String base64) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Validation and decoding happen on the worker thread, as in
                        // saveReportFile.
                        String mime = ReportFiles.mimeFor(name);
                        byte[] bytes = mime == null ? null : ReportFiles.decode(base64);
                        if (bytes == null) {
                            js("window.__onReportShare&&window.__onReportShare('fail')");
                            return;
                        }
                        File dir = ShareProvider.dir(MainActivity.this);
                        // Every file whose name ReportFiles maps to a MIME type is deleted,
                        // whatever its type, so one report at a time stays in the share directory.
                        File[] old = dir.listFiles();
                        if (old != null) {
                            for (File o : old) {
                                if (ReportFiles.mimeFor(o.getName()) != null) o.delete();
                            }
                        }
                        try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
                            os.write(bytes);
                            os.flush();
                        }
                        final Uri uri = ShareProvider.uriFor(MainActivity.this, name);
                        final Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(mime);
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.setClipData(ClipData.newRawUri("report", uri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent chooser = Intent.createChooser(send, null);
                                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(chooser);
                                    js("window.__onReportShare&&window.__onReportShare('ok')");
                                } catch (Throwable t) {
                                    js("window.__onReportShare&&window.__onReportShare('fail')");
                                }
                            }
                        });
                    } catch (Throwable t) {
                        js("window.__onReportShare&&window.__onReportShare('fail')");
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void exit() {
            // Posted because finish runs on the UI thread while bridge calls arrive on a
            // background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
