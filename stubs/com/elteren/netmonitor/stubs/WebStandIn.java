/*
 * Stand-in for the outside web servers that TV Monitor talks to, on a loopback port: the speed-test
 * server (GET /__down?bytes=N streams N bytes, POST /__up reads the whole body and answers 200) and
 * the GitHub latest-release feed (GET /releases/latest answers the release JSON for the version and
 * APK it is given, and GET /download/<name> serves that APK). Point netmonitor.speed at its base
 * URL and netmonitor.releases at base + /releases/latest.
 */
package com.elteren.netmonitor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class WebStandIn {

    private final HttpServer server;
    private volatile String version;
    private volatile byte[] apk;

    /** Listens on 127.0.0.1:port (0 picks a free one). */
    public WebStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/__down", this::down);
        server.createContext("/__up", this::up);
        server.createContext("/releases/latest", this::latest);
        server.createContext("/download/", this::download);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The release the feed offers from now on; a null version offers none (404). */
    public void release(String version, byte[] apk) {
        this.version = version;
        this.apk = apk;
    }

    public void stop() {
        server.stop(0);
    }

    private void down(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getQuery();
        long bytes = query != null && query.startsWith("bytes=") ? Long.parseLong(query.substring(6)) : 0;
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        byte[] block = new byte[65536];
        try (OutputStream out = x.getResponseBody()) {
            for (long left = bytes; left > 0; left -= block.length) {
                out.write(block, 0, (int) Math.min(block.length, left));
            }
        } catch (IOException reader_went_away) {
            // The test stops reading at its deadline.
        }
    }

    private void up(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        send(x, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private void latest(HttpExchange x) throws IOException {
        String v = version;
        if (v == null) {
            send(x, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = "netmonitor-" + v + ".apk";
        String json = "{\"tag_name\":\"v" + v + "\",\"assets\":["
                + "{\"name\":\"checksums.txt\",\"browser_download_url\":\"" + base() + "/download/checksums.txt\"},"
                + "{\"name\":\"" + name + "\",\"browser_download_url\":\"" + base() + "/download/" + name + "\"}]}";
        send(x, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange x) throws IOException {
        byte[] file = apk;
        if (file == null || !x.getRequestURI().getPath().endsWith(".apk")) {
            send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(x, 200, "application/vnd.android.package-archive", file);
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
