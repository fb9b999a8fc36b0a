/*
 * Builds a wa.me chat link with prefilled text, and returns null unless the phone is already a
 * bare international number.
 */
package app.garsavik;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds and validates the wa.me compose link. */
final class WaLink {
  private WaLink() {}

  /** Longest text put into the link; longer text is truncated. */
  static final int MAX_TEXT = 2000;

  /** The WhatsApp packages (regular and business). */
  static final String[] PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};

  /** phone must be wa.me format already: digits only, international, no leading zero, 8-15 digits. */
  static boolean digitsOk(String phone) {
    // matches needs the whole string to fit: "4915123456789" passes, but "+49…" or "0151…" fail.
    return phone != null && phone.matches("[1-9][0-9]{7,14}");
  }

  /**
   * The wa.me link for {phone}?text=..., or null when the number isn't wa.me format. Text over
   * {@link #MAX_TEXT} chars is truncated. null text is treated as empty. Text is UTF-8 encoded
   * and spaces encode as %20.
   */
  static String url(String phone, String text) {
    if (!digitsOk(phone)) return null;
    if (text == null) text = "";
    if (text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);
    try {
      // URLEncoder writes a space as "+" and a literal plus as "%2B", so the replace changes only
      // spaces: "Total 5+2" becomes "Total%205%2B2".
      return "https://wa.me/" + phone + "?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      return null; // UTF-8 is always present — unreachable.
    }
  }
}
