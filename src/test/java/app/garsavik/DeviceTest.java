/*
 * Exercises three device jobs through the page bridge under Robolectric shadows: a biometric
 * prompt, a chat link handed to the messaging app, and HTML printing through a hidden WebView. The
 * biometric prompt waits for window focus. The chat number is checked before any activity starts.
 * A second print request is answered busy once a job has started, even after its print surface has
 * opened.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 10, 11 and 17: the biometric lock, WhatsApp chats and printing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void biometricLockReportsStateAndPromptOutcome() {
        Page p = new Page();
        // The shadow lets the test choose what BiometricManager reports, so bioState can be seen
        // mapping true to ok and false to none.
        ShadowBiometricManager bm = Shadow.extract(p.activity.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(true);
        assertEquals("ok", p.call("bioState"));
        bm.setCanAuthenticate(false);
        assertEquals("none", p.call("bioState"));

        // With the window unfocused no prompt appears yet. Regaining focus brings it up, so
        // bioAuth waits for focus instead of failing.
        p.controller.windowFocusChanged(false);
        p.call("bioAuth", "افتح الدفتر");
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        p.controller.windowFocusChanged(true);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("ok", p.await("__onBio"));

        // An empty title is accepted, and a lockout error reaches __onBio as lockout.
        p.call("bioAuth", "");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals("lockout", p.await("__onBio"));

        // This time focus never returns. The looper is advanced 1.5 seconds, then a cancel error
        // reaches __onBio as cancel.
        p.controller.windowFocusChanged(false);
        p.call("bioAuth", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        assertEquals("cancel", p.await("__onBio"));
    }

    @Test
    public void whatsAppOpensTheChatLinkOrSaysWhy() {
        Page p = new Page();
        // The expected link holds the text's UTF-8 bytes percent-encoded, with %20 for the space
        // and %2B for the plus, so a literal plus is not read as a space.
        p.call("openWhatsApp", "963912345678", "مرحبا 5+2");
        assertEquals("ok", p.await("__onWa"));
        Intent chat = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The intent is pinned to the messaging app's package rather than left to a chooser.
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("https://wa.me/963912345678?text=%D9%85%D8%B1%D8%AD%D8%A8%D8%A7%205%2B2",
                chat.getDataString());
        // A leading plus and a national number starting with zero are both bad. Only bare
        // international digits pass.
        p.call("openWhatsApp", "+963912345678", "x");
        assertEquals("bad", p.await("__onWa"));
        p.call("openWhatsApp", "0944123456", "x");
        assertEquals("bad", p.await("__onWa"));
        // checkActivities(true) makes the shadow throw for an intent that no installed activity
        // handles. With nothing to take the link, the bridge answers nowa.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        p.call("openWhatsApp", "963912345678", "x");
        assertEquals("nowa", p.await("__onWa"));
    }

    @Test
    public void printLoadsTheDocumentWithFontsAndOpensTheSystemSurface() throws Exception {
        Page p = new Page();
        // Paper size and blank content are checked synchronously and returned as codes. b5 is
        // refused, while a4 and r80 are accepted elsewhere in this test.
        assertEquals("bad:size", p.call("printHtml", "<p>x</p>", "t", "b5", 0));
        assertEquals("bad:empty", p.call("printHtml", "  \n", "t", "a4", 0));
        String html = "<html><head><title>فاتورة</title></head><body>رز 3</body></html>";
        // A title containing a line break is accepted, and the job starts.
        assertEquals("started", p.call("printHtml", html, "فاتورة\n12", "r80", 120));
        assertEquals("busy", p.call("printHtml", html, "t", "a4", 0));
        // printView is private in MainActivity, so reflection reaches the WebView that the
        // document was loaded into.
        Field f = MainActivity.class.getDeclaredField("printView");
        f.setAccessible(true);
        WebView print = (WebView) f.get(p.activity);
        String doc = shadowOf(print).getLastLoadDataWithBaseURL().data;
        // The loaded document is the given HTML with a style block declaring the Shop font face
        // inserted at the start of head, before the page's own title.
        assertTrue(doc, doc.startsWith("<html><head><style>@font-face{font-family:\"Shop\";")
                && doc.endsWith("</style><title>فاتورة</title></head><body>رز 3</body></html>"));
        // Finishing the page load and then letting 350 ms pass on the main looper is what opens
        // the print surface.
        shadowOf(print).getWebViewClient().onPageFinished(print, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("opened", p.await("__onPrint"));
        assertEquals("busy", p.call("printHtml", html, "t", "a4", 0));
    }
}
