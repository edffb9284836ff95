/*
 * Stands in for the vendor's server, which cannot be had here. Its licence part always refuses:
 * POST /download/premium answers with a redirect whose Location carries no file link, whatever the
 * key. GET /download/file/<name> serves <folder>/<name> in byte ranges, with an ETag derived from
 * the file's current content and its SHA-256 in X-Content-SHA256; the file is read anew for each
 * request, so replacing it while the server runs is a newer build.
 * Run: java stubs/VendorServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VendorServer {
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final HttpServer server;
    // the forms posted to the licence server, oldest first
    public final List<String> licenseForms = new CopyOnWriteArrayList<>();
    private final Path folder;

    public VendorServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/download/premium", this::license);
        server.createContext("/download/file/", this::file);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VendorServer vendor = new VendorServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("vendor server stand-in on http://127.0.0.1:"
                + vendor.server.getAddress().getPort() + ", serving " + args[1]);
    }

    public void stop() {
        server.stop(0);
    }

    private void license(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        licenseForms.add(form);
        System.out.println("licence request refused: " + form);
        // no key is ever accepted: the Location names no file, only the refusal
        exchange.getResponseHeaders().set("Location", "/download/premium?e=1");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/file/".length());
        Path path = folder.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(folder) || !Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(path);
        String sha256 = HexFormat.of().formatHex(sha256(data));
        String etag = "\"" + sha256.substring(0, 16) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("X-Content-SHA256", sha256);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        if (matcher != null && matcher.matches() && (ifRange == null || ifRange.equals(etag))) {
            long start = Long.parseLong(matcher.group(1));
            if (start >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            from = (int) start;
            if (!matcher.group(2).isEmpty()) {
                to = (int) Math.min(to, Long.parseLong(matcher.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, to - from + 1);
        } catch (IOException dropped) {
            // the client went away mid-body
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
