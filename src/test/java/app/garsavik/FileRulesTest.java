/*
 * Unit-tests the plain-Java rules under the file jobs: which names LedgerFiles accepts, how its
 * store behaves on refused writes and odd folder entries, which report extensions ReportFiles maps
 * to MIME types, and its strict Base64 decoder for report payloads. The refusals checked here come
 * back as false or null, not as exceptions.
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The rules under the file jobs: safe names, report types and the strict Base64 payload. */
public class FileRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesArePlainWordsOnly() {
        // Letters, digits, dot, underscore and hyphen pass. A name of 80 characters is allowed and
        // one of 81 is not.
        assertTrue(LedgerFiles.okName("sales-2"));
        assertTrue(LedgerFiles.okName("a.b"));
        assertTrue(LedgerFiles.okName("A_" + "x".repeat(78)));
        assertFalse(LedgerFiles.okName("A_" + "x".repeat(79)));
        // The refused names have a path part, a double dot anywhere, a leading dot or hyphen, a
        // space or non-ASCII letters; empty and null are refused too.
        for (String bad : new String[] {"../x", "a..b", ".a", "-a", "a/b", "a b", "دفتر", "", null})
            assertFalse(bad, LedgerFiles.okName(bad));
    }

    @Test
    public void storeKeepsTheLiveFileWhenAWriteIsRefused() throws Exception {
        File dir = tmp.newFolder("ledger");
        LedgerFiles files = new LedgerFiles(dir);
        // The first rotate, with no live file yet, writes main without creating main.old.
        assertTrue(files.writeRotate("main", "main.old", "v1"));
        assertFalse(new File(dir, "main.old").exists());
        // A null write is refused and leaves v1 as the live content.
        assertFalse(files.write("main", null));
        assertEquals("v1", files.read("main"));
        assertTrue(new File(dir, "sub").mkdir());
        assertTrue(new File(dir, "x y").createNewFile());
        // list skips the subfolder and the name with a space. Its one line is the name, a tab, the
        // size in bytes (2 for v1), a tab and a number.
        assertTrue(files.list(), files.list().matches("main\t2\t\\d+\n"));
        assertNull(files.read("sub"));
        // Removing a file that does not exist counts as success.
        assertTrue(files.remove("never"));
        assertFalse(new File(dir, "main.tmp").exists());
    }

    @Test
    public void reportTypesComeFromAShortCaseSensitiveList() {
        // Extensions match exactly and in lower case. Upper case, html and a name with a path part
        // all give null.
        assertEquals("text/csv", ReportFiles.mimeFor("r.csv"));
        assertEquals("application/pdf", ReportFiles.mimeFor("r.pdf"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                ReportFiles.mimeFor("r.xlsx"));
        assertNull(ReportFiles.mimeFor("r.PDF"));
        assertNull(ReportFiles.mimeFor("r.html"));
        assertNull(ReportFiles.mimeFor("../r.pdf"));
    }

    @Test
    public void payloadDecodesOnlyTheStandardPaddedAlphabet() {
        // TWE= and TQ== are the padded forms for two bytes and for one byte.
        assertArrayEquals("Ma".getBytes(StandardCharsets.US_ASCII), ReportFiles.decode("TWE="));
        assertArrayEquals("M".getBytes(StandardCharsets.US_ASCII), ReportFiles.decode("TQ=="));
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        // All 256 byte values round-trip through the JDK encoder's output.
        assertArrayEquals(all, ReportFiles.decode(Base64.getEncoder().encodeToString(all)));
        // The refused inputs are: missing or short padding, nonzero unused bits in the last
        // character (TR==, TWF=), data after padding, padding mid-group, a line break, the
        // URL-safe alphabet, padding alone, empty and null.
        for (String bad : new String[] {"TQ", "TQ=", "TR==", "TWF=", "TQ==TQ==", "T=Q=", "TQ\n==",
                "-_-_", "====", "", null})
            assertNull(bad, ReportFiles.decode(bad));
    }
}
