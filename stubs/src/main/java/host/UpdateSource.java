// Stand-in update source: serves a project-version list in JSON on a loopback port.
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class UpdateSource {

    private UpdateSource() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: UpdateSource <port> [version...]");
            System.exit(2);
        }
        List<String> versions = sorted(Arrays.asList(args).subList(1, args.length));
        HttpServer server = start(Integer.parseInt(args[0]), versions);
        System.out.println("Update source on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + versions);
        Thread.currentThread().join();
    }

    /** Starts serving on 127.0.0.1 (port 0 means any free port) and returns the running server. */
    public static HttpServer start(int port, List<String> versions) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        for (String version : sorted(versions)) {
            list.add(Map.of("version_number", version));
        }
        byte[] body = new Gson().toJson(list).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, body));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Newest first, comparing the numeric parts one by one; a part's non-digit suffix is ignored. */
    private static List<String> sorted(List<String> versions) {
        List<String> copy = new ArrayList<>(versions);
        copy.sort(Comparator.comparing(UpdateSource::parts, UpdateSource::compareParts).reversed());
        return copy;
    }

    private static int[] parts(String version) {
        String[] pieces = version.split("\\.");
        int[] parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            String digits = pieces[i].replaceFirst("^(\\d*).*$", "$1");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return parts;
    }

    private static int compareParts(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
