/*
 * Deduplicates barcode scans from a per-frame decoder. Callers report each frame through rawNull
 * (nothing decoded) or rawHit (something decoded), and ask accept before adding an item. All three
 * methods compare keys built by key and share the blocked key, the absent-frame count, the absence
 * flag and the last accept time, so one instance serves one scanner timeline.
 */
package app.garsavik;

/** "Same label held in view" gate for barcode scans. */
public final class ScanGate {
  /** The same label may be accepted again after the view was empty this many frames. */
  static final int ABSENT_FRAMES = 3;
  /** ... plus this long — a still label re-read on the next frame must not double-add. */
  static final long MIN_GAP_MS = 700;
  /** Hard gap: with continuous rescanning even a 3-frame absence never happens on a still label. */
  static final long HARD_GAP_MS = 3000;

  /**
   * Key of the last accepted code. While it is null nothing is blocked, so the next non-empty
   * accept passes.
   */
  private String blockedKey;
  private int absentCount;
  private boolean wasAbsent;
  private long acceptedAt;

  /**
   * The comparison key for a decoded barcode: whitespace removed, Arabic-Indic and Eastern
   * Arabic-Indic digits folded to ASCII — "٣٠٠" and "300" are the same item — and a lone
   * 12-digit UPC-A code gets its standard leading 0 (EAN-13). Bounded at 80 chars; surrogates,
   * bidi marks, BOM and controls are dropped.
   */
  public static String key(String raw) {
    if (raw == null) return "";
    StringBuilder out = new StringBuilder(raw.length());
    for (int i = 0; i < raw.length(); i++) {
      int c = raw.charAt(i);
      // Each Arabic-Indic digit range is ten consecutive code points, so subtracting the range
      // start and adding '0' maps U+0663 to '3'.
      if (c >= 0x0660 && c <= 0x0669) out.append((char) (c - 0x0660 + '0'));
      else if (c >= 0x06F0 && c <= 0x06F9) out.append((char) (c - 0x06F0 + '0'));
      else if (c > ' ' && c != 0x7F && (c < 0xD800 || c > 0xDFFF)
          && c != 0x200E && c != 0x200F && c != 0xFEFF) out.append((char) c);
    }
    String k = out.toString();
    // Truncation runs before the UPC-A check, so only a cleaned key of exactly 12 ASCII digits
    // gets the leading 0: "036000291452" becomes "0036000291452".
    if (k.length() > 80) k = k.substring(0, 80);
    if (k.length() == 12) {
      boolean digits = true;
      for (int i = 0; i < k.length(); i++) {
        char d = k.charAt(i);
        if (d < '0' || d > '9') digits = false;
      }
      if (digits) k = "0" + k;
    }
    return k;
  }

  /** No barcode in view: after {@link #ABSENT_FRAMES} empty frames we may accept again. */
  public void rawNull() {
    // Counting only while something is blocked keeps empty frames before any accept from setting
    // the flag; the third empty frame in a row sets it.
    if (blockedKey != null && ++absentCount >= ABSENT_FRAMES) wasAbsent = true;
  }

  /** A decoded code in view: the same code re-read keeps the block; only a different code frees it. */
  public void rawHit(String raw) {
    String k = key(raw);
    if (blockedKey == null || k.length() == 0) return;
    // The same code seen again resets the count, so the absence must be empty frames in a row; a
    // different code clears the whole block, and returning to the old code is then accepted at
    // once.
    if (k.equals(blockedKey)) { absentCount = 0; return; }
    blockedKey = null; absentCount = 0; wasAbsent = false;
  }

  /**
   * Gate an ACCEPT (the caller acts only when this returns true): the same code passes only
   * after it left view and at least {@link #MIN_GAP_MS} passed, or once {@link #HARD_GAP_MS}
   * passed regardless — so continuous rescanning (which removes the absent frames) still
   * commits at most one item per {@link #HARD_GAP_MS}.
   *
   * @param nowMs the capture clock (media timestamp) or an equivalent monotonic millis — the gap
   *   logic only needs a consistent, monotonic per-scanner timeline.
   */
  public boolean accept(String raw, long nowMs) {
    String k = key(raw);
    if (k.length() == 0) return false;
    // Example: the code is accepted at 0. After three empty frames the same code is refused at 500
    // (under 700) and passes at 800; with no empty frames it is refused until 3000.
    if (k.equals(blockedKey)
        && !(wasAbsent && nowMs - acceptedAt >= MIN_GAP_MS)
        && nowMs - acceptedAt < HARD_GAP_MS) return false;
    blockedKey = k; acceptedAt = nowMs; absentCount = 0; wasAbsent = false;
    return true;
  }
}
