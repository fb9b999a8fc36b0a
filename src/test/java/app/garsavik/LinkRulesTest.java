/*
 * Unit-tests two sets of input rules. WaLink checks the number and builds the chat link.
 * LiratyFetch reads a body up to a byte limit and quickly checks that the body looks like a single
 * JSON object.
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/** The rules under the WhatsApp link and the market fetch: numbers, text, body size and shape. */
public class LinkRulesTest {

    @Test
    public void chatLinkNeedsABareInternationalNumber() {
        // 8 to 15 digits pass. 7 digits, 16 digits and any space fail.
        assertTrue(WaLink.digitsOk("12345678"));
        assertTrue(WaLink.digitsOk("123456789012345"));
        assertFalse(WaLink.digitsOk("1234567"));
        assertFalse(WaLink.digitsOk("1234567890123456"));
        assertFalse(WaLink.digitsOk("963 912345678"));
        // A number starting with zero gives no link, even at ten digits.
        assertNull(WaLink.url("0944123456", "x"));
        // Null text gives an empty text parameter.
        assertEquals("https://wa.me/963912345678?text=", WaLink.url("963912345678", null));
        assertEquals("https://wa.me/963912345678?text=Total%205%2B2%26a%3D1",
                WaLink.url("963912345678", "Total 5+2&a=1"));
        // Longer text is cut to MAX_TEXT characters after the prefix. Plain y characters need no
        // encoding, so the lengths add up exactly.
        String longText = WaLink.url("963912345678", "y".repeat(WaLink.MAX_TEXT + 50));
        assertEquals("https://wa.me/963912345678?text=".length() + WaLink.MAX_TEXT, longText.length());
    }

    @Test
    public void marketBodyIsBoundedAndShapedLikeAnObject() throws Exception {
        byte[] ten = "0123456789".getBytes("US-ASCII");
        // A limit equal to the body length passes. One byte less returns null, not a truncated
        // body.
        assertArrayEquals(ten, LiratyFetch.readLimited(new ByteArrayInputStream(ten), 10));
        assertNull(LiratyFetch.readLimited(new ByteArrayInputStream(ten), 9));
        // A leading byte-order mark and whitespace around the braces are allowed. An unclosed
        // brace, an array, HTML and null are not.
        assertTrue(LiratyFetch.looksLikeJsonObject("\uFEFF \n{\"usd\":1}\r\n"));
        assertTrue(LiratyFetch.looksLikeJsonObject("{}"));
        assertFalse(LiratyFetch.looksLikeJsonObject(" { "));
        assertFalse(LiratyFetch.looksLikeJsonObject("[{}]"));
        assertFalse(LiratyFetch.looksLikeJsonObject("<html>{}</html>"));
        assertFalse(LiratyFetch.looksLikeJsonObject(null));
    }
}
