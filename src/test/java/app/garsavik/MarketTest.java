package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;

/** Job 14: the market rate, fetched over HTTPS from the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @Test
    public void marketRateComesFromTheServerOrIsOffline() throws Exception {
        File stub = new File(System.getProperty("liraty.stub"));
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), stub.getPath(), "443",
                System.getProperty("liraty.keystore"), "changeit",
                new File(stub.getParentFile(), "liraty-rates.txt").getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        Page p = new Page();
        try {
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", 443)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 300 || !server.isAlive()) throw e;
                    Thread.sleep(50);
                }
            }
            assertEquals("started", p.call("fetchMarket"));
            assertEquals("ok", p.await("__onMarket"));
            String json = (String) p.call("takeMarket");
            // The newest damascus USD row of the data file, not the older one.
            assertTrue(json, json.startsWith("{\"city\":\"damascus\"")
                    && json.contains("\"USD\":{\"buy\":13100,\"sell\":13250"));
        } finally {
            server.destroy();
            server.waitFor();
        }
        assertEquals("started", p.call("fetchMarket"));
        assertEquals("offline", p.await("__onMarket"));
    }
}
