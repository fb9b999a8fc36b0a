/*
 * Drives an encrypted backup through the page bridge. It encrypts, reads the metadata, takes the
 * file once and decrypts with the same code. It then checks the refusals for a wrong code, a newer
 * format number, another code against a stored salt and verifier, and a short code. Each
 * asynchronous result is read back through its page callback.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: an encrypted backup made through the bridge and read back, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void backupEncryptsAndDecryptsWithTheSameCode() {
        Page p = new Page();
        String json = "{\"customers\":[{\"name\":\"أبو سمير\",\"debt\":5000}]}";
        p.call("encBackup", "رمز-سري-123", "", 0, "", json);
        assertEquals("ok", p.await("__onEnc"));
        // encMeta is space-separated: the salt, the iteration count, then the 64-character
        // verifier. Indexes 0 to 2 are checked in that order below.
        String[] meta = ((String) p.call("encMeta")).split(" ");
        assertEquals("250000", meta[1]);
        assertEquals(64, meta[2].length());
        String file = (String) p.call("takeEnc");
        assertTrue(file, file.startsWith("GARSAVIK-ENC 1 250000 " + meta[0] + " "));
        // takeEnc hands the file out once, and a second call returns null.
        assertNull(p.call("takeEnc"));

        p.call("decBackup", "رمز-سري-123", file);
        assertEquals("ok", p.await("__onDec"));
        assertEquals(meta[0] + " 250000 " + meta[2], p.call("decMeta"));
        assertEquals(json, p.call("takeDec"));

        p.call("decBackup", "رمز-سري-124", file);
        assertEquals("wrong", p.await("__onDec"));
        // Raising the format number from 1 to 2 gives newer, not bad, so a later version is told
        // apart from a broken file.
        p.call("decBackup", "رمز-سري-123", file.replace("GARSAVIK-ENC 1 ", "GARSAVIK-ENC 2 "));
        assertEquals("newer", p.await("__onDec"));

        // The stored salt and verifier are reused with their own code and refused with another.
        p.call("encBackup", "رمز-سري-123", meta[0], 250000, meta[2], json);
        // With the stored salt and verifier and the right code, encMeta repeats the first values
        // exactly, so the stored salt is reused.
        assertEquals("ok", p.await("__onEnc"));
        assertEquals(meta[0] + " 250000 " + meta[2], p.call("encMeta"));
        p.call("encBackup", "رمز-آخر-999", meta[0], 250000, meta[2], json);
        assertEquals("mismatch", p.await("__onEnc"));
        // A seven-character code is refused as weak.
        p.call("encBackup", "1234567", "", 0, "", json);
        assertEquals("weak", p.await("__onEnc"));
    }
}
