/*
 * A small HTTP/1.1 server for the phone web view. start binds a ServerSocket on all interfaces to
 * the first free port of a list, and an accept thread hands each connection to a pool thread. That
 * thread reads one request (request line, headers, any body), asks the Handler for a Response,
 * writes it and closes the connection. The static helpers hold the checks PhoneAuth's guard
 * builds on (local peers, the Host header, cross-site requests), a constant-time comparison, JSON
 * string escaping and the page's Content-Security-Policy.
 */
package com.elteren.netmonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request per connection, served off the caller's thread: enough for a page that polls a
 * little JSON once a second.
 */
final class MiniHttp {

    /** Answers one request. */
    interface Handler {
        Response handle(Request r);
    }

    /** What the client asked for. */
    static final class Request {
        final String method;
        /** The path without the query. */
        final String path;
        final InetAddress remote;
        /** Header names in lower case. */
        private final Map<String, String> headers;

        Request(String method, String path, InetAddress remote, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.remote = remote;
            this.headers = headers;
        }

        /** The header's value, whatever the case of its name, or null when absent. */
        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** What goes back: a status, a body and its type, and any further headers in extra. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> extra = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, String json) {
            return text(status, "application/json; charset=utf-8", json);
        }

        static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Largest request line, header block or body read. */
    private static final int MAX_REQUEST = 64 * 1024;

    private final Handler handler;
    private volatile ServerSocket server;
    private ExecutorService pool;

    MiniHttp(Handler handler) {
        this.handler = handler;
    }

    /** Binds the first free port of the list on all interfaces; -1 when all are taken. */
    synchronized int start(int[] ports) {
        for (int port : ports) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(port));
            } catch (IOException taken) {
                close(s);
                continue;
            }
            server = s;
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "phone-http");
                t.setDaemon(true);
                return t;
            });
            final ServerSocket listening = s;
            Thread accept = new Thread(() -> accept(listening), "phone-http-accept");
            accept.setDaemon(true);
            accept.start();
            return port;
        }
        return -1;
    }

    boolean running() {
        ServerSocket s = server;
        return s != null && !s.isClosed();
    }

    int port() {
        ServerSocket s = server;
        return s == null ? -1 : s.getLocalPort();
    }

    synchronized void stop() {
        close(server);
        if (pool != null) pool.shutdownNow();
    }

    private void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                final Socket c = s.accept();
                pool.execute(() -> serve(c));
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try (Socket socket = c) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] line = readLine(in).split(" ");
            if (line.length != 3 || !line[2].startsWith("HTTP/")) {
                write(out, "GET", Response.text(400, "text/plain; charset=utf-8", "Bad request"));
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            h.substring(colon + 1).trim());
                }
            }
            // A body is read and dropped: every request this server takes says all in its headers.
            String length = headers.get("content-length");
            long left = length == null ? 0 : Math.min(Long.parseLong(length), MAX_REQUEST);
            while (left > 0) {
                long skipped = in.skip(left);
                if (skipped <= 0 && in.read() < 0) break;
                left -= Math.max(skipped, 1);
            }
            String target = line[1];
            int query = target.indexOf('?');
            Request r = new Request(line[0], query < 0 ? target : target.substring(0, query),
                    socket.getInetAddress(), headers);
            Response response;
            try {
                response = handler.handle(r);
            } catch (RuntimeException e) {
                response = Response.json(500, "{\"error\":\"server\"}");
            }
            write(out, r.method, response);
        } catch (Exception dropped) {
            // The connection went away or sent nonsense; there is nobody left to answer.
        }
    }

    /** One CRLF-terminated line as ISO-8859-1 text, without the line end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || b.size() > MAX_REQUEST) throw new IOException("request cut off");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, String method, Response r) throws IOException {
        StringBuilder head = new StringBuilder()
                .append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n")
                .append("Content-Type: ").append(r.contentType).append("\r\n")
                .append("Content-Length: ").append(r.body.length).append("\r\n")
                .append("Connection: close\r\n");
        for (Map.Entry<String, String> e : r.extra.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        // HEAD gets the headers alone.
        if (!method.equals("HEAD")) out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 421: return "Misdirected Request";
            case 429: return "Too Many Requests";
            default:  return status >= 500 ? "Server Error" : "Status";
        }
    }

    private static void close(ServerSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    // ── checks ──────────────────────────────────────────────────────────────────

    /** Loopback, link-local and private addresses (IPv4 site-local, IPv6 unique-local fc00::/7). */
    static boolean local(InetAddress a) {
        return a != null && (a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()
                || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc));
    }

    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

    /**
     * The Host header names an IP address (IPv4, or IPv6 in brackets) or localhost, with or without
     * a port. A DNS name is refused, so a page on another site can't reach the TV by DNS rebinding.
     */
    static boolean hostOk(String host) {
        if (host == null || host.isEmpty()) return false;
        String name = host;
        String port = "";
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            if (close < 0) return false;
            name = host.substring(1, close);
            String rest = host.substring(close + 1);
            if (!rest.isEmpty() && !rest.startsWith(":")) return false;
            port = rest.isEmpty() ? "" : rest.substring(1);
            if (!name.matches("[0-9A-Fa-f:.]+") || !name.contains(":")) return false;
        } else {
            int colon = host.indexOf(':');
            if (colon >= 0) {
                name = host.substring(0, colon);
                port = host.substring(colon + 1);
            }
            if (!name.equalsIgnoreCase("localhost")) {
                Matcher m = IPV4.matcher(name);
                if (!m.matches()) return false;
                for (int i = 1; i <= 4; i++) if (Integer.parseInt(m.group(i)) > 255) return false;
            }
        }
        if (host.endsWith(":") || !port.matches("\\d{0,5}")) return false;
        try {
            // An IPv6 literal is parsed here without any name lookup.
            if (host.startsWith("[")) InetAddress.getByName(name);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** The browser marks the request cross-site, or its Origin names another host than Host. */
    static boolean crossSite(Request r) {
        if ("cross-site".equalsIgnoreCase(r.header("Sec-Fetch-Site"))) return true;
        String origin = r.header("Origin");
        if (origin == null) return false;
        try {
            String authority = URI.create(origin).getRawAuthority();
            return authority == null || !authority.equalsIgnoreCase(r.header("Host"));
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /** String equality in constant time, so a guess can't be timed closer. */
    static boolean same(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** The string as a JSON string literal, quotes included; null gives "". */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder("\"");
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"':  sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    private static final Pattern INLINE = Pattern.compile(
            "<(script|style)(\\s[^>]*)?>(.*?)</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The page's Content-Security-Policy: nothing by default; its own inline scripts and styles by
     * their SHA-256 hashes; requests to its own origin; images from its own origin and data: URLs.
     */
    static String csp(byte[] page) {
        StringBuilder scripts = new StringBuilder();
        StringBuilder styles = new StringBuilder();
        Matcher m = INLINE.matcher(new String(page, StandardCharsets.UTF_8));
        while (m.find()) {
            // A script that loads a file is no inline script, and gets no hash.
            if (m.group(2) != null && m.group(2).toLowerCase(Locale.ROOT).contains("src=")) continue;
            StringBuilder to = m.group(1).equalsIgnoreCase("script") ? scripts : styles;
            to.append(" 'sha256-").append(sha256(m.group(3))).append('\'');
        }
        return "default-src 'none'; script-src" + (scripts.length() == 0 ? " 'none'" : scripts)
                + "; style-src" + (styles.length() == 0 ? " 'none'" : styles)
                + "; connect-src 'self'; img-src 'self' data:";
    }

    private static String sha256(String s) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
