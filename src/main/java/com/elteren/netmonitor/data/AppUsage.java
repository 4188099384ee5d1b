/*
 * Reports how much network data each app used over a chosen period. `list` first checks the
 * usage-access grant through `allowed`. Without it, `list` returns a Usage that holds only a setup
 * message, picked by Device.isTv. With it, `list` sums received plus sent bytes per UID over the
 * transports from `networkTypes`, then folds the UIDs into display names through `label` and keeps
 * the busiest topN. `top` turns that result into card text using Net.bytes. Nothing is cached, so
 * every call queries the system again.
 */
package com.elteren.netmonitor.data;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.elteren.netmonitor.net.Net;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-app data use, read from Android's network-usage accounting
 * (NetworkStatsManager). Usage is reported per UID; each UID is mapped back
 * to an app name.
 *
 * This needs the "Usage access" grant. On a TV the message carries the ADB
 * command that grants it from a PC; other devices are told to switch it on
 * in the settings list.
 */
public final class AppUsage {

    /** The text that tells a TV owner how to set up this feature. */
    public static final String NEEDS_ACCESS =
            "Needs \"Usage access\".\n\n"
            + "Most TVs hide that setting.\n"
            + "Allow it once from a PC:\n\n"
            + "adb shell appops set\n"
            + "  %s\n"
            + "  GET_USAGE_STATS allow";

    /** Phones/tablets keep the ordinary in-app settings route. */
    public static final String NEEDS_ACCESS_TOUCH =
            "Needs \"Usage access\".\n\n"
            + "Tap here, find TV Monitor in the list and turn it on.";

    private AppUsage() {}

    /**
     * Looks up the usage-stats app op for this app's own UID and package; any mode other than
     * MODE_ALLOWED, the default mode included, counts as not granted.
     */
    public static boolean allowed(Context ctx) {
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        // checkOpNoThrow is replaced by unsafeCheckOpNoThrow from Android 10
        int mode = Build.VERSION.SDK_INT >= 29
                ? ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), ctx.getPackageName())
                : ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), ctx.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The label order matches the period argument of list: index 0 is today, 1 is the last 7 days
     * and 2 is this month.
     */
    public static final String[] PERIODS = {"today", "last 7 days", "this month"};

    /** Per-app totals for a period (0 today, 1 last 7 days, 2 this month). */
    public static final class Usage {
        /**
         * names and bytes are parallel lists: the same index gives an app and its byte count,
         * sorted from most to least.
         */
        public final List<String> names = new ArrayList<>();
        public final List<Long> bytes = new ArrayList<>();
        /**
         * Sums every UID on every queried transport, not just the listed apps, so it can be larger
         * than the sum of bytes.
         */
        public long total;
        /**
         * Non-null only when the grant is missing; the lists are then empty and total stays 0.
         */
        public String error;      // shown whole when grant is missing
        public boolean needsAccess;
    }

    /** The busiest apps of the period with their byte totals, summed per
     *  UID and then per app name. */
    public static Usage list(Context ctx, int topN, int period) {
        Usage u = new Usage();
        if (!allowed(ctx)) {
            // A TV gets the adb text with this app's package name filled into %s; any other device
            // gets the tap-in-settings text.
            u.error = Device.isTv(ctx)
                    ? String.format(NEEDS_ACCESS, ctx.getPackageName())
                    : NEEDS_ACCESS_TOUCH;
            u.needsAccess = true;
            return u;
        }
        // The start is local midnight today. Period 1 goes back 6 more days, so today plus six
        // earlier days makes 7. Period 2 goes to the 1st of this month. Any other value keeps
        // today. On the 15th, for example, period 1 starts on the 9th at 00:00.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (period == 1) cal.add(Calendar.DAY_OF_MONTH, -6);
        if (period == 2) cal.set(Calendar.DAY_OF_MONTH, 1);
        long start = cal.getTimeInMillis();
        // The end is set a minute past the current time, so the window reaches past now.
        long end = System.currentTimeMillis() + 60000;

        NetworkStatsManager nsm =
                ctx.getSystemService(NetworkStatsManager.class);
        Map<Integer, Long> perUid = new HashMap<>();
        // Each transport is queried on its own; the same UID's bytes keep adding up in perUid
        // across transports.
        for (int net : networkTypes(ctx)) {
            try (NetworkStats stats =
                    nsm.querySummary(net, null, start, end)) {
                // One Bucket is reused; every getNextBucket call overwrites its fields.
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                while (stats.hasNextBucket()) {
                    stats.getNextBucket(bucket);
                    long b = bucket.getRxBytes() + bucket.getTxBytes();
                    Long old = perUid.get(bucket.getUid());
                    perUid.put(bucket.getUid(), (old == null ? 0 : old) + b);
                }
            } catch (Exception ignored) {
                // a transport that can't be queried is skipped
            }
        }

        PackageManager pm = ctx.getPackageManager();
        Map<String, Long> perName = new HashMap<>();
        // Several UIDs can give the same name, for example every UID below 10000 becomes "Android
        // system", so their totals merge here.
        for (Map.Entry<Integer, Long> e : perUid.entrySet()) {
            String name = label(pm, e.getKey());
            Long old = perName.get(name);
            perName.put(name, (old == null ? 0 : old) + e.getValue());
            u.total += e.getValue();
        }
        List<String> names = new ArrayList<>(perName.keySet());
        // Sorts names by their byte total, largest first.
        Collections.sort(names,
                (a, b) -> Long.compare(perName.get(b), perName.get(a)));
        // A topN of zero or less leaves the lists empty while total is still filled in.
        for (int i = 0; i < Math.min(topN, names.size()); i++) {
            u.names.add(names.get(i));
            u.bytes.add(perName.get(names.get(i)));
        }
        return u;
    }

    /** Which transports are summed: wifi and ethernet, plus mobile on
     *  Android 10+ when the preference asks for both. */
    private static int[] networkTypes(Context ctx) {
        // Mobile data is added only on API 29+, and only when the preference is BOTH; any other
        // preference value gives wifi plus ethernet.
        boolean withMobile = Build.VERSION.SDK_INT >= 29;
        switch (Prefs.dataNetworks(ctx)) {
            case BOTH: return withMobile
                    ? new int[]{ConnectivityManager.TYPE_WIFI,
                            ConnectivityManager.TYPE_ETHERNET,
                            ConnectivityManager.TYPE_MOBILE}
                    : new int[]{ConnectivityManager.TYPE_WIFI,
                            ConnectivityManager.TYPE_ETHERNET};
            default: return new int[]{ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_ETHERNET};
        }
    }

    /** Text block for the card. */
    public static String top(Context ctx, int topN, int period) {
        // A missing grant returns the setup message unchanged. A total of 0, including when no
        // buckets came back at all, gives the "nothing recorded" line instead of an empty list.
        Usage usage = list(ctx, topN, period);
        if (usage.error != null) return usage.error;
        if (usage.total == 0) return "No app data recorded yet.";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < usage.names.size(); i++) {
            String name = usage.names.get(i);
            // Names longer than 19 characters are cut to 18 plus an ellipsis. A 25-character name,
            // for example, shows as 19 characters.
            if (name.length() > 19) name = name.substring(0, 18) + "\u2026";
            // Locale.US keeps number formatting fixed, and the byte text is left-aligned in a
            // 10-wide column so the names line up.
            sb.append(String.format(Locale.US, "%-10s",
                    Net.bytes(usage.bytes.get(i))))
                    .append(name).append('\n');
        }
        return sb.append("\nTotal: ").append(Net.bytes(usage.total)).toString();
    }

    /**
     * Turns a UID into a display name. The tethering and removed-app constants are checked first,
     * and UIDs below 10000, the Android system range, share one name. When a UID has several
     * packages, the first one is used. If the label lookup throws, the raw package name is used.
     */
    private static String label(PackageManager pm, int uid) {
        if (uid == NetworkStats.Bucket.UID_TETHERING) return "Hotspot / tethering";
        if (uid == NetworkStats.Bucket.UID_REMOVED) return "Removed apps";
        if (uid < 10000) return "Android system";
        String[] pkgs = pm.getPackagesForUid(uid);
        if (pkgs == null || pkgs.length == 0) return "App " + uid;
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgs[0], 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception e) {
            return pkgs[0];
        }
    }
}
