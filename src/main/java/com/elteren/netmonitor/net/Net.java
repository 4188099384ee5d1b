/*
 * Reads connection state from the Android system services and formats traffic figures for display.
 * The byte counters and rate formatting stand alone, while connection, label and details each
 * query the active network's capabilities and link properties at call time and cache nothing.
 * Gateway lookup is shared: gateway and underlying both use gatewayOf to find an IPv4 default
 * route, and each falls back to scanning other non-VPN networks when the active one has none.
 * Every public query catches its own exceptions and returns a fixed message or null rather than
 * throwing.
 */
package com.elteren.netmonitor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.elteren.netmonitor.data.Device;

import java.util.Locale;

/**
 * Helpers for reading network state from the OS.
 */
public final class Net {

    private Net() {}

    /** Total bytes received since boot (all interfaces). Cheap, no permission. */
    public static long rx() {
        // TrafficStats reports a negative value when the device does not support these counters,
        // so negatives are clamped to 0.
        long v = TrafficStats.getTotalRxBytes();
        return v < 0 ? 0 : v;
    }

    public static long tx() {
        long v = TrafficStats.getTotalTxBytes();
        return v < 0 ? 0 : v;
    }

    /**
     * Read on every rate call; volatile so that a change made on one thread is seen by formatting
     * on another thread.
     */
    public static volatile boolean useBytes; // display in MB/s instead of Mb/s

    /** bytes/sec -> human readable. e.g. 1_550_000 -> "12.4 Mb/s". */
    public static String rate(double bytesPerSecond) {
        // Decimal units, so 500_000 B/s gives 0.5 MB, which is under 1 and prints "500 KB/s", and
        // 250_000_000 B/s prints "250 MB/s".
        if (useBytes) {
            double mb = bytesPerSecond / 1e6;
            if (mb < 1) return String.format(Locale.US, "%.0f KB/s", mb * 1000);
            if (mb < 100) return String.format(Locale.US, "%.1f MB/s", mb);
            return String.format(Locale.US, "%.0f MB/s", mb);
        }
        // Converts bytes to bits, so 100_000 B/s becomes 0.8 Mb/s and prints "800 kb/s". The
        // integer format is used from 100 Mb/s up.
        double mbps = bytesPerSecond * 8 / 1e6;
        if (mbps < 1) return String.format(Locale.US, "%.0f kb/s", mbps * 1000);
        if (mbps < 100) return String.format(Locale.US, "%.1f Mb/s", mbps);
        return String.format(Locale.US, "%.0f Mb/s", mbps);
    }

    public static String bytes(long b) {
        // Decimal thresholds: 2_500_000 gives "2.5 MB" and 3_210_000_000 gives "3.21 GB".
        if (b < 1_000_000) return String.format(Locale.US, "%.0f KB", b / 1e3);
        if (b < 1_000_000_000) return String.format(Locale.US, "%.1f MB", b / 1e6);
        return String.format(Locale.US, "%.2f GB", b / 1e9);
    }

    /** Human description of the active connection (ethernet vs wifi signal). */
    public static String connection(Context ctx) {
        try {
            // No active network, or no capabilities for it, reads as offline. Ethernet is tested
            // before Wi-Fi, so a network reporting both transports is shown as cable.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            if (caps == null) return "Offline";

            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "Ethernet (cable)";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                int rssi = info.getRssi();               // dBm, ~ -40 great .. -90 bad
                String bars;
                // Thresholds are checked from strongest down, so -60 dBm fails the -55 test,
                // passes -65 and is reported as "good".
                if (rssi >= -55) bars = "excellent";
                else if (rssi >= -65) bars = "good";
                else if (rssi >= -75) bars = "fair";
                else bars = "weak";
                int link = info.getLinkSpeed();          // Mb/s negotiated
                StringBuilder sb = new StringBuilder();
                // Produces text such as "Wi-Fi     Signal good (-60 dBm)     Link 433 Mb/s"; a
                // connected transport that is neither Ethernet nor Wi-Fi falls through to
                // "Connected".
                sb.append("Wi-Fi     Signal ").append(bars).append(" (").append(rssi).append(" dBm)");
                sb.append("     Link ").append(link).append(" Mb/s");
                return sb.toString();
            }
            return "Connected";
        } catch (Exception e) {
            // Any failure, such as a missing service or a denied permission, yields this fixed
            // text instead of propagating.
            return "Connection info unavailable";
        }
    }

    /** Default-route gateway (router) IPv4, or null. */
    public static String gateway(Context ctx) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network act = cm.getActiveNetwork();
            // The active network's own default route wins; the scan below runs only when it has no
            // usable IPv4 gateway.
            String g = gatewayOf(cm, act);
            if (g != null) return g;

            // VPN route-all has no gateway of its own — report the underlying
            // network's router so the lag test still has something to measure.
            for (Network n : cm.getAllNetworks()) {
                // Skips the active network, networks without capabilities and VPNs, and accepts
                // only Wi-Fi or Ethernet; the first match in getAllNetworks order is returned.
                if (n.equals(act)) continue;
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!(c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
                String ug = gatewayOf(cm, n);
                if (ug != null) return ug;
            }
        } catch (Exception ignored) {}
        // Null when no network qualifies or when any lookup throws.
        return null;
    }

    /**
     * Network to route probes over when the active network has no gateway of
     * its own (e.g. a VPN has taken over routing): the first non-VPN network
     * that still has a gateway. Null = default routing is fine.
     */
    public static Network underlying(Context ctx) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network act = cm.getActiveNetwork();
            // Null here tells callers to use default routing because the active network already
            // has a gateway.
            if (gatewayOf(cm, act) != null) return null; // default routing already sane
            for (Network n : cm.getAllNetworks()) {
                // Unlike gateway, this scan does not require Wi-Fi or Ethernet; any non-VPN
                // network with an IPv4 default gateway qualifies, and the first one found is
                // returned.
                if (n.equals(act)) continue;
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (gatewayOf(cm, n) != null) return n;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static String gatewayOf(ConnectivityManager cm, Network n) {
        // A null network or missing link properties yields null, so callers can pass
        // getActiveNetwork's result directly.
        LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
        if (lp == null) return null;
        for (RouteInfo r : lp.getRoutes()) {
            // Takes the first route that is a default route whose gateway is set, is not the
            // wildcard address, and is 4 bytes long, which means IPv4.
            if (r.isDefaultRoute() && r.getGateway() != null
                    && !r.getGateway().isAnyLocalAddress()
                    && r.getGateway().getAddress().length == 4) {
                return r.getGateway().getHostAddress();
            }
        }
        return null;
    }

    private static String band(int mhz) {
        // Bands are split by frequency in MHz: 2437 gives "2.4 GHz", 5180 gives "5 GHz", 5955
        // gives "6 GHz", and 0 or a negative value gives "?".
        if (mhz >= 5925) return "6 GHz";
        if (mhz >= 4900) return "5 GHz";
        if (mhz > 0) return "2.4 GHz";
        return "?";
    }

    private static int channel(int mhz) {
        // Integer channel math per band: 2437 gives (2437-2407)/5 = 6, 5180 gives (5180-5000)/5 =
        // 36, and 5955 gives (5955-5950)/5 = 1. The value 2484 is special-cased to 14, and other
        // values give 0.
        if (mhz == 2484) return 14;
        if (mhz >= 2412 && mhz < 2484) return (mhz - 2407) / 5;
        if (mhz >= 5925) return (mhz - 5950) / 5;
        if (mhz >= 4900) return (mhz - 5000) / 5;
        return 0;
    }

    // Short label, e.g. "Wi-Fi 5 GHz · router 192.168.1.1".
    public static String label(Context ctx) {
        // Called before the try block because gateway catches its own errors. The router tag is
        // added to every result except "Offline".
        String gw = gateway(ctx);
        String gwTag = gw == null ? "" : " · router " + gw;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            if (caps == null) return "Offline";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Cable" + gwTag;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                WifiInfo info = ((WifiManager) ctx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                return "Wi-Fi " + band(info.getFrequency()) + gwTag;
            }
        } catch (Exception ignored) {}
        // Reached for transports other than Ethernet and Wi-Fi, and also when the Wi-Fi lookup
        // throws.
        return "Network" + gwTag;
    }

    /** IPv4 of this device on the active network, router, DNS,
     *  band/channel and Wi-Fi standard. */
    public static String details(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
            if (lp != null) {
                // Only the first IPv4 address is shown; IPv6 addresses are skipped.
                for (LinkAddress la : lp.getLinkAddresses()) {
                    if (la.getAddress().getAddress().length == 4) {
                        sb.append(Device.noun(ctx)).append(" IP ").append(la.getAddress().getHostAddress());
                        break;
                    }
                }
                // The router may come from an underlying non-VPN network, not from the link
                // properties read above.
                String gw = gateway(ctx);
                if (gw != null) sb.append("  ·  Router ").append(gw);
                if (!lp.getDnsServers().isEmpty()) {
                    sb.append("  ·  DNS ").append(lp.getDnsServers().get(0).getHostAddress());
                }
            }
            // Capabilities are checked separately, so the Wi-Fi segment is still built when link
            // properties are null.
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                WifiInfo info = ((WifiManager) ctx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                int f = info.getFrequency();
                sb.append("  ·  ").append(band(f)).append(" ch ").append(channel(f))
                  .append(" (").append(f).append(" MHz)");
                // getWifiStandard requires API 30; standards not matched here are labelled
                // "legacy".
                if (Build.VERSION.SDK_INT >= 30) {
                    int std = info.getWifiStandard();
                    String s = std == android.net.wifi.ScanResult.WIFI_STANDARD_11N ? "Wi-Fi 4 (n)"
                            : std == android.net.wifi.ScanResult.WIFI_STANDARD_11AC ? "Wi-Fi 5 (ac)"
                            : std == android.net.wifi.ScanResult.WIFI_STANDARD_11AX ? "Wi-Fi 6 (ax)"
                            : std == android.net.wifi.ScanResult.WIFI_STANDARD_11BE ? "Wi-Fi 7 (be)" : "legacy";
                    sb.append("  ·  ").append(s);
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    // Separate receive and transmit speeds require API 29. The down figure is left
                    // out when it is not positive, while the up figure is always printed.
                    sb.append("  ·  link")
                      .append(info.getRxLinkSpeedMbps() > 0 ? " ↓" + info.getRxLinkSpeedMbps() : "")
                      .append(" ↑").append(info.getTxLinkSpeedMbps()).append(" Mb/s");
                }
            }
        } catch (Exception e) {
            // Appended after any segments already built, so the text can be partial followed by
            // this message.
            sb.append("Details unavailable");
        }
        return sb.toString();
    }
}
