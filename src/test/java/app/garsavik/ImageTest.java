/*
 * Checks that an image reaches the page shrunk and re-encoded as JPEG Base64, whether it comes
 * from the gallery or the camera. A 1200 by 900 picture is written with ImageIO and handed back
 * through the picker, or written to the capture URI. The page's result is then decoded and
 * measured. The camera test also covers a capture answered with no new image and the runtime
 * camera permission request, both denied and granted.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Job 7: a gallery image or a camera photo comes back shrunk, as JPEG base64. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    /**
     * The picture has two flat halves. The try block closes the stream, so the file or content URI
     * is complete before any result is delivered.
     */
    private static void writeImage(OutputStream os, String format) throws Exception {
        BufferedImage img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 900; y++) for (int x = 0; x < 1200; x++) img.setRGB(x, y, x < 600 ? 0x0B1220 : 0xD9B25F);
        try (OutputStream o = os) {
            assertTrue(ImageIO.write(img, format, o));
        }
    }

    /** The image the page takes: a JPEG whose longer side is the limit. */
    private static void assertShrunk(Page p) throws Exception {
        assertEquals("ok", p.await("__onImage"));
        byte[] jpeg = Base64.getDecoder().decode((String) p.call("takeImage"));
        // FF D8 opens every JPEG, so the output is JPEG whatever format went in.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg));
        // Scaling 1200x900 so the longer side is 480 divides by 2.5, and 900 / 2.5 = 360.
        assertEquals(480, back.getWidth());
        assertEquals(360, back.getHeight());
    }

    @Test
    public void galleryImageIsShrunk() throws Exception {
        Page p = new Page();
        File png = File.createTempFile("photo", ".png");
        writeImage(new FileOutputStream(png), "png");
        // The gallery picker is a GET_CONTENT request filtered to images. The 480 passed here is
        // the longer side that assertShrunk expects.
        p.call("pickImage", "gallery", 480, 78);
        ShadowActivity.IntentForResult pick = p.started();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        p.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertShrunk(p);
    }

    @Test
    public void cameraPhotoIsShrunkOrCancelledWhenEmpty() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Camera permission is granted first, so the capture intent starts without a request.
        app.grantPermissions(Manifest.permission.CAMERA);
        Page p = new Page();
        p.call("pickImage", "camera", 480, 78);
        ShadowActivity.IntentForResult shot = p.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture goes to a fixed content URI under the app's share authority. The test writes
        // its image there through the content resolver before answering.
        assertEquals("content://app.garsavik.share/capture.jpg", out.toString());
        writeImage(p.activity.getContentResolver().openOutputStream(out), "jpg");
        // The result carries no data intent, so the photo is read from the output URI.
        p.answer(shot, Activity.RESULT_OK, null);
        assertShrunk(p);

        p.call("pickImage", "camera", 480, 78);
        // This capture is answered OK without the test writing an image, and the page hears
        // cancel.
        p.answer(p.started(), Activity.RESULT_OK, null);
        assertEquals("cancel", p.await("__onImage"));

        // Without the permission the capture waits for the answer to the request.
        app.denyPermissions(Manifest.permission.CAMERA);
        p.call("pickImage", "camera", 480, 78);
        // With permission denied, a pending request is answered false while the shadow says a
        // rationale should be shown, and the page hears noperm.
        shadowOf(p.activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA, true);
        p.answerPermissions(false);
        assertEquals("noperm", p.await("__onImage"));
        p.call("pickImage", "camera", 480, 78);
        // Granting the pending request starts the capture intent.
        p.answerPermissions(true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, p.started().intent.getAction());
    }
}
