/*
 * Decides page sizes for named machine sizes, whether an HTML document may be printed, and its job
 * name and fonts, using no Android types. spec maps a size key to a Spec in millimetres, and its
 * mil getters convert these for the print framework. problem reuses spec to refuse unknown sizes
 * before looking at the text. fontFaces collects @font-face rules from one document, and
 * injectFonts places a given set of rules in a single style element near the start of a document.
 */
package app.garsavik;

import java.util.Locale;

/**
 * Pure printing decisions: which machine sizes exist and how large they run.
 * Nothing here calls the Android print framework.
 */
public final class PrintDoc {
    private PrintDoc() {}

    /** The print document must not grow unbounded. */
    static final int MAX_HTML = 8 * 1024 * 1024;
    /** Longest print job name. */
    static final int MAX_TITLE = 80;

    /**
     * Roll length in millimetres: 200 when none is given, otherwise clamped into 30–600.
     */
    static final int ROLL_DEFAULT_MM = 200;
    static final int ROLL_MIN_MM = 30;
    static final int ROLL_MAX_MM = 600;

    /** A machine size: the two page dimensions in millimetres and the options
     *  that go with it. */
    public static final class Spec {
        public final String size;
        public final boolean roll;
        public final boolean mono;
        public final boolean landscape;
        public final int widthMm;
        public final int heightMm;

        Spec(String size, boolean roll, boolean mono, boolean landscape,
             int widthMm, int heightMm) {
            this.size = size;
            this.roll = roll;
            this.mono = mono;
            this.landscape = landscape;
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }

        public int widthMils() { return mmToMils(widthMm); }
        public int heightMils() { return mmToMils(heightMm); }
    }

    /** 1000ths of an inch, rounded to nearest, as Android's print framework
     *  measures paper. */
    static int mmToMils(int mm) {
        return (int) Math.round(mm * 1000.0 / 25.4);
    }

    /** The machine size a key names. Null for an unknown one. The roll
     *  length arrives in whole millimetres and is bounded here. */
    public static Spec spec(String size, int rollMm) {
        if (size == null) return null;
        if ("a4".equals(size)) return new Spec(size, false, false, false, 210, 297);
        if ("a4l".equals(size)) return new Spec(size, false, false, true, 297, 210);
        if ("a5".equals(size)) return new Spec(size, false, false, false, 148, 210);
        // Both roll sizes share one length rule and differ only in width, 80 or 58 mm. Example:
        // rollMm 700 gives 600, 10 gives 30, and -5 gives 200.
        if ("r80".equals(size) || "r58".equals(size)) {
            // 0 or less means no length given: the default, never a
            // zero-length page.
            int mm = rollMm <= 0 ? ROLL_DEFAULT_MM
                    : Math.max(ROLL_MIN_MM, Math.min(ROLL_MAX_MM, rollMm));
            return new Spec(size, true, true, false,
                    "r80".equals(size) ? 80 : 58, mm);
        }
        return null;
    }

    /** Why a document must not be printed, null when it may be. */
    public static String problem(String html, String size) {
        // Passing 0 only tests that the key is known; the roll length plays no part. Size is
        // checked first, so an unknown size is reported even for an empty document.
        if (spec(size, 0) == null) return "size";
        // A document of only whitespace counts as empty.
        if (html == null || html.trim().isEmpty()) return "empty";
        if (html.length() > MAX_HTML) return "toobig";
        return null;
    }

    /** The job name: one line, bounded, with a generic name for nothing
     *  at all. */
    public static String cleanTitle(String raw) {
        // The 80-char cap counts output chars, not input. Controls before any text are dropped,
        // since no space is added to an empty title.
        StringBuilder title = new StringBuilder();
        if (raw != null) {
            for (int i = 0;
                 i < raw.length() && title.length() < MAX_TITLE; i++) {
                char c = raw.charAt(i);
                // C0 controls and DEL.
                if (c < 0x20 || c == 0x7F) {
                    // Back to a single space: a run of controls inside the
                    // name turns into one space.
                    if (title.length() > 0
                            && title.charAt(title.length() - 1) != ' ')
                        title.append(' ');
                } else {
                    title.append(c);
                }
            }
        }
        // Trimming removes a space left by trailing controls; a null, empty or control-only name
        // gets the general title.
        String name = title.toString().trim();
        return name.isEmpty() ? "دفتر المحل" : name;
    }

    /** The @font-face rules of a document, each copied verbatim up to its
     *  first '}'. */
    public static String fontFaces(String html) {
        StringBuilder faces = new StringBuilder();
        if (html == null) return "";
        int at = 0;
        // The search resumes just after each closing brace, so rules are copied in document order
        // without overlap; a rule with no closing brace ends the scan and is not copied.
        while ((at = html.indexOf("@font-face", at)) >= 0) {
            int end = html.indexOf('}', at);
            if (end < 0) break;
            faces.append(html, at, end + 1);
            at = end + 1;
        }
        return faces.toString();
    }

    /** The document with the faces in one style element, placed right after
     *  the opening head tag, or prepended when there is none. */
    public static String injectFonts(String html, String faces) {
        // Null html, null faces or empty faces return the html unchanged.
        if (html == null || faces == null || faces.isEmpty()) return html;
        String rule = "<style>" + faces + "</style>";
        // The tag is found in a lower-cased copy, so <HEAD> and <head> both match; the closing '>'
        // is then searched in the original text from that position.
        String lower = html.toLowerCase(Locale.ROOT);
        int tag = lower.indexOf("<head");
        if (tag >= 0) {
            int close = html.indexOf('>', tag);
            if (close >= 0)
                return html.substring(0, close + 1) + rule
                        + html.substring(close + 1);
        }
        // With no head tag, or one that is never closed, the style element goes at the very start.
        return rule + html;
    }
}
