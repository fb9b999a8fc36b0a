/*
 * Finds a barcode in one greyscale camera frame. decodeFrame turns a normalised crop rectangle
 * into pixels of the upright (rotation-corrected) image, copies that region with uprightCrop, and
 * tries up to five decodes through tryOne, stopping at the first Hit. The extra inputs come from
 * lines, which reduces a crop to a LINES-row black-and-white strip, and turn, which rotates it a
 * quarter turn. All attempts share one MultiFormatReader set up in the constructor. confirm is fed
 * successive frame results and holds the only state kept between frames; forget clears it.
 */
package app.garsavik;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Barcode decoding of camera frames: a frame is cropped in upright coordinates and tried
 * through several binarizers and transforms with MultiFormatReader. Stateless except for
 * the last-hit vote used by confirm().
 */
public final class BarcodeDecoder {

    /**
     * The line-decode strip passed to the reader is exactly this many rows tall.
     */
    static final int LINES = 24; // rows sampled per line-decode attempt

    public static final class Hit {
        public final String text;
        public final String format;
        Hit(String t, String f) { text = t; format = f; }
    }

    /**
     * Hints are set once here; decodeWithState reuses them, and tryOne resets the reader after
     * every attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private String lastText, lastFormat;
    /**
     * Number of consecutive confirm calls that saw lastText with lastFormat.
     */
    private int lastCount;

    public BarcodeDecoder() {
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.UPC_A);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.QR_CODE);
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // TRY_HARDER spends more time per attempt in exchange for finding harder codes.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * Crop in UPRIGHT coordinates, rendered into a fresh upright buffer. Keeps the decoder
     * buffer-agnostic (no rotated-step special cases downstream).
     */
    public static byte[] uprightCrop(byte[] grey, int w, int h, int rot, int l, int t, int cw, int ch) {
        // Null for non-positive sizes or a buffer shorter than w*h.
        if (grey == null || w <= 0 || h <= 0 || grey.length < w * h || cw <= 0 || ch <= 0) return null;
        // Normalises rot into 0..359, so -90 behaves as 270; any value other than 90, 180 or 270
        // falls to the unrotated mapping.
        rot = ((rot % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        // For example, a 640x480 sensor at rot 90 gives an upright image 480 wide and 640 tall,
        // and the crop must fit inside that.
        int uw = swap ? h : w, uh = swap ? w : h;
        if (l < 0 || t < 0 || l + cw > uw || t + ch > uh) return null;
        // Output is row-major in upright space, cw bytes per row.
        byte[] out = new byte[cw * ch];
        int i = 0;
        for (int uy = t; uy < t + ch; uy++) {
            for (int ux = l; ux < l + cw; ux++) {
                // map the upright point back to sensor coordinates
                int sx, sy;
                // At rot 90, upright (0,0) maps to sensor (0, h-1); with h=480 that is (0,479).
                if (rot == 90) { sx = uy; sy = h - 1 - ux; }
                else if (rot == 180) { sx = w - 1 - ux; sy = h - 1 - uy; }
                else if (rot == 270) { sx = w - 1 - uy; sy = ux; }
                else { sx = ux; sy = uy; } // 0
                out[i++] = grey[sy * w + sx];
            }
        }
        return out;
    }

    /** 90 degrees clockwise: a w*h buffer becomes h*w (for labels tilted the other way). */
    public static byte[] turn(byte[] grey, int w, int h) {
        // The output is h wide and w tall.
        byte[] o = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            // Pixel (x,y) lands in row x, column h-1-y. With w=3 and h=2, the top-left pixel goes
            // to index 1, the top-right of the 2-wide output.
            for (int x = 0; x < w; x++) o[x * h + (h - 1 - y)] = grey[row + x];
        }
        return o;
    }

    /** Local-contrast bars: LINES sampled rows, each pixel thresholded against the min/max of its neighbourhood. */
    public static byte[] lines(byte[] crop, int w, int h) {
        byte[] bits = new byte[w * LINES];
        float[] s = new float[w];
        // Neighbourhood radius is at least 12, or w/12 for wide crops; w=600 gives 50 pixels each
        // side.
        int r = Math.max(12, w / 12);
        for (int li = 0; li < LINES; li++) {
            // Row centres are spread evenly (h=240, li=0 gives 5). The clamp keeps cy-1 and cy+1
            // inside the crop.
            int cy = Math.min(h - 2, Math.max(1, (int) ((li + 0.5f) * h / LINES)));
            int row = cy * w;
            for (int x = 0; x < w; x++) {
                // Averaging three vertical neighbours smooths noise while keeping bars, which run
                // vertically.
                s[x] = ((crop[row - w + x] & 255) + (crop[row + x] & 255) + (crop[row + w + x] & 255)) / 3f;
            }
            for (int x = 0; x < w; x++) {
                float mn = 255, mx = 0;
                // Stepping by 2 samples every other pixel, halving the min/max cost.
                for (int k = Math.max(0, x - r); k <= Math.min(w - 1, x + r); k += 2) {
                    if (s[k] < mn) mn = s[k];
                    if (s[k] > mx) mx = s[k];
                }
                // A window with less than 48 levels of contrast is white, so flat areas make no
                // false bars. Otherwise, pixels darker than the window midpoint become black (0).
                boolean bar = (mx - mn) >= 48 && s[x] < (mn + mx) / 2f;
                bits[li * w + x] = (byte) (bar ? 0 : 255);
            }
        }
        return bits;
    }

    private Hit tryOne(byte[] lum, int w, int h, boolean hybrid) {
        try {
            // The byte array is read as a Y plane of exactly w*h, without horizontal reversal.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false);
            // Hybrid uses local thresholds; Global uses one histogram threshold, which suits the
            // already two-valued line strip.
            BinaryBitmap bmp = new BinaryBitmap(hybrid ? new HybridBinarizer(src) : new GlobalHistogramBinarizer(src));
            Result r = reader.decodeWithState(bmp);
            if (r != null && r.getText() != null && r.getText().length() > 0) {
                Hit hit = new Hit(r.getText(), String.valueOf(r.getBarcodeFormat()));
                // Reset on both success and failure so no state from one attempt carries into the
                // next.
                reader.reset();
                return hit;
            }
        } catch (Throwable ignored) { // not found, checksum and format errors on noise
        }
        reader.reset();
        return null;
    }

    /**
     * One capture frame. The crop is given in normalised upright coordinates; the upright crop
     * is tried with the Hybrid binarizer, as line-decode and with the Global binarizer, then
     * the crop turned 90 degrees with the Hybrid binarizer and as line-decode.
     */
    public Hit decodeFrame(byte[] grey, int w, int h, int rot, float cl, float ct, float cr, float cb) {
        rot = ((rot % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        int uw = swap ? h : w, uh = swap ? w : h;
        // Example: uw=480, cl=0.1, cr=0.9 gives l=48 and r=432, 384 wide. The clamps force r≥l+1
        // and b≥t+1, so inverted coordinates collapse to a 1-pixel span and fail the size check.
        int l = clamp(Math.round(cl * uw), 0, uw - 1), r = clamp(Math.round(cr * uw), l + 1, uw);
        int t = clamp(Math.round(ct * uh), 0, uh - 1), b = clamp(Math.round(cb * uh), t + 1, uh);
        if (r - l < 16 || b - t < 16) return null; // too small for any decoder
        byte[] pic = uprightCrop(grey, w, h, rot, l, t, r - l, b - t);
        if (pic == null) return null;
        int cw = r - l, ch = b - t;
        Hit hit = tryOne(pic, cw, ch, true);
        if (hit == null) {
            hit = tryOne(lines(pic, cw, ch), cw, LINES, false);
        }
        if (hit == null) {
            hit = tryOne(pic, cw, ch, false);
        }
        if (hit != null) return hit;
        // The turned buffer is ch wide and cw tall, hence the swapped sizes below.
        byte[] turned = turn(pic, cw, ch);
        Hit th = tryOne(turned, ch, cw, true);
        if (th != null) return th;
        // The turned strip samples LINES rows across the turned crop's height, cw.
        return tryOne(lines(turned, ch, cw), ch, LINES, false);
    }

    /** 1D codes vote across two frames; QR decodes single-shot. */
    public Hit confirm(Hit hit) {
        // A null leaves the vote untouched, so a missed frame between two matching hits still
        // confirms.
        if (hit == null) return null;
        // QR is returned at once and also discards any pending 1D vote.
        if ("QR_CODE".equals(hit.format)) { forget(); return hit; }
        // Example: hits "123", "123" return on the second call; hits "123", "456", "123" restart
        // the count each time and all return null.
        if (hit.text.equals(lastText) && hit.format.equals(lastFormat)) lastCount++;
        else { lastText = hit.text; lastFormat = hit.format; lastCount = 1; }
        if (lastCount < 2) return null;
        // Cleared after confirming, so the same code needs two more matching frames before it is
        // returned again.
        forget();
        return hit;
    }

    public void forget() { lastText = null; lastFormat = null; lastCount = 0; }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
