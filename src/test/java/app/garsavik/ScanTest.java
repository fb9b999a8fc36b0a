/*
 * Robolectric tests of the camera scanner from end to end: a bridge call starts ScanActivity for a
 * result, synthetic NV21 preview frames are fed into it, and its result is handed back so the page
 * receives it through its __onScan callbacks and takeScan. A back camera is registered before each
 * test. The helpers open the activity, feed frames until the status line changes, and find views
 * by their text. Permission refusals, a missing camera and the manual entry button are covered, as
 * is many-mode stocktaking with its shared manyContext.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Jobs 5 and 6: the camera scanner, from the bridge through ScanActivity and back. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Preview size used by frame(). W × H is the size of the Y plane.
     */
    private static final int W = 640, H = 480;

    @Before
    public void backCamera() {
        // ScanActivity needs a back camera registered, or it takes the no-camera path, which one
        // test makes happen with clearCameraInfo.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** An NV21 preview frame: white, grey chroma, an EAN-13 in the middle of the Y plane. */
    private static byte[] frame(String ean) throws Exception {
        // An NV21 buffer is W×H luma followed by half as many chroma bytes: 307200 + 153600 =
        // 460800. A chroma value of 128 means no colour.
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, 0, W * H, (byte) 255);
        Arrays.fill(f, W * H, f.length, (byte) 128);
        BitMatrix m = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 226, 160);
        // Centres the barcode matrix in the Y plane, with its bars vertical as the sensor sees
        // them.
        int x0 = (W - m.getWidth()) / 2, y0 = (H - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) f[(y0 + y) * W + x0 + x] = 0;
        return f;
    }

    private static ActivityController<ScanActivity> open(Intent request) {
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, request).setup();
        // The surface callback is called directly, and the looper is idled so that anything it
        // posted runs before frames arrive.
        c.get().surfaceCreated(null);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Feeds the frame until the scanner has taken `until` more codes or finished. */
    private static void feed(ScanActivity s, byte[] f, String until) throws Exception {
        // The activity's private camera field is read by reflection. Frames are only fed once it
        // is set, and each call gets its own copy of the frame.
        Field cam = ScanActivity.class.getDeclaredField("camera");
        cam.setAccessible(true);
        long end = System.currentTimeMillis() + 15000;
        // Stops when the activity finishes or the status line starts with until. A null until
        // waits only for finishing. The 15-second bound makes a scanner that never accepts
        // anything fail the test instead of hanging.
        while (!s.isFinishing() && (until == null || !status(s).startsWith(until))) {
            assertTrue("scanner took nothing", System.currentTimeMillis() < end);
            Camera c = (Camera) cam.get(s);
            if (c != null) s.onPreviewFrame(f.clone(), c);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches the views depth first and returns the first TextView whose text starts with the
     * prefix, or null.
     */
    private static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    private static String status(ScanActivity s) {
        // The status line is found by its fixed Arabic opening. An empty result never matches a
        // non-empty until.
        TextView t = find(s.getWindow().getDecorView(), "انمسح هون");
        return t == null ? "" : t.getText().toString();
    }

    private static Page withCamera() {
        // The camera permission is granted before MainActivity starts, so scanBarcode goes
        // straight to starting the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return new Page();
    }

    @Test
    public void oneScanReturnsTheCode() throws Exception {
        Page p = withCamera();
        // The title passes through as an extra, and many is false for a single scan.
        p.call("scanBarcode", "باركود صنف جديد");
        ShadowActivity.IntentForResult req = p.started();
        assertEquals(ScanActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals("باركود صنف جديد", req.intent.getStringExtra("title"));
        assertFalse(req.intent.getBooleanExtra("many", true));
        ScanActivity s = open(req.intent).get();
        feed(s, frame("6291041500213"), null);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The scanner's result code and intent are delivered back to MainActivity, which reports
        // ok and keeps the code for a single takeScan.
        p.answer(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("ok", p.await("__onScan"));
        assertEquals("6291041500213", p.call("takeScan"));
        assertNull(p.call("takeScan"));
    }

    @Test
    public void manualNoCameraAndRefusedPermission() {
        Page p = withCamera();
        p.call("scanBarcode", "");
        ShadowActivity.IntentForResult req = p.started();
        ScanActivity s = open(req.intent).get();
        // The manual-entry button ends the scan, and it is reported as manual.
        find(s.getWindow().getDecorView(), "اكتب الرقم").performClick();
        p.answer(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("manual", p.await("__onScan"));

        // With no camera registered, the scanner finishes as soon as it opens and reports nocam.
        ShadowCamera.clearCameraInfo();
        p.call("scanBarcode", "");
        req = p.started();
        s = open(req.intent).get();
        assertTrue(s.isFinishing());
        p.answer(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("nocam", p.await("__onScan"));

        // With the permission denied, scanBarcode requests CAMERA instead of starting the scanner,
        // and a refusal comes back as blocked.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        p.call("scanBarcode", "");
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(p.activity).getLastRequestedPermission().requestedPermissions[0]);
        p.answerPermissions(false);
        assertEquals("blocked", p.await("__onScan"));

        // A stocktake refused its camera resets many-mode; granted, the scanner opens.
        shadowOf(p.activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA, true);
        // With the rationale flag set, the stocktake refusal comes back as denied, and the static
        // manyContext is cleared.
        p.call("scanBarcodeMany", "جرد", "x");
        p.answerPermissions(false);
        assertEquals("denied", p.await("__onScanMany"));
        assertNull(ScanActivity.manyContext);
        p.call("scanBarcode", "");
        // Granting the permission afterwards lets the scanner start without another scanBarcode
        // call.
        p.answerPermissions(true);
        assertEquals(ScanActivity.class.getName(), p.started().intent.getComponent().getClassName());
    }

    @Test
    public void stocktakeCountsEachCodeOnceUndoesAndReturnsAll() throws Exception {
        Page p = withCamera();
        // The context is tab-separated lines that begin with a barcode and an item name. Each code
        // scanned appends to the status line, which starts with the running scan count and the
        // number of distinct barcodes.
        p.call("scanBarcodeMany", "جرد", "٦٢٩١٠٤١٥٠٠٢١٣\tرز\t5\t12\t1\n4006381333931\tسكر\t2\t3\t2\n");
        ShadowActivity.IntentForResult req = p.started();
        assertTrue(req.intent.getBooleanExtra("many", false));
        ScanActivity s = open(req.intent).get();
        // The context's Arabic-Indic digits name the same item as the scanned code.
        feed(s, frame("6291041500213"), "انمسح هون 1 ");
        assertEquals("انمسح هون 1 · 1 باركود\nرز ×13  (بالدفتر 5)", status(s));
        feed(s, frame("4006381333931"), "انمسح هون 2 ");
        assertTrue(status(s), status(s).startsWith("انمسح هون 2 · 2 باركود\nهالباركود على أكتر من صنف ×1"));
        feed(s, frame("5901234123457"), "انمسح هون 3 ");
        assertTrue(status(s), status(s).startsWith("انمسح هون 3 · 3 باركود\nباركود مو مسجّل ×1"));
        // The undo button removes the last scan, so the counts drop from 3 to 2 and the
        // unregistered code is gone.
        find(s.getWindow().getDecorView(), "نقّص آخر وحدة").performClick();
        assertEquals("انمسح هون 2 · 2 باركود\nانشالت آخر مسحة", status(s));
        // The done button returns the remaining codes, one per line in scan order, and manyContext
        // is cleared.
        find(s.getWindow().getDecorView(), "خلصت").performClick();
        p.answer(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("ok", p.await("__onScanMany"));
        assertEquals("6291041500213\n4006381333931", p.call("takeScan"));
        assertNull(ScanActivity.manyContext);
    }
}
