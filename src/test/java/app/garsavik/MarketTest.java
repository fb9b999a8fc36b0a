/*
 * Runs the market-rate fetch against a local HTTPS server started as a child Java process on port
 * 443. The server's program, keystore, password and rates file come from system properties. The
 * test waits for the port, checks a good answer, rewrites the rates to get an HTTP error, and then
 * stops the server to see offline.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Job 14: the market rate, fetched over HTTPS from the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @Test
    public void marketRateComesFromTheServerOrIsOffline() throws Exception {
        File stub = new File(System.getProperty("liraty.stub"));
        // The rates are copied to a temporary file, so the test can rewrite them without changing
        // the file next to the server program.
        Path rates = Files.createTempFile("rates", ".txt");
        Files.copy(new File(stub.getParentFile(), "liraty-rates.txt").toPath(), rates,
                StandardCopyOption.REPLACE_EXISTING);
        // The server runs on the same Java binary as the tests, with its output merged and sent to
        // the test's own output.
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), stub.getPath(), "443",
                System.getProperty("liraty.keystore"), System.getProperty("liraty.storepass"),
                rates.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        Page p = new Page();
        try {
            // Polls the port every 50 ms until a connection succeeds. It rethrows the last error
            // once the server process has exited, or on the 302nd failure, about 15 seconds.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", 443)) {
                    break;
                } catch (IOException e) {
                    if (i > 300 || !server.isAlive()) throw e;
                    Thread.sleep(50);
                }
            }
            // fetchMarket answers started at once, and the outcome arrives later through
            // __onMarket.
            assertEquals("started", p.call("fetchMarket"));
            assertEquals("ok", p.await("__onMarket"));
            String json = (String) p.call("takeMarket");
            // The newest damascus USD row of the data file, not the older one.
            assertTrue(json, json.startsWith("{\"city\":\"damascus\"")
                    && json.contains("\"USD\":{\"buy\":13100,\"sell\":13250"));
            // With no damascus rates the server answers 404.
            Files.write(rates, "2026-12-15 aleppo USD 13150 13300\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("started", p.call("fetchMarket"));
            assertEquals("http", p.await("__onMarket"));
            // After an HTTP error no rate is held, so takeMarket gives null.
            assertEquals(null, p.call("takeMarket"));
        } finally {
            // The server is stopped and awaited in finally, so the port is freed even when an
            // assertion above fails.
            server.destroy();
            server.waitFor();
        }
        // With nothing listening, the fetch reports offline.
        assertEquals("started", p.call("fetchMarket"));
        assertEquals("offline", p.await("__onMarket"));
    }
}
