/*
 * Plain JUnit checks of the scanner's pure logic: ScanGate's key folding and repeat gate,
 * BarcodeDecoder's rotated crop and turn, and decoding followed by the two-frame confirm vote.
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;

import java.util.Arrays;

/** The scanner's rules: the scan key, the repeat gate, the crop geometry and the two-frame vote. */
public class ScanRulesTest {

    @Test
    public void keyFoldsDigitsAndMarksAndPadsUpcA() {
        // Arabic-Indic and Extended Arabic-Indic digits fold to ASCII. Spaces, line breaks and
        // invisible marks are removed.
        assertEquals("300", ScanGate.key("٣٠٠"));
        assertEquals("300", ScanGate.key("۳۰۰"));
        assertEquals("12", ScanGate.key(" 1\u200E2\uFEFF\n"));
        // A 12-digit all-digit code gets a leading 0 and becomes 13 digits long. A code of the
        // same length with a letter in it is left as it is.
        assertEquals("0036000291452", ScanGate.key("036000291452"));
        assertEquals("03600029145A", ScanGate.key("03600029145A"));
        // Keys are capped at 80 characters, and null gives an empty key.
        assertEquals(80, ScanGate.key("7".repeat(90)).length());
        assertEquals("", ScanGate.key(null));
    }

    @Test
    public void gateTakesTheSameCodeAgainOnlyAfterAbsenceOrTheHardGap() {
        ScanGate g = new ScanGate();
        // A blank code is never accepted.
        assertFalse(g.accept(" ", 0));
        assertTrue(g.accept("6291041500213", 0));
        for (int i = 0; i < ScanGate.ABSENT_FRAMES; i++) g.rawNull();
        // Even after ABSENT_FRAMES empty frames, the same code is still refused at 500 ms but
        // accepted at 800 ms. The Arabic-Indic spelling counts as the same code.
        assertFalse(g.accept("6291041500213", 500));
        assertTrue(g.accept("٦٢٩١٠٤١٥٠٠٢١٣", 800));
        // A hit between the empty frames breaks the absence streak, so the code stays blocked
        // until HARD_GAP_MS after the last accept.
        g.rawNull();
        g.rawNull();
        g.rawHit("6291041500213");
        g.rawNull();
        assertFalse("absence must be frames in a row", g.accept("6291041500213", 2000));
        assertTrue(g.accept("6291041500213", 800 + ScanGate.HARD_GAP_MS));
        // A raw hit of a different code frees the blocked one, even before the gap has passed.
        g.rawHit("4006381333931");
        assertTrue("another code frees the block", g.accept("6291041500213", 3900));
    }

    @Test
    public void cropFollowsTheRotationIntoUprightSpace() {
        // A 4x3 sensor frame holding 0..11 row by row.
        byte[] s = new byte[12];
        // The sensor frame is 4 wide and 3 high, so rows are 0–3, 4–7 and 8–11. At rotation 0, a
        // 2×2 crop at (1,1) takes 5, 6 and 9, 10.
        for (int i = 0; i < 12; i++) s[i] = (byte) i;
        assertArrayEquals(new byte[] {5, 6, 9, 10}, BarcodeDecoder.uprightCrop(s, 4, 3, 0, 1, 1, 2, 2));
        // At 90 the upright frame is 3 wide and 4 high. Its first row is sensor column 0 read from
        // the bottom, which gives 8, 4, 0, and its second row is column 1, which gives 9, 5, 1.
        assertArrayEquals(new byte[] {8, 4, 0, 9, 5, 1}, BarcodeDecoder.uprightCrop(s, 4, 3, 90, 0, 0, 3, 2));
        // At 180 the upright top-left is sensor index 11, so the 2×2 crop reads 11, 10 and then 7,
        // 6.
        assertArrayEquals(new byte[] {11, 10, 7, 6}, BarcodeDecoder.uprightCrop(s, 4, 3, 180, 0, 0, 2, 2));
        // At -90 the first upright row is the last sensor column read downward, 3, 7, 11, and the
        // second is 2, 6, 10.
        assertArrayEquals(new byte[] {3, 7, 11, 2, 6, 10}, BarcodeDecoder.uprightCrop(s, 4, 3, -90, 0, 0, 3, 2));
        // A crop 4 wide cannot fit the 3-wide upright frame, and a 4×4 frame cannot fit in 12
        // bytes. Both return null.
        assertNull(BarcodeDecoder.uprightCrop(s, 4, 3, 90, 0, 0, 4, 2));
        assertNull(BarcodeDecoder.uprightCrop(s, 4, 4, 0, 0, 0, 1, 1));
        // turn rotates a 3×2 image clockwise into a 2×3 one. Each new row is a source column read
        // from the bottom up: (3,0), (4,1), (5,2).
        assertArrayEquals(new byte[] {3, 0, 4, 1, 5, 2}, BarcodeDecoder.turn(new byte[] {0, 1, 2, 3, 4, 5}, 3, 2));
    }

    @Test
    public void decoderReadsATurnedLabelAndConfirmsOnTheSecondFrame() throws Exception {
        // The barcode's x runs down the rows, so the bars lie horizontal in the sensor image. The
        // decoder only reads it if it also tries the turned crop. The label covers rows 200–426
        // and columns 180–300, which lie inside the crop from 0.1–0.9 of the width and 0.2–0.8 of
        // the height.
        int w = 480, h = 640;
        byte[] grey = new byte[w * h];
        Arrays.fill(grey, (byte) 255);
        BitMatrix m = new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 226, 120);
        // Drawn with its bars lying across, as a label held sideways to a sensor at rotation 0.
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) grey[(200 + x) * w + 180 + y] = 0;
        BarcodeDecoder d = new BarcodeDecoder();
        BarcodeDecoder.Hit hit = d.decodeFrame(grey, w, h, 0, 0.1f, 0.2f, 0.9f, 0.8f);
        assertEquals("5901234123457", hit.text);
        assertEquals("EAN_13", hit.format);
        // A sliver 0.01 of the width wide misses the bars, so decodeFrame returns null.
        assertNull(d.decodeFrame(grey, w, h, 0, 0.5f, 0.5f, 0.51f, 0.9f));
        // A 1-D code is returned only when it is seen for a second time. An empty frame between
        // the two does not reset the vote. After a confirm the vote starts again, and a different
        // code replaces the pending one.
        assertNull(d.confirm(hit));
        assertNull(d.confirm(null));
        assertSame(hit, d.confirm(hit));
        assertNull(d.confirm(hit));
        BarcodeDecoder.Hit other = new BarcodeDecoder.Hit("4006381333931", "EAN_13");
        assertNull(d.confirm(other));
        assertNull(d.confirm(hit));
        BarcodeDecoder.Hit qr = new BarcodeDecoder.Hit("https://x", "QR_CODE");
        // A QR code is returned at once, and it also clears any pending vote.
        assertSame(qr, d.confirm(qr));
        assertNull("QR clears the pending vote", d.confirm(hit));
    }
}
