/*
 * Runs blocking network measurements on the calling thread and publishes the latest results in
 * static fields. The speed test starts three download threads that add to one shared byte counter,
 * while the caller polls that counter to report live progress; a sequential upload loop then runs.
 * The lag test uses Net.gateway and Net.underlying to choose targets and routes. It then measures
 * round-trip samples, trying ICMP ping or TCP connects and using one as fallback for the other,
 * and reduces them to average, jitter and loss with a text verdict. Each call blocks for several
 * seconds.
 */
package com.elteren.netmonitor.net;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On-demand network tests.
 *
 *  - speed(): 6 s download + 4 s upload against speed.cloudflare.com.
 *  - lag(): ICMP ping to the router and to 1.1.1.1 (real RTT, loss), with a
 *    TCP SYN/RST fallback for networks that block ping.
 *
 * Results are kept in statics.
 */
public final class Tests {

    private Tests() {}

    /**
     * Invoked on the thread that called speed or lag, several times during a test.
     */
    public interface Progress { void update(String text); }

    /**
     * Both are -1 until a speed test finishes a download; a failed download leaves both at -1.
     */
    public static volatile double lastDown = -1, lastUp = -1; // bytes/s
    /**
     * Null when that target was not measured or got no replies; otherwise holds the three values
     * built by measure.
     */
    public static volatile double[] lastRouter, lastNet; // {avgMs, jitterMs, lossPct}

    /** The test server and the internet lag target; the system properties point a run elsewhere. */
    private static final String SERVER = System.getProperty("netmonitor.speed", "https://speed.cloudflare.com");
    private static final String INTERNET = System.getProperty("netmonitor.internet", "1.1.1.1");
    private static final String DOWN = SERVER + "/__down?bytes=50000000";
    private static final String UP = SERVER + "/__up";

    /** 6 s download + 4 s upload. Progress updates both lanes. */
    public static String speed(final Progress p) {
        // Shared by the download threads; it totals the bytes read by all streams and is read by
        // the polling loop below.
        final AtomicLong dl = new AtomicLong();
        final long t0 = SystemClock.elapsedRealtime();

        // download: 3 parallel streams for 6 s
        int streams = 3;
        Thread[] ts = new Thread[streams];
        for (int i = 0; i < streams; i++) {
            ts[i] = new Thread(new Runnable() { public void run() {
                byte[] buf = new byte[65536];
                // Each thread opens a fresh request for as long as the 6 s window is open, so a
                // stream that finishes before the deadline starts another download.
                while (SystemClock.elapsedRealtime() - t0 < 6000) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(DOWN).openConnection();
                        c.setConnectTimeout(5000);
                        c.setReadTimeout(5000);
                        InputStream in = c.getInputStream();
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            dl.addAndGet(n);
                            // Checks the deadline after every read, so a long body is cut off at
                            // about 6 s rather than read to the end.
                            if (SystemClock.elapsedRealtime() - t0 >= 6000) break;
                        }
                    } catch (Exception e) {
                        // Returning stops only this thread; the others keep counting.
                        return; // a failed stream stops for good
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
            }});
            ts[i].start();
        }
        // measure throughput after the first second (skip ramp-up)
        long ms0 = -1, b0 = 0;
        // Polls every 400 ms until 6.3 s, a little past the threads' 6 s deadline, to let their
        // last reads land in the counter.
        while (SystemClock.elapsedRealtime() - t0 < 6300) {
            SystemClock.sleep(400);
            long el = SystemClock.elapsedRealtime() - t0;
            // The first poll at or after 1 s, about 1200 ms in practice, becomes the baseline.
            // Bytes read before it are left out of the final rate.
            if (ms0 < 0 && el >= 1000) { ms0 = el; b0 = dl.get(); }
            // The live figure divides all bytes by total elapsed time, ramp-up included, so it can
            // read lower than the final result.
            double rate = dl.get() * 1000.0 / Math.max(1, el);
            p.update("Testing download…  " + Net.rate(rate));
        }
        // Waits up to 3 s per thread; a thread still stuck in a read is left running and not
        // interrupted.
        for (Thread t : ts) try { t.join(3000); } catch (InterruptedException ignored) {}
        long el = SystemClock.elapsedRealtime() - t0;
        // With a baseline of 2,000,000 bytes at 1200 ms and 28,000,000 bytes at 6400 ms, the rate
        // is 26,000,000 × 1000 / 5200 = 5,000,000 B/s, which is 40 Mb/s.
        double down = ms0 < 0 ? 0 : (dl.get() - b0) * 1000.0 / Math.max(1, el - ms0);

        // Cleared before the failure check so that a failed run does not leave an earlier result
        // visible.
        lastDown = lastUp = -1; // reset, fill what we get
        if (dl.get() == 0) return "Speed test failed: couldn't reach the test server.";

        // upload: repeated 2 MB POSTs for 4 s
        p.update("Download " + Net.rate(down) + ", now testing upload…");
        // Runs after the download threads have stopped, so the two directions do not compete for
        // bandwidth.
        double up = upload(4000);
        lastDown = down;
        lastUp = up;

        String verdict;
        // 5,000,000 B/s gives 40 Mb/s, which meets the 40 threshold and returns "Enough for most
        // 4K streams."
        double mbps = down * 8 / 1e6;
        if (mbps >= 80) verdict = "Enough for 4K Dolby Vision remuxes.";
        else if (mbps >= 40) verdict = "Enough for most 4K streams.";
        else if (mbps >= 15) verdict = "Fine for 1080p; big 4K files may buffer.";
        else verdict = "Slow — expect buffering on HD and 4K.";

        // The "used" figure counts downloaded bytes only; the upload volume is not included.
        return "Internet speed:  ↓ " + Net.rate(down) + "   ↑ " + Net.rate(up)
                + "   (used " + Net.bytes(dl.get()) + ")   " + verdict;
    }

    /**
     * Sends one POST at a time and returns bytes per second over the whole elapsed time.
     */
    private static double upload(long durationMs) {
        final int CHUNK = 2_000_000; // per POST
        byte[] payload = new byte[CHUNK];
        long t0 = SystemClock.elapsedRealtime(), sent = 0;
        // The deadline is checked only before each POST, so a request started near the end can run
        // past durationMs.
        while (SystemClock.elapsedRealtime() - t0 < durationMs) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(UP).openConnection();
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                // Declares the exact body length up front, so the request is streamed with a
                // Content-Length header rather than buffered whole before sending.
                c.setFixedLengthStreamingMode(CHUNK);
                OutputStream os = c.getOutputStream();
                os.write(payload);
                os.close();
                // Blocks until the server responds, so a chunk is counted only after the full
                // request has completed.
                c.getResponseCode(); // wait for the server's ack
                sent += CHUNK;
            } catch (Exception e) {
                break;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // Three completed POSTs over 4800 ms give 6,000,000 × 1000 / 4800 = 1,250,000 B/s, which
        // is 10 Mb/s. The time spent on a failed POST still counts in the divisor.
        return sent * 1000.0 / Math.max(1, SystemClock.elapsedRealtime() - t0);
    }

    /** Ping router + internet; results + verdict as a string. */
    public static String lag(Context ctx, Progress p) {
        // The router test runs only when a gateway is found, otherwise only the internet target is
        // measured.
        String gw = Net.gateway(ctx);
        StringBuilder sb = new StringBuilder();
        double[] router = null;
        if (gw != null) {
            // Probes the router on port 53 over the underlying network when one is returned;
            // otherwise default routing is used.
            p.update("Testing lag to your router (" + gw + ")…");
            // Via the underlying network when the active one has no gateway
            // (e.g. a VPN owns the default route).
            router = measure(gw, 53, Net.underlying(ctx)); // a refused connection still times the round trip
            sb.append("Router: ").append(fmt(router));
        }
        p.update("Testing lag to the internet…");
        // The internet target always uses default routing, so it follows any active VPN.
        double[] net = measure(INTERNET, 443, null);
        if (sb.length() > 0) sb.append("     ");
        sb.append("Internet: ").append(fmt(net));
        lastRouter = router;
        lastNet = net;
        // The router verdict is preferred whenever the router returned data; otherwise the
        // internet verdict is used.
        sb.append("     ").append(router != null ? verdict(router) : netVerdict(net));
        return sb.toString();
    }

    /** {avg, jitter, lossPct}. TCP first when bound to a specific network,
     *  ping otherwise; each falls back to the other if it gets no replies. */
    private static double[] measure(String host, int port, Network n) {
        // The loss denominator is the attempt count of whichever method supplied the samples: 10
        // for TCP, 20 for ping.
        List<Double> ms;
        int total = 10;
        if (n != null) {
            ms = tcp(host, port, 10, n);
            if (ms.isEmpty()) {
                ms = ping(host, 20);
                total = 20;
            }
        } else {
            ms = ping(host, 20);
            if (ms.isEmpty()) ms = tcp(host, port, 10, null);
            else total = 20;
        }
        if (ms.isEmpty()) return null;
        double avg = 0, jit = 0;
        for (int i = 0; i < ms.size(); i++) {
            avg += ms.get(i);
            if (i > 0) jit += Math.abs(ms.get(i) - ms.get(i - 1));
        }
        // For example, 18 ping replies out of 20 give (20-18) × 100 / 20 = 10% loss.
        double loss = (total - ms.size()) * 100.0 / total;
        // Jitter is the mean absolute difference between consecutive samples: for 4, 6 and 5 ms,
        // avg = 5 and jitter = (2+1)/2 = 1.5. A single sample has 0 jitter.
        return new double[]{avg / ms.size(), ms.size() > 1 ? jit / (ms.size() - 1) : 0, loss};
    }

    private static List<Double> ping(String host, int count) {
        List<Double> out = new ArrayList<>();
        try {
            // Sends count pings 0.2 s apart, waiting up to 1 s for each reply; stderr is merged,
            // so error text is read along with normal output.
            Process pr = new ProcessBuilder("/system/bin/ping", "-c", String.valueOf(count),
                    "-i", "0.2", "-W", "1", host).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            Pattern p = Pattern.compile("time=([0-9.]+)");
            while ((line = r.readLine()) != null) {
                Matcher m = p.matcher(line);
                // Only lines containing "time=" add a sample, so headers, summaries and error
                // lines are ignored.
                if (m.find()) out.add(Double.parseDouble(m.group(1)));
            }
            // Any failure, such as the binary being absent, ends the loop and returns the samples
            // gathered so far; an empty list makes measure use the other method.
            pr.waitFor();
        } catch (Exception ignored) {}
        return out;
    }

    /** TCP connect probe. Open port = SYN/ACK; closed port = instant RST (ECONNREFUSED),
     *  which also carries a true RTT. Either way it measures real round trips. */
    private static List<Double> tcp(String host, int port, int count, Network n) {
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long t = System.nanoTime();
            // Try-with-resources closes every probe socket, whether the connect succeeds, is
            // refused or times out.
            try (Socket s = new Socket()) {
                // The socket is bound to the network before connect, so the handshake leaves
                // through that network.
                if (n != null) n.bindSocket(s); // route this probe over the given network
                s.connect(new InetSocketAddress(host, port), 1000);
                out.add((System.nanoTime() - t) / 1e6);
            } catch (ConnectException e) {
                // String.valueOf turns a null message into "null", so the checks below cannot
                // throw. Only refused connections count as replies; timeouts and other errors
                // count as loss.
                String m = String.valueOf(e.getMessage());
                if (m.contains("ECONNREFUSED") || m.toLowerCase(Locale.US).contains("refused"))
                    out.add((System.nanoTime() - t) / 1e6);
            } catch (Exception ignored) {}
            // Spaces the probes 150 ms apart, so 10 probes take at least 1.5 s.
            SystemClock.sleep(150);
        }
        return out;
    }

    private static String fmt(double[] r) {
        // Rounds half up, so {4.2, 1.5, 10} prints "4 ms (jitter 2 ms, loss 10%)".
        return r == null ? "no reply" : String.format(Locale.US,
                "%.0f ms (jitter %.0f ms, loss %.0f%%)", r[0], r[1], r[2]);
    }

    /** Verdict aimed at Moonlight game streaming. */
    private static String verdict(double[] r) {
        if (r == null) return "Couldn't measure.";
        // Loss above 2% is checked first, so it outranks good latency. With no loss, {4, 2} is
        // great, while {4, 5} fails the jitter-3 limit and gets the OK message.
        if (r[2] > 2) return "Packet loss — Moonlight will stutter. Try a cable or move the router.";
        if (r[0] <= 5 && r[1] <= 3) return "Great for Moonlight game streaming.";
        if (r[0] <= 15 && r[1] <= 8) return "OK for Moonlight; a cable would be smoother.";
        return "Laggy — use a cable or 5 GHz Wi-Fi for Moonlight.";
    }

    private static String netVerdict(double[] r) {
        if (r == null) return "Couldn't measure.";
        if (r[2] > 2) return "Packet loss on the internet connection.";
        // Loss is checked first, then a single 60 ms threshold on the average; jitter is not used
        // here.
        return r[0] > 60 ? "Internet ping is high." : "Internet ping is fine.";
    }
}
