/*
 * Stand-in for the market-rate server that LiratyFetch calls (https://liraty.com/api/v1/latest),
 * which can't be reached here. An HTTPS server on this machine: GET /api/v1/latest?city=NAME
 * answers a JSON object with the latest buy and sell rate of each currency that the data file
 * holds for that city, 404 for a city or path it doesn't know, 405 for any other method.
 *
 * Run: java stubs/LiratyServer.java PORT KEYSTORE.p12 PASSWORD [RATES_FILE]
 * RATES_FILE defaults to stubs/liraty-rates.txt, run from the project's root; lines are "date city currency buy sell".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LiratyServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] pass = args[2].toCharArray();
        Path rates = args.length > 3 ? Paths.get(args[3]) : Paths.get("stubs", "liraty-rates.txt");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/latest", ex -> {
            try {
                if (!"GET".equals(ex.getRequestMethod())) {
                    send(ex, 405, "{\"error\":\"method\"}");
                    return;
                }
                String city = param(ex.getRequestURI().getRawQuery(), "city");
                String json = city == null || !ex.getRequestURI().getPath().equals("/api/v1/latest")
                        ? null : latest(Files.readAllLines(rates, StandardCharsets.UTF_8), city);
                if (json == null) send(ex, 404, "{\"error\":\"unknown\"}");
                else send(ex, 200, json);
            } catch (Exception e) {
                send(ex, 500, "{\"error\":\"server\"}");
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return kv.substring(eq + 1);
        }
        return null;
    }

    /** The newest row of each currency for the city, as one JSON object; null when none. */
    static String latest(List<String> lines, String city) {
        Map<String, String[]> best = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length != 5 || line.startsWith("#") || !f[1].equals(city)) continue;
            String[] had = best.get(f[2]);
            if (had == null || f[0].compareTo(had[0]) > 0) best.put(f[2], f);
        }
        if (best.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("{\"city\":\"" + city + "\",\"rates\":{");
        String date = "";
        for (String[] f : best.values()) {
            if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
            sb.append('"').append(f[2]).append("\":{\"buy\":").append(Long.parseLong(f[3]))
                    .append(",\"sell\":").append(Long.parseLong(f[4])).append(",\"date\":\"")
                    .append(f[0]).append("\"}");
            if (f[0].compareTo(date) > 0) date = f[0];
        }
        return sb.append("},\"updated\":\"").append(date).append("\"}").toString();
    }

    static void send(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
