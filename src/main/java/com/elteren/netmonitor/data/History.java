/*
 * Stores speed and lag test results in one pipe-separated file and builds comparisons and reports
 * from it. `addSpeed` and `addLag` format a record and pass it to `append`. `append` rewrites the
 * file, keeping the newest KEEP lines of both kinds together. Every reader goes through `read`,
 * which splits each line on '|'. Labels go through `clean` both when stored and when looked up, so
 * a '|' in a label can't shift the fields. `compareSpeed` and `compareLag` pick the newest record
 * on another network via `lastOther` and `same`, while `summary` and `table` group records by
 * exact label.
 */
package com.elteren.netmonitor.data;

import android.content.Context;

import com.elteren.netmonitor.net.Net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The history of speed and lag test runs, so results on different networks
 * can be compared.
 *
 * One file, one line per finished test, kept in arrival order:
 *   S|millis|label|down B/s|up B/s
 *   L|millis|label|routerPing|routerJit|inetPing|inetJit|lossPct
 * Ping/jitter -1 means "no reply".
 */
public final class History {

    /**
     * The 200-line limit covers speed and lag records together, not each kind on its own.
     */
    private static final int KEEP = 200;

    private History() {}

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "history.txt");
    }

    public static synchronized void clear(Context ctx) {
        file(ctx).delete();
    }

    /**
     * Lines with fewer than 5 fields are dropped. Lag lines carry 8 fields, so callers that read
     * lag fields past index 4 check the length themselves.
     */
    private static synchronized List<String[]> read(Context ctx) {
        List<String[]> out = new ArrayList<>();
        File f = file(ctx);
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] p = line.split("\\|");
                if (p.length >= 5) out.add(p);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * `read` is synchronized on the same class lock and is reentrant from here, so the read and
     * the rewrite happen as one step.
     */
    private static synchronized void append(Context ctx, String line) {
        // rewrite the whole file so only the newest KEEP lines remain
        List<String> all = new ArrayList<>();
        // join puts each split record back into its stored line form.
        for (String[] p : read(ctx)) all.add(join(p));
        all.add(line);
        while (all.size() > KEEP) all.remove(0);
        try (FileWriter w = new FileWriter(file(ctx), false)) {
            for (String l : all) w.write(l + "\n");
        } catch (Exception ignored) {}
    }

    private static String join(String[] p) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length; i++) {
            if (i > 0) sb.append('|');
            sb.append(p[i]);
        }
        return sb.toString();
    }

    /**
     * A label such as "A|B" would add a field when split, so it is stored as "A/B".
     */
    private static String clean(String s) {
        return s.replace("|", "/");
    }

    // === records ===

    public static void addSpeed(Context ctx, String label,
            double downBps, double upBps) {
        // Rates are stored as whole bytes per second; the cast drops the fraction.
        append(ctx, "S|" + System.currentTimeMillis()
                + "|" + clean(label)
                + "|" + (long) downBps + "|" + (long) upBps);
    }

    /** double[]{pingAvg, jitter, lossPct} per target; pass null if one was
     *  not measured. */
    public static void addLag(Context ctx, String label,
            double[] router, double[] internet) {
        // Locale.US gives a '.' decimal point that Double.parseDouble reads back. A null target
        // stores -1 for its ping and jitter. Loss is the larger of the two targets, with a missing
        // target counting as 0: router 2.0 and internet 5.0 stores 5.0.
        append(ctx, String.format(Locale.US,
                "L|%d|%s|%.1f|%.1f|%.1f|%.1f|%.1f",
                System.currentTimeMillis(), clean(label),
                router == null ? -1d : router[0],
                router == null ? -1d : router[1],
                internet == null ? -1d : internet[0],
                internet == null ? -1d : internet[1],
                Math.max(router == null ? 0 : router[2],
                        internet == null ? 0 : internet[2])));
    }

    /** The newest entry of a kind on a DIFFERENT network than the label. */
    private static String[] lastOther(Context ctx, String kind, String label) {
        List<String[]> all = read(ctx);
        for (int i = all.size() - 1; i >= 0; i--) {
            String[] p = all.get(i);
            if (p[0].equals(kind) && !same(p[2], clean(label))) return p;
        }
        return null;
    }

    /** The newest entry of a kind on the same network as the label. */
    public static String[] latest(Context ctx, String kind, String label) {
        List<String[]> all = read(ctx);
        for (int i = all.size() - 1; i >= 0; i--) {
            String[] p = all.get(i);
            if (p[0].equals(kind) && same(p[2], clean(label))) return p;
        }
        return null;
    }

    /** Equal labels match; a label with a " · router" suffix also matches
     *  the same label without it, but two different router-scoped labels
     *  do not. */
    private static boolean same(String stored, String label) {
        // Examples: "Home · router A" matches "Home"; "Home · router A" does not match "Home ·
        // router B"; "Home" does not match "Office".
        if (stored.equals(label)) return true;
        int scopeStored = stored.indexOf(" \u00b7 router");
        int scopeLabel = label.indexOf(" \u00b7 router");
        if (scopeStored >= 0 && scopeLabel >= 0) return false;
        // one is router-scoped, the other is the fallback to the same network
        return (scopeStored >= 0 ? stored.substring(0, scopeStored) : stored)
                .equals(scopeLabel >= 0
                        ? label.substring(0, scopeLabel) : label);
    }

    private static String when(String millis) {
        return new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault())
                .format(new Date(Long.parseLong(millis)));
    }

    /**
     * The '#' in unit is replaced by the rounded size of the change. The verdict is left off when
     * the change is under 0.5. For example, now 12 and old 20 with lower-is-better gives d = -8,
     * shown as "−8 ms (better)".
     */
    private static String diff(double now, double old, String unit,
            boolean lowerIsBetter) {
        double d = now - old;
        boolean better = lowerIsBetter ? d < 0 : d > 0;
        String sign = d >= 0 ? "+" : "\u2212";
        return sign + unit.replace("#", String.format(Locale.US, "%.0f", Math.abs(d)))
                + (Math.abs(d) < 0.5 ? "" : (better ? " (better)" : " (worse)"));
    }

    /** "vs {other label} ({when}):  speed then → now (+%) ..." */
    public static String compareSpeed(Context ctx, String label,
            double downBps, double upBps) {
        String[] prev = lastOther(ctx, "S", label);
        if (prev == null) return "";
        double prevDown = Double.parseDouble(prev[3]);
        double prevUp = Double.parseDouble(prev[4]);
        return "vs " + prev[2] + " (" + when(prev[1]) + "):  "
                + "\u2193 " + Net.rate(prevDown) + " \u2192 " + Net.rate(downBps)
                + "  " + pct(downBps, prevDown) + "     "
                + "\u2191 " + Net.rate(prevUp) + " \u2192 " + Net.rate(upBps)
                + "  " + pct(upBps, prevUp);
    }

    /**
     * An old value of 0 or less gives no text and avoids dividing by zero. Changes within ±3% read
     * "(same)". For example, now 110 and old 100 gives "(+10% faster)".
     */
    private static String pct(double now, double old) {
        if (old <= 0) return "";
        double p = (now - old) * 100 / old;
        if (Math.abs(p) < 3) return "(same)";
        return String.format(Locale.US, "(%s%.0f%% %s)",
                p > 0 ? "+" : "\u2212", Math.abs(p), p > 0 ? "faster" : "slower");
    }

    /** "vs {other label} ({when}):  router ping +3 ms ...   internet ping
     *   ...   jitter ..." */
    public static String compareLag(Context ctx, String label,
            double[] router, double[] internet) {
        String[] prev = lastOther(ctx, "L", label);
        if (prev == null) return "";
        StringBuilder sb = new StringBuilder(
                "vs " + prev[2] + " (" + when(prev[1]) + "):  ");
        // Field 3 holds the router ping and field 5 the internet ping. A stored -1 means no reply,
        // and that part of the comparison is skipped.
        double prevRouterPing = Double.parseDouble(prev[3]);
        double prevInternetPing = Double.parseDouble(prev[5]);
        if (router != null && prevRouterPing >= 0) {
            sb.append("router ping ").append(diff(router[0], prevRouterPing,
                    "# ms", true)).append("   ");
        }
        if (internet != null && prevInternetPing >= 0) {
            sb.append("internet ping ").append(diff(internet[0],
                    prevInternetPing, "# ms", true)).append("   ");
        }
        // Only router jitter is compared; field 6, the internet jitter, is not used here.
        double prevRouterJitter = Double.parseDouble(prev[4]);
        if (router != null && prevRouterJitter >= 0) {
            sb.append("jitter ").append(diff(router[1], prevRouterJitter,
                    "# ms", true));
        }
        return sb.toString();
    }

    /**
     * Converts bytes per second to megabits: 12500000 B/s gives "100 Mb/s".
     */
    private static String mbit(String bps) {
        return String.format(Locale.US, "%.0f Mb/s",
                Double.parseDouble(bps) * 8 / 1e6);
    }

    private static String ms(String v) {
        double d = Double.parseDouble(v);
        return d < 0 ? "no reply" : String.format(Locale.US, "%.0f ms", d);
    }

    /** Everything relevant all in one place: connection, network, latest
     *  of both tests on the active network, and day stats. */
    public static String summary(Context ctx) {
        // Matches on exact label equality rather than same, so a router-scoped record does not
        // stand in for the plain network here. The label is cleaned so it compares equal to the
        // stored form.
        String label = clean(Net.label(ctx));
        List<String[]> all = read(ctx);
        String[] speed = null;
        String[] lag = null;
        // newest of each kind recorded under exactly this label
        for (int i = all.size() - 1; i >= 0; i--) {
            String[] p = all.get(i);
            if (p[2].equals(label)) {
                if (speed == null && p[0].equals("S")) speed = p;
                if (lag == null && p[0].equals("L")) lag = p;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("TV Monitor report, ").append(when(
                String.valueOf(System.currentTimeMillis()))).append("\n\n");
        sb.append("Connection: ").append(Net.connection(ctx)).append('\n');
        // Each "  ·  " separator in the details text becomes a line break.
        sb.append(Net.details(ctx).replace("  \u00b7  ", "\n"))
                .append("\n\n");

        if (speed != null) {
            sb.append("Speed test (").append(when(speed[1])).append("): ")
                    .append("download ").append(mbit(speed[3]))
                    .append(", upload ").append(mbit(speed[4])).append('\n');
        } else {
            sb.append("Speed test: none on this connection yet\n");
        }
        // `read` only guarantees 5 fields, and lag fields go up to index 7.
        if (lag != null && lag.length >= 8) {
            sb.append("Lag test (").append(when(lag[1])).append("): ")
                    .append("router ").append(ms(lag[3]))
                    .append(" (jitter ").append(ms(lag[4])).append("), ")
                    .append("internet ").append(ms(lag[5]))
                    .append(" (jitter ").append(ms(lag[6])).append("), ")
                    .append("packet loss ").append(lag[7]).append("%\n");
        } else {
            sb.append("Lag test: none on this connection yet\n");
        }

        int drops = DropLog.countToday(ctx);
        sb.append("\nInternet drops today: ").append(drops).append('\n');
        if (drops > 0) {
            sb.append(DropLog.text(ctx, 5)).append('\n');
        }
        // filled, busiest and peak are used as counts and byte rates; busiest and peak are
        // converted to Mb/s the same way as mbit.
        SpeedLog.Series d = SpeedLog.get(ctx, Prefs.GraphRange.TODAY.ordinal());
        if (d.filled > 0) {
            sb.append("Today: busiest 5 min ")
                    .append(String.format(Locale.US, "%.0f Mb/s",
                            d.busiest * 8 / 1e6))
                    .append(", peak ")
                    .append(String.format(Locale.US, "%.0f Mb/s",
                            d.peak * 8 / 1e6))
                    .append('\n');
        }
        // trim removes the trailing newline left by the last line.
        return sb.toString().trim();
    }

    /** All tested networks with the latest of each test, newest network
     *  first. */
    public static String table(Context ctx, int maxRows) {
        List<String[]> all = read(ctx);
        if (all.isEmpty()) {
            return "No tests saved yet.\n\n"
                    + "Run Speed test and Lag test\n"
                    + "on each router / on a cable,\n"
                    + "then compare here.";
        }
        // group by label, newest first
        Map<String, String[]> latestSpeed = new LinkedHashMap<>();
        Map<String, String[]> latestLag = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();
        // Walking from newest to oldest, each label enters order at its newest record, so networks
        // appear by most recent test. The first S and first L seen per label are also the newest
        // of each.
        for (int i = all.size() - 1; i >= 0; i--) {
            String[] p = all.get(i);
            if (!order.contains(p[2])) order.add(p[2]);
            if (p[0].equals("S") && !latestSpeed.containsKey(p[2])) {
                latestSpeed.put(p[2], p);
            }
            if (p[0].equals("L") && !latestLag.containsKey(p[2])) {
                latestLag.put(p[2], p);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(maxRows, order.size()); i++) {
            String label = order.get(i);
            // The router scope marker is shown as a plain space: "Home · router A" shows as "Home
            // A".
            sb.append(label.replace(" \u00b7 router ", " ")).append("\n  ");
            String[] s = latestSpeed.get(label);
            String[] l = latestLag.get(label);
            if (s != null) {
                String down = Net.rate(Double.parseDouble(s[3]));
                String up = Net.rate(Double.parseDouble(s[4]));
                // the download's unit, printed once after both numbers
                String unit = down.substring(down.indexOf(' ') + 1);
                sb.append("\u2193").append(down.substring(0, down.indexOf(' ')))
                        .append(" \u2191").append(up.substring(0, up.indexOf(' ')))
                        .append(' ').append(unit);
            } else {
                sb.append("no speed test");
            }
            if (l != null) {
                double router = Double.parseDouble(l[3]);
                double net = Double.parseDouble(l[5]);
                // Router ping, then internet ping, with "-" for no reply, for example "3/18 ms" or
                // "-/18 ms".
                sb.append("  ").append(router >= 0
                        ? String.format(Locale.US, "%.0f", router) : "-")
                        .append("/")
                        .append(net >= 0
                                ? String.format(Locale.US, "%.0f", net) : "-")
                        .append(" ms");
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
