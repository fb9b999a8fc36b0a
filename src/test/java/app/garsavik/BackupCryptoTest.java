/*
 * Checks the backup format's building blocks directly, with no device: key derivation against the
 * JDK's own PBKDF2, the class's Base64 against java.util.Base64, and a full encrypt-then-decrypt
 * round trip that is then tampered with. Each refusal maps to a status string. A header change
 * that still reads as the format gives "wrong". A header whose shape or values are refused, or a
 * file with no header at all, gives "bad".
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** The backup format's rules: key derivation, its own Base64, the bound header and the refusals. */
public class BackupCryptoTest {

    @Test
    public void keyDerivationIsPbkdf2HmacSha256() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] salt = "saltsaltsaltsalt".getBytes(StandardCharsets.US_ASCII);
        // Counts 1, 2 and 4096 show that the iteration count is passed through, not fixed. 256 is
        // the key length in bits, so each key is 32 bytes.
        for (int iter : new int[] {1, 2, 4096}) {
            byte[] want = f.generateSecret(new PBEKeySpec("رمز سري".toCharArray(), salt, iter, 256)).getEncoded();
            assertArrayEquals(want, BackupCrypto.key("رمز سري", salt, iter));
        }
        // A 32-byte input gives a 64-character verifier, two characters per byte.
        assertEquals(64, BackupCrypto.verifier(new byte[32]).length());
    }

    @Test
    public void base64IsStandardAndStrict() {
        SecureRandom r = new SecureRandom();
        // Lengths 0 to 39 cover every remainder mod 3, so each padding case (none, one or two '=')
        // is compared with the JDK encoder.
        for (int n = 0; n < 40; n++) {
            byte[] b = new byte[n];
            r.nextBytes(b);
            assertEquals(Base64.getEncoder().encodeToString(b), BackupCrypto.b64e(b));
            assertArrayEquals(b, BackupCrypto.b64d(BackupCrypto.b64e(b)));
        }
        // The strings have padding that leaves a length off a multiple of four, padding
        // mid-string, a space and a non-ASCII letter. b64d returns null for each rather than
        // throwing.
        for (String bad : new String[] {"TQ=", "A=B=", "T Q=", "TQ\u00e9="})
            assertNull(bad, BackupCrypto.b64d(bad));
    }

    @Test
    public void decryptReadsWrappedAndBomFilesAndRefusesEditedOnes() {
        BackupCrypto.Result enc = BackupCrypto.encrypt("code-1234", "", 0, "", "{\"a\":1}", new SecureRandom());
        assertEquals("ok", enc.status);
        String file = enc.data;
        String[] lines = file.split("\n");
        // The file is rebuilt with a leading byte-order mark, CRLF line ends and the body split
        // after ten characters, to show that decrypt tolerates all three at once.
        String wrapped = "\uFEFF" + lines[0] + "\r\n" + lines[1].substring(0, 10) + "\r\n" + lines[1].substring(10);
        BackupCrypto.Result dec = BackupCrypto.decrypt("code-1234", wrapped);
        assertEquals("ok", dec.status);
        assertEquals("{\"a\":1}", dec.data);
        assertEquals(enc.ver, dec.ver);
        assertTrue(BackupCrypto.isEncrypted(wrapped));
        assertFalse(BackupCrypto.isEncrypted("GARSAVIK-ENC1"));
        // The header is bound to the ciphertext: another IV or salt reads as a wrong code.
        String[] h = lines[0].split(" ");
        // The header splits as magic, version, count, salt, then h[4]. Twelve zero bytes keep that
        // field well formed, so only the authentication step can notice the swap.
        String otherIv = lines[0].replace(h[4], BackupCrypto.b64e(new byte[12]));
        assertEquals("wrong", BackupCrypto.decrypt("code-1234", otherIv + "\n" + lines[1]).status);
        // An altered count and a doubled space before it are both bad, not wrong, so the header
        // must match exactly.
        assertEquals("bad", BackupCrypto.decrypt("code-1234", file.replace(" 250000 ", " 99999 ")).status);
        assertEquals("bad", BackupCrypto.decrypt("code-1234", file.replace(" 250000 ", "  250000 ")).status);
        // A header line with no body and a body with no header are both bad.
        assertEquals("bad", BackupCrypto.decrypt("code-1234", lines[0]).status);
        assertEquals("bad", BackupCrypto.decrypt("code-1234", "{\"a\":1}").status);
        // Empty plaintext is refused at encrypt time with fail.
        assertEquals("fail", BackupCrypto.encrypt("code-1234", "", 0, "", "", new SecureRandom()).status);
        // Seven emoji are fourteen UTF-16 chars yet are refused, while eight pass. This fits a
        // count of code points, not chars.
        assertTrue(BackupCrypto.codeOk("😀😀😀😀😀😀😀😀"));
        assertFalse(BackupCrypto.codeOk("😀😀😀😀😀😀😀"));
    }
}
