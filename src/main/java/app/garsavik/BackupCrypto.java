/*
 * Turns a JSON snapshot into a two-line encrypted backup text and back. The first line is a header
 * holding the format version, iteration count, salt and IV; the second is the base64 AES-GCM
 * ciphertext of the gzipped JSON. Both directions derive the AES key from the backup code through
 * key and pbkdf2, and feed the header line to GCM as associated data, so any edit to it makes
 * decryption fail. encrypt and decrypt report through a Result whose salt, iter and ver fields can
 * be passed back into a later encrypt call to keep the same code and salt across backups. Base64
 * uses the class's own strict b64e and b64d.
 */
package app.garsavik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypted-backup crypto (v1): format, salt generation, PBKDF2-HMAC-SHA256 key derivation,
    AES-256-GCM with the 'GARSAVIK-ENC 1 ...' header bound as AAD, gzip of the plaintext, and a
    verifier value derived from the key. */
final class BackupCrypto {

    static final String MAGIC = "GARSAVIK-ENC";
    /**
     * Also the floor for reusing a stored salt: encrypt only reuses a stored count of at least
     * ITER, while decrypt accepts anything from MIN_ITER to MAX_ITER.
     */
    static final int ITER = 250000;      // new-backup iteration count
    static final int MIN_ITER = 100000;  // accepted on decrypt (headers carry their own count)
    static final int MAX_ITER = 5000000;
    static final int MIN_CODE = 8;       // backup-code code-point floor
    /**
     * 96 MiB, 100,663,296 bytes; decrypt reports "bad" as soon as the decompressed output grows
     * past this.
     */
    static final int MAX_PLAIN = 96 * 1024 * 1024; // decompressed-size cap (gzip-bomb guard)

    private BackupCrypto() {}

    /** True for plain and BOM-prefixed encrypted files. */
    static boolean isEncrypted(String s) {
        // The space after MAGIC is required, so MAGIC followed directly by other text does not
        // count. The U+FEFF variant covers text saved with a byte-order mark.
        return s != null && (s.startsWith(MAGIC + " ") || s.startsWith("\uFEFF" + MAGIC + " "));
    }

    /** At least MIN_CODE code points and at most 200 chars. */
    static boolean codeOk(String code) {
        // The lower bound counts code points but the upper bound counts UTF-16 chars: eight emoji
        // (16 chars) pass, while seven code points fail however many chars they take.
        return code != null && code.codePointCount(0, code.length()) >= MIN_CODE && code.length() <= 200;
    }

    /** PBKDF2-with-HMAC-SHA256, one 32-byte block. An empty password is replaced by a single
        zero byte, which HMAC treats identically, so the key spec can be built. */
    static byte[] pbkdf2(byte[] pass, byte[] salt, int iter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pass.length == 0 ? new byte[1] : pass, "HmacSHA256"));
        mac.update(salt);
        // Big-endian block index 1 per PBKDF2. One block is enough because HMAC-SHA256 yields
        // exactly 32 bytes, the AES-256 key length.
        mac.update(new byte[]{0, 0, 0, 1});
        byte[] u = mac.doFinal();
        byte[] t = u.clone();
        // Each round feeds the previous U back through the HMAC and XORs it into T. For example,
        // iter=3 gives U1^U2^U3, and iter of 1 or less returns U1 alone.
        for (int i = 1; i < iter; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < 32; j++) t[j] ^= u[j];
        }
        return t;
    }

    static byte[] key(String code, byte[] salt, int iter) throws Exception {
        // The code's UTF-8 bytes are used as they are, so the same code must be typed with the
        // same characters to reproduce the key.
        return pbkdf2(code.getBytes(UTF8), salt, iter);
    }

    /** SHA-256 over a domain-separated copy of the PBKDF2 output, so the check value is a one-way
        transform of the key and the key itself is what AES-GCM uses. */
    static String verifier(byte[] key) throws Exception {
        MessageDigest sh = MessageDigest.getInstance("SHA-256");
        sh.update("garsavik-backup-verify\n".getBytes(ASCII));
        byte[] d = sh.digest(key);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first; the mask undoes sign
        // extension of negative bytes. The result is always 64 chars, the length encrypt requires
        // of a stored value.
        for (byte b : d) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Mutable carrier for both directions. Its defaults (null data, "fail", empty salt and ver,
     * iter 0) are what any early return reports unless status is overwritten.
     */
    static final class Result {
        String data = null;
        String status = "fail";
        String salt = "";
        int iter = 0;
        String ver = "";
    }

    /** No reusable salt ⇒ fresh random salt + ITER. A stored pair is only used if it looks
        structurally valid AND re-derives to the verifier for the code entered now (otherwise
        "mismatch" instead of a new unreadable backup). */
    static Result encrypt(String code, String saltB64, int iter, String verifierB64, String json,
            SecureRandom random) {
        Result out = new Result();
        try {
            if (!codeOk(code)) {
                out.status = "weak";
                return out;
            }
            // Null or empty JSON returns with the default "fail" status.
            if (json == null || json.length() == 0) return out;
            byte[] salt = null;
            if (saltB64 != null && saltB64.length() != 0) {
                // b64d gives null for malformed text, which leaves stored false and leads to a
                // fresh salt.
                salt = b64d(saltB64);
            }
            // Every part of the stored triple must pass. A stored count below ITER forces a fresh
            // salt and ITER even though decrypt would accept it, so new backups are always written
            // with at least ITER rounds.
            boolean stored = salt != null && salt.length == 16 && iter >= ITER && iter <= MAX_ITER
                    && verifierB64 != null && verifierB64.length() == 64;
            if (!stored) {
                salt = new byte[16];
                random.nextBytes(salt);
                iter = ITER;
            }
            // The key is derived before the stored check because the verifier can only be computed
            // from it.
            byte[] k = key(code, salt, iter);
            String ver = verifier(k);
            // A different code than the one behind the stored verifier stops here, before an IV is
            // drawn or any output is produced.
            if (stored && !ver.equals(verifierB64)) {
                out.status = "mismatch";
                return out;
            }
            // A fresh 12-byte IV is drawn on every call, even when salt and key are reused,
            // because GCM needs a unique IV per key.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            // Example layout: MAGIC, "1", "250000", 24 base64 chars for the 16-byte salt (ending
            // "=="), and 16 chars for the 12-byte IV. decrypt splits on single spaces and expects
            // exactly these five fields.
            String header = MAGIC + " 1 " + iter + " " + b64e(salt) + " " + b64e(iv);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            GZIPOutputStream go = new GZIPOutputStream(bo);
            go.write(json.getBytes(UTF8));
            // Closing writes the gzip trailer; reading bo before this would give a truncated
            // stream.
            go.close();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
            // The header without its newline is the AAD, so decrypt must rebuild exactly this
            // string.
            c.updateAAD(header.getBytes(ASCII));
            // doFinal appends the 128-bit (16-byte) tag to the ciphertext, which is why decrypt
            // demands at least 17 bytes.
            byte[] ct = c.doFinal(bo.toByteArray());
            out.data = header + "\n" + b64e(ct) + "\n";
            out.salt = b64e(salt);
            out.iter = iter;
            out.ver = ver;
            out.status = "ok";
            return out;
        } catch (Throwable e) {
            out.status = "fail";
            return out;
        }
    }

    /** Status is "ok", "wrong" (code), "newer" (format version) or "bad". */
    static Result decrypt(String code, String raw) {
        Result out = new Result();
        // Preset so every early return below reports a malformed file.
        out.status = "bad";
        try {
            if (!isEncrypted(raw) || code == null) return out;
            String f = raw;
            // isEncrypted already matched the prefix; removing the BOM lets the header split start
            // at MAGIC.
            if (!f.isEmpty() && f.charAt(0) == 0xFEFF) f = f.substring(1);
            int nl = f.indexOf('\n');
            // The header must end within the first 201 chars; a file with no newline has no body.
            if (nl < 0 || nl > 200) return out;
            String header = f.substring(0, nl);
            // A CRLF file keeps "\r" on the header; dropping it makes the AAD match what encrypt
            // used.
            if (header.endsWith("\r")) header = header.substring(0, header.length() - 1);
            String[] hp = header.split(" ");
            // A doubled space yields an empty field and six parts, so it is rejected as "bad".
            if (hp.length != 5 || !MAGIC.equals(hp[0])) return out;
            // Any version field other than "1", numeric or not, reports "newer".
            if (!"1".equals(hp[1])) {
                out.status = "newer";
                return out;
            }
            int iter;
            try {
                iter = Integer.parseInt(hp[2]);
                // The range check bounds the derivation work a header can demand to MAX_ITER
                // rounds.
                if (iter < MIN_ITER || iter > MAX_ITER) return out;
            } catch (NumberFormatException e) {
                return out;
            }
            byte[] salt = b64d(hp[3]);
            byte[] iv = b64d(hp[4]);
            if (salt == null || salt.length != 16 || iv == null || iv.length != 12) return out;
            // The body may be wrapped over several lines or use CRLF; all whitespace is removed
            // before the strict decode.
            byte[] body = b64d(f.substring(nl + 1).replaceAll("[\\r\\n\\s]+", ""));
            // 17 is the 16-byte GCM tag plus at least one ciphertext byte.
            if (body == null || body.length < 17) return out;
            byte[] k = key(code, salt, iter);
            byte[] plain;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
                c.updateAAD(header.getBytes(ASCII));
                plain = c.doFinal(body);
            } catch (BadPaddingException e) {
                out.status = "wrong";
                return out;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            try (GZIPInputStream gi = new GZIPInputStream(new ByteArrayInputStream(plain))) {
                while ((n = gi.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // The cap is checked after each chunk, so at most one 64 KiB buffer beyond
                    // MAX_PLAIN is held before returning "bad" with no data.
                    if (bo.size() > MAX_PLAIN) return out;
                }
            }
            out.data = new String(bo.toByteArray(), UTF8);
            out.salt = b64e(salt);
            out.iter = iter;
            // Returning salt, iter and ver lets the caller store them and reuse this code and salt
            // on the next encrypt.
            out.ver = verifier(k);
            out.status = "ok";
            return out;
        } catch (Throwable e) {
            out.status = "bad";
            return out;
        }
    }

    static String b64e(byte[] b) {
        // Exact capacity: 4 chars per started 3-byte group.
        StringBuilder sb = new StringBuilder(((b.length + 2) / 3) * 4);
        int i = 0;
        while (i < b.length) {
            // Packs up to three bytes big-endian into 24 bits, with missing bytes as zero. For
            // example, [0x4D] gives n=0x4D0000, sextets 19 and 16, so "TQ==".
            int n = (b[i] & 255) << 16 | (i + 1 < b.length ? (b[i + 1] & 255) << 8 : 0)
                    | (i + 2 < b.length ? (b[i + 2] & 255) : 0);
            sb.append(B64[(n >> 18) & 63]);
            sb.append(B64[(n >> 12) & 63]);
            sb.append(i + 1 < b.length ? B64[(n >> 6) & 63] : '=');
            sb.append(i + 2 < b.length ? B64[n & 63] : '=');
            i += 3;
        }
        return sb.toString();
    }

    /** Strict decode: null on any invalid character or malformed padding. */
    static byte[] b64d(String s) {
        int len = s.length();
        // Unpadded input is rejected; an empty string decodes to an empty array.
        if (len % 4 != 0) return null;
        int pad = 0;
        if (len > 0 && s.charAt(len - 1) == '=') pad++;
        if (len > 1 && s.charAt(len - 2) == '=') pad++;
        // For example, "TQ==" gives 4/4*3-2 = 1 byte.
        byte[] out = new byte[len / 4 * 3 - pad];
        int o = 0;
        for (int i = 0; i < len; i += 4) {
            int n = 0;
            for (int j = 0; j < 4; j++) {
                char c = s.charAt(i + j);
                int v;
                if (c == '=') {
                    // '=' is accepted only in the trailing pad positions; "A=B=" counts pad 1, and
                    // its '=' at index 1 returns null.
                    if (i + j < len - pad) return null;
                    v = 0;
                } else {
                    // Chars at or above 128 map to -1 instead of indexing past INV.
                    v = c < 128 ? INV[c] : -1;
                    if (v < 0) return null;
                }
                n = (n << 6) | v;
            }
            // These guards drop the zero bytes that stand for padding in the last group.
            if (o < out.length) out[o++] = (byte) (n >> 16);
            if (o < out.length) out[o++] = (byte) (n >> 8);
            if (o < out.length) out[o++] = (byte) n;
        }
        return out;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ASCII = Charset.forName("US-ASCII");

    // base64 alphabet and its reverse lookup (-1 for characters outside the alphabet)
    private static final char[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int[] INV = new int[128];
    static {
        // Every entry is preset to -1 so that only the 64 alphabet chars get a value.
        Arrays.fill(INV, -1);
        for (int i = 0; i < B64.length; i++) INV[B64[i]] = i;
    }
}
