/*
 * Runs an optional local HTTP server that lets a phone see live throughput and device info and
 * start a speed test. sync or start binds a MiniHttp to a port from PORTS and sends every request
 * to route. route applies PhoneAuth's guard, serves the bundled page, lets /api/pair trade a code
 * or QR token for the stored key, and requires that key on the other /api/ paths. Pairing begins
 * with newPairCode, whose window also supplies the token that pairUrl places in the QR target. The
 * server, context, page bytes and info cache are static and shared by all requests.
 */
package com.elteren.netmonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.elteren.netmonitor.data.AppUsage;
import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.Sys;
import com.elteren.netmonitor.net.Net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Locale;

/**
 * The opt-in phone web view. A small HTTP server serving the bundled single-page
 * panel plus a little JSON, started and stopped with the setting.
 *
 * Auth: a pairing code or QR token is traded for a persistent API key, which the
 * page sends with every later API request. {@link PhoneAuth} holds the token rules;
 * this class routes HTTP to it and feeds it live readings.
 */
public final class PhoneServer {

    /** Default first, then up to four alternates if something already holds a port. */
    private static final int[] PORTS = { 8765, 8766, 8767, 8768, 8769 };

    /**
     * Null while stopped; start replaces it and stop discards it, both under the class lock.
     */
    private static MiniHttp http;
    /**
     * Captured by start and read by route; until then, /api/ requests answer 500.
     */
    private static Context app;
    /**
     * Filled by the first successful page() call, together with csp; both stay null while the
     * resource cannot be loaded.
     */
    private static byte[] page;          // bundled SPA, read once, plain bytes
    private static String csp;           // CSP for the page response

    private PhoneServer() {
    }

    // ── lifecycle ───────────────────────────────────────────────────────────────

    /** Reconciles the server with the setting: on when enabled, off otherwise. */
    static synchronized void sync(Context ctx) {
        // Callers can apply the setting after any change without tracking whether the server is
        // already up.
        if (Prefs.phoneView(ctx)) {
            start(ctx);
        } else {
            stop();
        }
    }

    /**
     * Starts the server if it is not already running; otherwise returns the
     * running server's port.
     */
    public static synchronized int start(Context ctx) {
        app = ctx.getApplicationContext();
        // A second start while running reuses the server instead of binding another port.
        if (http != null && http.running()) {
            return http.port();
        }
        http = new MiniHttp(PhoneServer::route);
        return http.start(PORTS);
    }

    /** Stops the server if running. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop();
        }
        http = null;
    }

    /** @return the bound port, or -1 when the server is off */
    static synchronized int port() {
        // -1 also covers a MiniHttp instance that exists but has stopped running.
        return (http == null || !http.running()) ? -1 : http.port();
    }

    static synchronized String key(Context ctx) {
        String k = Prefs.phoneKey(ctx);
        // A stored value under 20 characters is replaced; keys from randomToken are 22 characters,
        // so they pass this check.
        if (k == null || k.length() < 20) {
            k = PhoneAuth.randomToken();
            Prefs.setPhoneKey(ctx, k);
        }
        return k;
    }

    /** Unpairs: replaces the key, so previously paired phones lose access. */
    public static synchronized void forgetPhones(Context ctx) {
        // checkKey rejects the old key on a phone's next API request; any open pairing window is
        // left as it is.
        Prefs.setPhoneKey(ctx, PhoneAuth.randomToken());
    }

    // ── pairing (two doors, one window: a QR token for deliberate scans + a
    //    6-digit code for humans) ────────────────────────────────────────────────

    public static String newPairCode() {
        // Only the code is returned; pairUrl reads the same window's token later through qrToken.
        return PhoneAuth.openWindow(System.currentTimeMillis())[0];
    }

    public static void clearPairCode() {
        PhoneAuth.closeWindow();
    }

    // ── addressing ──────────────────────────────────────────────────────────────

    /**
     * The local IPv4 address a phone could reach this TV on, or null. Scans every
     * network (not just the active one), skips VPNs, and prefers Ethernet, then Wi-Fi,
     * then anything else.
     */
    static String ip(Context ctx) {
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            int bestPri = -1;
            String best = null;
            // Every network is examined, not only the default one, so a LAN address is found even
            // when the default route is elsewhere.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;           // tunnel addresses are reachable from the TV alone
                }
                int pri = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 3
                        : nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1;
                // A network that does not outrank the current best is skipped, so among networks
                // of equal rank the first with a usable address wins.
                if (pri <= bestPri) {
                    continue;
                }
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) {
                    continue;
                }
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    // Keeps only four-byte, non-loopback addresses that MiniHttp.local accepts;
                    // the first such address ends the scan of this network.
                    if (a.getAddress().length != 4 || a.isLoopbackAddress()
                            || !MiniHttp.local(a)) {
                        continue;
                    }
                    bestPri = pri;
                    best = a.getHostAddress();
                    break;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /** @return null when there's no local address yet, or the server is off */
    public static String address(Context ctx) {
        String ip = ip(ctx);
        int port = port();
        return (ip == null || port < 0) ? null : "http://" + ip + ":" + port;
    }

    /**
     * The QR target: address + the token in the URL fragment, which browsers do not
     * send to the server.
     */
    public static String pairUrl(Context ctx) {
        String addr = address(ctx);
        String tok = PhoneAuth.qrToken();
        // After clearPairCode, or while the server is off, there is no QR target.
        return (addr == null || tok == null) ? null : addr + "/#p=" + tok;
    }

    /** Renders {@code text} as a QR bitmap scaled to roughly {@code px} pixels. */
    public static Bitmap qrBitmap(String text, int px) {
        Qr q = Qr.encode(text);
        int quiet = 4;                      // quiet zone, in modules
        int total = q.size + 2 * quiet;
        // Example: a 21-module symbol gives a total of 29; asking for 300 px gives scale 10 and a
        // 290-pixel side, slightly under the request.
        int scale = Math.max(1, px / total);  // whole-pixel scale keeps edges crisp
        int side = total * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dividing by scale maps each pixel to a module, and subtracting quiet shifts the
                // symbol so four modules on every side lie outside it.
                boolean dark = q.get(x / scale - quiet, y / scale - quiet);
                pixels[y * side + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.RGB_565);
    }

    // ── HTTP dispatch ───────────────────────────────────────────────────────────

    private static MiniHttp.Response route(MiniHttp.Request r) {
        // The guard runs before any routing, so even the page needs a local peer and an accepted
        // Host.
        MiniHttp.Response bad = PhoneAuth.guard(r);
        if (bad != null) {
            return bad;
        }
        String path = r.path;
        if (path.equals("/") || path.equals("/index.html")) {
            // HEAD takes the same branch as GET.
            if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
                return MiniHttp.Response.json(405, "{\"error\":\"method\"}");
            }
            // page() runs here, before csp is read on the next line, so the policy matches the
            // bytes served, including the fallback.
            MiniHttp.Response page = new MiniHttp.Response(200,
                    "text/html; charset=utf-8", page());
            page.extra.put("Content-Security-Policy", csp);
            return page;
        }
        if (!path.startsWith("/api/")) {
            return MiniHttp.Response.text(404, "text/plain; charset=utf-8", "Not found");
        }
        // Read once, so this request uses one context even if start replaces it meanwhile.
        Context c = app;
        if (c == null) {
            return MiniHttp.Response.json(500, "{\"error\":\"server\"}");
        }
        // Pairing is handled before the key check because a phone has no key until this call
        // succeeds.
        if (path.equals("/api/pair")) {
            if (!r.method.equals("POST")) {
                return MiniHttp.Response.json(405, "{\"error\":\"method\"}");
            }
            // Either door, same lockout: the deliberate QR token or the human code.
            String err = PhoneAuth.checkPair(r.header("X-TVM-Code"),
                    r.header("X-TVM-Pair"), System.currentTimeMillis());
            if (err != null) {
                // A lockout maps to 429 and every other refusal to 401.
                return MiniHttp.Response.json(
                        err.equals("locked") ? 429 : 401, "{\"error\":\"" + err + "\"}");
            }
            // key(c) creates and stores a key if none exists, so the first successful pairing also
            // provisions it.
            return MiniHttp.Response.json(200, "{\"key\":" + MiniHttp.esc(key(c)) + "}");
        }
        String err = PhoneAuth.checkKey(r.header("X-TVM-Key"), key(c));
        if (err != null) {
            return MiniHttp.Response.json(401, "{\"error\":\"" + err + "\"}");
        }
        switch (path) {
            case "/api/live":
                return get(r) ? MiniHttp.Response.json(200, live(c))
                        : MiniHttp.Response.json(405, "{\"error\":\"method\"}");
            case "/api/info":
                return get(r) ? MiniHttp.Response.json(200, info(c))
                        : MiniHttp.Response.json(405, "{\"error\":\"method\"}");
            case "/api/test":
                if (!r.method.equals("POST")) {
                    return MiniHttp.Response.json(405, "{\"error\":\"method\"}");
                }
                return startTest(c)
                        ? MiniHttp.Response.json(200, "{\"started\":true}")
                        : MiniHttp.Response.json(409, "{\"error\":\"busy\"}");
            default:
                return MiniHttp.Response.json(404, "{\"error\":\"not_found\"}");
        }
    }

    private static boolean get(MiniHttp.Request r) {
        return r.method.equals("GET");
    }

    /**
     * Synchronized so concurrent first requests load the resource only once.
     */
    private static synchronized byte[] page() {
        if (page == null) {
            try (InputStream in = app.getResources().openRawResource(R.raw.phone)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the copy.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                page = out.toByteArray();
                csp = MiniHttp.csp(page);
            } catch (Exception e) {
                // not cached, so the next request tries the resource again
                csp = "default-src 'none'";
                // The placeholder goes out under the restrictive policy set just above.
                return "<p>Page missing</p>".getBytes();
            }
        }
        return page;
    }

    // ── responses ───────────────────────────────────────────────────────────────

    private static String num(double v) {
        // A fixed US locale keeps a dot decimal separator, which JSON needs whatever the device
        // language.
        return String.format(Locale.US, "%.2f", v);
    }

    /** Live frame: headline figures + the sparkline history, all in megabits. */
    private static String live(Context c) {
        // s[0] holds downstream samples and s[1] upstream ones, matched by index; both loops and
        // lookups use s[0]'s length.
        double[][] s = Live.series();
        // The headline figures use the newest sample, or 0 when there is no history.
        double dn = s[0].length == 0 ? 0 : s[0][s[0].length - 1];
        double up = s[0].length == 0 ? 0 : s[1][s[0].length - 1];

        // Ladder: offline > slow > thresholds by the recent average.
        double avgMbps = Live.recent(10)[0] * 8 / 1e6;
        int k4 = Prefs.uhd4kSpeed(c), hd = Prefs.hdSpeed(c);
        // Example: with hd 5 and k4 25, an online link that is not slow and averages 12 Mbit/s is
        // tagged "HD"; below 0.3 it is "IDLE".
        String tag = !Live.online ? "OFFLINE"
                : Live.slow(hd) ? "SLOW"
                : avgMbps >= k4 ? "4K"
                : avgMbps >= hd ? "HD"
                : avgMbps >= 0.3 ? "LOW" : "IDLE";

        StringBuilder sb = new StringBuilder(4096);
        sb.append("{\"standby\":").append(Live.standby)
                .append(",\"online\":").append(Live.online)
                .append(",\"age\":").append(Live.at == 0 ? -1
                        : System.currentTimeMillis() - Live.at)
                .append(",\"down\":").append(MiniHttp.esc(Net.rate(dn)))
                .append(",\"up\":").append(MiniHttp.esc(Net.rate(up)))
                .append(",\"tag\":\"").append(tag).append("\"")
                .append(",\"k4\":").append(k4)
                .append(",\"hd\":").append(hd)
                .append(",\"unit\":\"").append(Net.useBytes ? "MB/s" : "Mb/s").append("\"")
                .append(",\"conn\":").append(MiniHttp.esc(Net.connection(c)))
                .append(",\"testBusy\":").append(TestRunner.busy())
                .append(",\"test\":").append(MiniHttp.esc(TestRunner.status()))
                .append(",\"gd\":[");
        // Each point is converted the same way as the average and written with two decimals.
        for (int i = 0; i < s[0].length; i++) {
            sb.append(i == 0 ? "" : ",").append(num(s[0][i] * 8 / 1e6));
        }
        sb.append("],\"gu\":[");
        for (int i = 0; i < s[0].length; i++) {
            sb.append(i == 0 ? "" : ",").append(num(s[1][i] * 8 / 1e6));
        }
        return sb.append("]}").toString();
    }

    /** Info is costly to build, so one build is reused for five seconds. */
    private static String infoCache;
    private static long infoAt;
    /**
     * Lock over infoCache and infoAt, shared by info and startTest.
     */
    private static final Object INFO = new Object();

    private static String info(Context c) {
        synchronized (INFO) {
            return infoLocked(c);
        }
    }

    /**
     * Must be called with INFO held, since it reads and writes the cache fields unguarded.
     */
    private static String infoLocked(Context c) {
        long now = System.currentTimeMillis();
        // Example: a build at time t is reused by a call at t+4999 ms; at t+5000 a new one is
        // built.
        if (infoCache != null && now - infoAt < 5_000) {
            return infoCache;
        }
        String version = "";
        // If the lookup fails, the version stays an empty string.
        try {
            PackageManager pm = c.getPackageManager();
            version = pm.getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // An off drop log answers with a placeholder, not its old contents.
        String day = Prefs.dropLog(c)
                ? DropLog.text(c, 8) : "The drop log is off (Settings → History & logs).";
        String appsTop; // fallback text: a failing section must not fail the response
        try {
            appsTop = AppUsage.top(c, 8, 0);
        } catch (Exception e) {
            appsTop = "Unavailable.";
        }
        String panel;
        try {
            panel = Sys.panel(c);
        } catch (Throwable e) {
            panel = "Unavailable.";
        }
        String summary;
        try {
            summary = History.summary(c);
        } catch (Exception e) {
            summary = "";
        }
        // dropsToday is -1 when the drop log is off, so the page can tell "off" apart from zero
        // drops.
        infoCache = "{\"tv\":" + MiniHttp.esc(Build.MANUFACTURER + " " + Build.MODEL)
                + ",\"version\":" + MiniHttp.esc(version)
                + ",\"dropsToday\":" + (Prefs.dropLog(c) ? DropLog.countToday(c) : -1)
                + ",\"drops\":" + MiniHttp.esc(day)
                + ",\"apps\":" + MiniHttp.esc(appsTop)
                + ",\"system\":" + MiniHttp.esc(panel)
                + ",\"summary\":" + MiniHttp.esc(summary) + "}";
        infoAt = now;
        return infoCache;
    }

    /**
     * Starts a background test. A started test also drops the info cache so the
     * next poll rebuilds it.
     */
    private static boolean startTest(Context c) {
        // False when a test is already running, which route reports as 409 busy.
        boolean started = TestRunner.runBothInBackground(c);
        if (started) {
            synchronized (INFO) {
                // Clearing under INFO waits for any build in progress; the next info call then
                // rebuilds with fresh data.
                infoCache = null;
            }
        }
        return started;
    }
}
