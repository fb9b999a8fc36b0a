/*
 * Checks a received report's name against a short extension list and decodes its Base64 payload
 * strictly, within a size limit. mimeFor and decode are independent: each returns null to refuse,
 * and a null from either means the file is not taken.
 */
package app.garsavik;

/**
 * The phone-side decisions about received report files.
 *
 * This layer knows nothing about Android: it turns a name and a standard
 * Base64 text into bytes and decides whether the name is safe.
 */
final class ReportFiles {
    private ReportFiles() {}

    /** The largest decoded report accepted. */
    static final int MAX_BYTES = 32 * 1024 * 1024;

    /** The MIME type a safe name may have, null when the app must not touch
     *  it. An exclusive whitelist of extensions. */
    static String mimeFor(String name) {
        // Names refused by LedgerFiles.okName get null before any extension is looked at. The
        // extension match is case-sensitive, so ".PDF" gives null.
        if (!LedgerFiles.okName(name)) return null;
        if (name.endsWith(".xlsx"))
            return "application/vnd.openxmlformats-officedocument"
                    + ".spreadsheetml.sheet";
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".pdf")) return "application/pdf";
        return null;
    }

    /** The decoded bytes, or null for anything that is not exactly the
     *  standard padded alphabet: no spaces, no line breaks, no missing
     *  padding. */
    static byte[] decode(String data) {
        // Size gate before any allocation.
        if (data == null || data.length() == 0 || data.length() % 4 != 0)
            return null;
        // A coarse bound from the length alone, since every four chars carry at most three bytes;
        // the +2 allows for the padding bytes not yet subtracted.
        if (data.length() / 4 * 3 > MAX_BYTES + 2)
            return null;
        // Only the last two chars may be padding. Example: "TWE=" has pad 1 and size 4/4*3-1 = 2;
        // "TQ==" has pad 2 and size 1.
        int pad = 0;
        if (data.charAt(data.length() - 1) == '=') pad++;
        if (data.length() >= 2
                && data.charAt(data.length() - 2) == '=') pad++;
        int size = data.length() / 4 * 3 - pad;
        if (size <= 0 || size > MAX_BYTES) return null;
        byte[] out = new byte[size];
        int next = 0;
        // Each group of four chars gives 24 bits, split into up to three bytes; the next < size
        // checks drop the bytes of the last group that stand for padding.
        for (int at = 0; at < data.length(); at += 4) {
            boolean last = at + 4 == data.length();
            int[] quad = new int[4];
            for (int i = 0; i < 4; i++) {
                char c = data.charAt(at + i);
                if (c == '=') {
                    // Padding only at the end of the last four characters.
                    if (!last || i < 4 - pad) return null;
                    quad[i] = 0; continue;
                }
                int value = value(c);
                if (value < 0) return null;
                quad[i] = value;
            }
            // The dropped bits of a partial group must be zero, so each
            // content has exactly one accepted encoding.
            if (last && pad == 1 && (quad[2] & 0x03) != 0) return null;
            if (last && pad == 2 && (quad[1] & 0x0F) != 0) return null;
            // Example: "TWE=" gives values 19, 22, 4 and 0, bits 0x4D6100, and the bytes 0x4D and
            // 0x61, with the third dropped.
            int bits = quad[0] << 18 | quad[1] << 12
                    | quad[2] << 6 | quad[3];
            if (next < size) out[next++] = (byte) (bits >> 16);
            if (next < size) out[next++] = (byte) (bits >> 8);
            if (next < size) out[next++] = (byte) bits;
        }
        return out;
    }

    /**
     * The standard alphabet: A–Z map to 0–25, a–z to 26–51, 0–9 to 52–61, '+' to 62 and '/' to 63;
     * '-', '_' and whitespace give -1.
     */
    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }
}
