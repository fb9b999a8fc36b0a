/*
 * Makes one GET request to a fixed HTTPS endpoint and returns the body as text only when the
 * answer is HTTP 200, no larger than MAX_BYTES and shaped like a JSON object. fetch sets the
 * timeouts, headers and no-redirect rule, reads the body through readLimited and screens it with
 * looksLikeJsonObject. Every outcome, exceptions included, becomes a Result whose status names the
 * step that stopped it. The class holds no state, so calls are independent.
 */
package app.garsavik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the Damascus lira reference from liraty.com and hands back the raw JSON body.
 *
 * <ul>
 *   <li>Hardcoded https host; no user-controlled URL. Redirects are not followed.</li>
 *   <li>No auth, no cookies, app's own User-Agent; caches disabled so the rate read is fresh.</li>
 *   <li>Connect 8 s / read 10 s timeouts; 128 KiB response ceiling.</li>
 *   <li>Everything but HTTP 200 and a sane-length body is a failure string, never thrown upward.</li>
 * </ul>
 * This class has no android.* dependencies.
 */
public final class LiratyFetch {
    public static final String URL_TEXT = "https://liraty.com/api/v1/latest?city=damascus";
    /**
     * Connecting is limited to 8 seconds and each blocking read to 10, so a slow body trickling in
     * can make one call take longer than 18 seconds in total.
     */
    static final int CONNECT_MS = 8000;
    static final int READ_MS = 10000;
    /**
     * This is 128 KiB; a larger body yields "toobig" instead of a truncated text.
     */
    static final int MAX_BYTES = 128 * 1024;
    static final String USER_AGENT = "DaftarAlMahal (Android; offline shop ledger, market rate display)";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Result tags: "ok" (json set), "bad" (not a JSON object), "toobig", "http", "offline" (DNS, connect
     *  and other I/O errors), "timeout", "fail" (anything else). */
    public static final class Result {
        /**
         * One of the tags listed above; json is non-null only when status is "ok".
         */
        public final String status;
        public final String json;
        Result(String status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    private LiratyFetch() {
    }

    public static Result fetch() {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(URL_TEXT).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            // A 3xx answer is not followed, so it ends as "http" like any other non-200 code.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request, so connection errors and timeouts surface here
            // and are mapped by the catch blocks below.
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return new Result("http", null);
            }
            InputStream in = conn.getInputStream();
            byte[] body;
            // The finally closes the stream whether readLimited returns data, returns null or
            // throws.
            try {
                body = readLimited(in, MAX_BYTES);
            } finally {
                in.close();
            }
            if (body == null) return new Result("toobig", null);
            String text = new String(body, UTF8);
            if (!looksLikeJsonObject(text)) return new Result("bad", null);
            return new Result("ok", text);
        } catch (SocketTimeoutException ex) {
            // This catch must stay ahead of the IOException one, because a timeout is an
            // IOException and would otherwise be reported as "offline".
            return new Result("timeout", null);
        } catch (UnknownHostException | ConnectException ex) {
            return new Result("offline", null);
        } catch (IOException ex) {
            // Any other I/O failure, such as a TLS handshake error, is also reported as "offline".
            return new Result("offline", null);
        } catch (Throwable t) {
            // Catching Throwable turns runtime errors, such as a failed cast, into "fail", so
            // fetch never throws.
            return new Result("fail", null);
        } finally {
            // disconnect runs on every path, whatever the outcome.
            if (conn != null) conn.disconnect();
        }
    }

    /** Reads up to maxBytes; returns null if the stream has more than that (refuse rather than truncate). */
    static byte[] readLimited(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            // The check runs before appending, so exactly maxBytes is accepted. With maxBytes 10,
            // reads of 8 and then 2 bytes pass, and one more byte makes 11 > 10 and returns null.
            if (bos.size() + n > maxBytes) return null;
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Cheap sanity check: the trimmed body looks like one JSON object. */
    static boolean looksLikeJsonObject(String s) {
        if (s == null) return false;
        int a = 0;
        int b = s.length();
        // The byte-order mark is skipped first because it is above space and would otherwise fail
        // the '{' test.
        if (b > 0 && s.charAt(0) == '\uFEFF') a = 1; // BOM
        while (a < b && s.charAt(a) <= ' ') a++;
        while (b > a && s.charAt(b - 1) <= ' ') b--;
        // Trimming treats every char at or below space, control characters included, as
        // whitespace. Fewer than two remaining chars cannot hold both braces: "{}" passes, while "
        // { " trims to one char and fails.
        if (b - a < 2) return false;
        // Only the first and last characters are checked; the body is not parsed here.
        return s.charAt(a) == '{' && s.charAt(b - 1) == '}';
    }
}
