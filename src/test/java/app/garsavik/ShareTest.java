/*
 * Robolectric tests of sharing: bridge calls write a file served by ShareProvider and start a
 * chooser whose target ACTION_SEND intent carries the content Uri. Each result is reported to the
 * page through its own callback. The tests read the bytes back through the ContentResolver to
 * prove that the provider serves what was written. The last test writes directly into
 * ShareProvider.dir, then checks the provider's metadata, its type mapping and its refusal of
 * names that are not plain.
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Jobs 8, 9, 13, 19 and 21: sharing through the chooser and ShareProvider's content Uris. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * All reads go through the application's resolver, as a receiving app would read the shared
     * Uri.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Pulls the shared content Uri out of an ACTION_SEND intent.
     */
    private static Uri stream(Intent send) {
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void invoiceImageIsSharedAsPng() throws Exception {
        Page p = new Page();
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image arrives as Base64 text, along with a caption that becomes EXTRA_TEXT.
        p.call("shareImage", "inv.png", Base64.getEncoder().encodeToString(png.toByteArray()), "فاتورة 12");
        assertEquals("ok", p.await("__onShare"));
        Intent send = p.chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("فاتورة 12", send.getStringExtra(Intent.EXTRA_TEXT));
        // The Uri's path is the given file name under the share authority. Reading it back gives
        // the same PNG bytes.
        assertEquals("content://app.garsavik.share/inv.png", stream(send).toString());
        assertArrayEquals(png.toByteArray(), Page.read(cr.openInputStream(stream(send))));

        // A .jpg name with a short payload is refused, and the refusal is reported as fail.
        p.call("shareImage", "inv.jpg", "TQ==", "");
        assertEquals("fail", p.await("__onShare"));
    }

    @Test
    public void textIsSharedThroughTheChooser() {
        Page p = new Page();
        // Plain text needs no file, so only EXTRA_TEXT on the chooser's target is checked.
        p.call("shareText", "رصيد أبو سمير 5000");
        assertEquals("ok", p.await("__onShare"));
        Intent send = p.chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("رصيد أبو سمير 5000", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backupFileIsSharedAndReadsBack() throws Exception {
        Page p = new Page();
        // Backup text is stored under the .shopbak name and reads back unchanged as UTF-8,
        // including the non-ASCII ellipsis. A .txt name is refused.
        p.call("shareFile", "x.shopbak", "GARSAVIK-ENC 1 …");
        assertEquals("ok", p.await("__onBakShare"));
        Uri uri = stream(p.chosen());
        assertEquals("content://app.garsavik.share/x.shopbak", uri.toString());
        assertEquals("GARSAVIK-ENC 1 …", new String(Page.read(cr.openInputStream(uri)), StandardCharsets.UTF_8));

        p.call("shareFile", "x.txt", "a");
        assertEquals("fail", p.await("__onBakShare"));
    }

    @Test
    public void reportIsSharedWithItsType() throws Exception {
        Page p = new Page();
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        // The PDF type is set both on the intent and in the provider's getType for the Uri.
        p.call("shareReportFile", "r.pdf", Base64.getEncoder().encodeToString(pdf));
        assertEquals("ok", p.await("__onReportShare"));
        Intent send = p.chosen();
        assertEquals("application/pdf", send.getType());
        assertEquals("application/pdf", cr.getType(stream(send)));
        assertArrayEquals(pdf, Page.read(cr.openInputStream(stream(send))));

        // The upper-case .PDF name, with a payload that is not a PDF, is refused.
        p.call("shareReportFile", "r.PDF", "TQ==");
        assertEquals("fail", p.await("__onReportShare"));
    }

    @Test
    public void providerServesNameSizeTypeAndBytesOfPlainNamesOnly() throws Exception {
        File dir = ShareProvider.dir(RuntimeEnvironment.getApplication());
        try (FileOutputStream os = new FileOutputStream(new File(dir, "list.csv"))) {
            os.write("a,b\n".getBytes(StandardCharsets.US_ASCII));
        }
        Uri uri = Uri.parse("content://app.garsavik.share/list.csv");
        // The query returns the file name and its size, which is 4 for the bytes a,b and a
        // newline.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("list.csv", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The type comes from the extension regardless of its case, so .JPG gives image/jpeg. An
        // unknown extension gives application/octet-stream.
        assertEquals("text/csv", cr.getType(uri));
        assertEquals("image/jpeg", cr.getType(Uri.parse("content://app.garsavik.share/a.JPG")));
        assertEquals("application/octet-stream", cr.getType(Uri.parse("content://app.garsavik.share/a.bin")));
        assertArrayEquals("a,b\n".getBytes(StandardCharsets.US_ASCII), Page.read(cr.openInputStream(uri)));
        // Names containing a slash or starting with .. get no row from query, and opening them
        // throws FileNotFoundException.
        for (String bad : new String[] {"sub/list.csv", "..list.csv"}) {
            Uri u = Uri.parse("content://app.garsavik.share/" + bad);
            assertNull(bad, cr.query(u, null, null, null, null));
            try {
                cr.openInputStream(u);
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
