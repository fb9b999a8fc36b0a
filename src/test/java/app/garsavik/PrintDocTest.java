/*
 * Plain JUnit checks of PrintDoc's static rules: paper specs looked up by code, the input checks
 * in problem, the cleaned job title, and copying @font-face rules into the document head.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The print rules: paper sizes and roll lengths, refusals, the job name and the font rules. */
public class PrintDocTest {

    @Test
    public void papersAndRollLengths() {
        // The a4l code gives landscape A4 with its width and height swapped, to 297 by 210 mm.
        PrintDoc.Spec a4l = PrintDoc.spec("a4l", 0);
        assertTrue(a4l.landscape && !a4l.roll && a4l.widthMm == 297 && a4l.heightMm == 210);
        assertEquals(148, PrintDoc.spec("a5", 0).widthMm);
        // On rolls the requested length is clamped: 700 comes back as 600 and 10 as 30, and a
        // negative length falls back to 200. The 80 mm roll is 3150 mils wide, since 80 / 25.4 ×
        // 1000 is 3149.6, rounded.
        PrintDoc.Spec r58 = PrintDoc.spec("r58", 700);
        assertTrue(r58.roll && r58.mono && r58.widthMm == 58 && r58.heightMm == 600);
        assertEquals(30, PrintDoc.spec("r80", 10).heightMm);
        assertEquals(200, PrintDoc.spec("r80", -5).heightMm);
        assertEquals(3150, PrintDoc.spec("r80", 0).widthMils());
        // Codes are case-sensitive, so A4 has no spec.
        assertNull(PrintDoc.spec("A4", 0));
        // An unknown paper code is reported before an empty page, so empty HTML with letter gives
        // size. Null HTML with a4 gives empty, and one character over MAX_HTML gives toobig.
        assertEquals("size", PrintDoc.problem("", "letter"));
        assertEquals("empty", PrintDoc.problem(null, "a4"));
        assertEquals("toobig", PrintDoc.problem("x".repeat(PrintDoc.MAX_HTML + 1), "a4"));
        assertNull(PrintDoc.problem("x", "r58"));
    }

    @Test
    public void jobNameIsOneBoundedLine() {
        // Control characters and line breaks become single spaces and the ends are trimmed. The
        // title is cut to 80 characters, and when nothing is left the default title is used.
        assertEquals("فاتورة 12", PrintDoc.cleanTitle("\n\tفاتورة\r\n\u007f12\n"));
        assertEquals(80, PrintDoc.cleanTitle("x".repeat(100)).length());
        assertEquals("دفتر المحل", PrintDoc.cleanTitle("\n\n"));
        assertEquals("دفتر المحل", PrintDoc.cleanTitle(null));
    }

    @Test
    public void fontRulesAreCopiedIntoTheHead() {
        String page = "<style>@font-face{a:1}\nbody{}@font-face{b:2}@font-face{c:3</style>";
        // Only complete @font-face blocks are kept, joined with nothing between them. The one that
        // is never closed is dropped.
        assertEquals("@font-face{a:1}@font-face{b:2}", PrintDoc.fontFaces(page));
        // The fonts go straight after the opening head tag, whatever its case and attributes. With
        // no head tag, or an unfinished one, they are put first. Empty fonts leave the page as it
        // was.
        assertEquals("<HEAD lang=\"ar\"><style>F</style><p>", PrintDoc.injectFonts("<HEAD lang=\"ar\"><p>", "F"));
        assertEquals("<style>F</style><p>x</p>", PrintDoc.injectFonts("<p>x</p>", "F"));
        assertEquals("<style>F</style><head", PrintDoc.injectFonts("<head", "F"));
        assertEquals("<p>", PrintDoc.injectFonts("<p>", ""));
    }
}
