/*
 * Gathers device readings (memory, storage, thermal status, per-core clocks, uptime, display modes
 * and HDR, HDMI audio encodings and hardware video decoders) and turns each into a one-line
 * readable string. Each item has an integer id that indexes the label and default arrays, and on()
 * combines offered(), which hides the display and audio items on phones, with a stored preference
 * before anything is read. panel() walks the detail items in a fixed order through add(), which
 * contains failures per item, while overlayExtra() builds a short line from the cheap overlay
 * items. Nothing is cached: every call queries the system services or sysfs again.
 */
package com.elteren.netmonitor.data;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Display;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** System-metrics section — RAM, storage, heat, CPU, uptime, screen, audio, video.
 *  Collected on demand for the Details panel and for the overlay extras. */
public final class Sys {
    /**
     * Only static members, so the class is never instantiated.
     */
    private Sys() {}

    /**
     * Ids 0 to 13 are positions in NAMES and DEFAULT_ON, so a new item must be appended to both
     * arrays at its id.
     */
    public static final int RAM = 0, STORAGE = 1, HEAT = 2, CPU = 3, UPTIME = 4,
            SCREEN = 5, AUDIO = 6;
    /**
     * OV_NAMES and OV_SHORT are indexed by position in OV_ITEMS, not by these ids; OV_NAMES[0]
     * belongs to OV_DOWN (10).
     */
    public static final int OV_RAM = 7, OV_HEAT = 8, OV_CPU = 9;
    public static final int OV_DOWN = 10, OV_UP = 11;
    /** Overlay playback tag (4K / HD / low / idle), on by default. */
    public static final int OV_TAG = 12;
    /** Video codec support (HEVC / AV1 / VP9 / H.264), hardware decoders only. */
    public static final int VIDEO = 13;

    /** Order of the overlay choice submenu. */
    public static final int[] OV_ITEMS = {OV_DOWN, OV_UP, OV_TAG, OV_RAM, OV_CPU, OV_HEAT};
    /** Labels for those items shown inside the overlay pick-menu. */
    public static final String[] OV_NAMES = {"Download speed (↓)", "Upload speed (↑)",
            "4K / HD / low / idle", "RAM", "CPU speed", "Heat"};
    /** Short labels for the overlay items. */
    public static final String[] OV_SHORT = {"down", "up", "4K/HD", "RAM", "CPU", "heat"};

    /** Labels for the settings menu — index matches the constants. */
    public static final String[] NAMES = {
            "RAM", "Storage", "Heat / throttling", "CPU speed", "Uptime",
            "Screen HDR support (also in Details)",
            "Audio formats (also in Details)",
            "Overlay: show RAM", "Overlay: show heat", "Overlay: show CPU speed",
            "Overlay: show download speed", "Overlay: show upload speed",
            "Overlay: show 4K / HD / low / idle", "Video decoders (also in Details)"};

    /** Default on/off state per item — index matches the constants. */
    private static final boolean[] DEFAULT_ON = {true, true, true, false, true,
            false, false, false, false, false, true, false, true, false};

    /**
     * offered() is checked first, so a stored preference can never switch on a screen or audio
     * item on a phone; the stored value falls back to DEFAULT_ON[item] when the user never chose.
     */
    public static boolean on(Context ctx, int item) {
        return offered(ctx, item)
                && Prefs.systemItem(ctx, item, DEFAULT_ON[item]);
    }

    public static boolean offered(Context ctx, int item) {
        // Screen HDR and audio formats are about the TV set (and the HDMI chain) —
        // phones don't get them offered at all.
        return (item != SCREEN && item != AUDIO) || !Device.isPhone(ctx);
    }

    /**
     * Writes the preference as given, even for items that offered() hides; on() still keeps those
     * off.
     */
    public static void set(Context ctx, int item, boolean value) {
        Prefs.setSystemItem(ctx, item, value);
    }

    /**
     * Decimal gigabytes (10^9 bytes) with one decimal and a US dot, e.g. 3_500_000_000 bytes gives
     * "3.5 GB" in every locale.
     */
    private static String gb(long bytes) {
        return String.format(Locale.US, "%.1f GB", bytes / 1_000_000_000.0);
    }

    /** Used RAM in percent. */
    public static int ramPercent(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ctx.getSystemService(ActivityManager.class).getMemoryInfo(mi);
        // Used share is total minus available over total, e.g. 4 GB total and 1 GB available gives
        // 75.
        return (int) Math.round(100.0 * (mi.totalMem - mi.availMem) / mi.totalMem);
    }

    public static String ram(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ctx.getSystemService(ActivityManager.class).getMemoryInfo(mi);
        // Same arithmetic as ramPercent, but the percent is left as a long instead of cast to int,
        // and the system's lowMemory flag adds a warning.
        long used = mi.totalMem - mi.availMem;
        return gb(used) + " used of " + gb(mi.totalMem)
                + " (" + Math.round(100.0 * used / mi.totalMem) + "%)  ·  " + gb(mi.availMem) + " free"
                + (mi.lowMemory ? "  ·  LOW MEMORY — apps may be closed" : "");
    }

    public static String storage(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            // The data partition is where apps and their data live; any failure here still lets
            // the removable-volume part run.
            StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
            long total = internal.getTotalBytes();
            long free = internal.getAvailableBytes();
            sb.append("Internal ").append(gb(total - free)).append(" used of ").append(gb(total))
                    .append(" (").append(Math.round(100.0 * (total - free) / total)).append("%)")
                    .append("  ·  ").append(gb(free)).append(" free");
        } catch (Exception e) {
            sb.append("Internal: unavailable");
        }
        // StorageVolume.getDirectory() exists only from API 30, so older systems report internal
        // storage alone.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                for (StorageVolume v : ctx.getSystemService(StorageManager.class).getStorageVolumes()) {
                    // Only removable, mounted volumes are listed; one entry is added per volume,
                    // all labelled USB with the system's description.
                    if (v.isRemovable() && v.getDirectory() != null) {
                        StatFs s = new StatFs(v.getDirectory().getPath());
                        sb.append("  ·  USB \"").append(v.getDescription(ctx)).append("\" ")
                                .append(gb(s.getAvailableBytes())).append(" free of ")
                                .append(gb(s.getTotalBytes()));
                    }
                }
            } catch (Exception ignored) {}
        }
        return sb.toString();
    }

    public static String heatShort(Context ctx) {
        // getCurrentThermalStatus() arrived in API 29.
        if (Build.VERSION.SDK_INT < 29) return "n/a";
        int s = ctx.getSystemService(PowerManager.class).getCurrentThermalStatus();
        // Only the three mildest statuses get their own word; severe, critical, emergency and
        // shutdown all collapse into "THROTTLING".
        return s == android.os.PowerManager.THERMAL_STATUS_NONE ? "cool"
                : s == android.os.PowerManager.THERMAL_STATUS_LIGHT ? "warm"
                : s == android.os.PowerManager.THERMAL_STATUS_MODERATE ? "hot" : "THROTTLING";
    }

    public static String heat(Context ctx) {
        if (Build.VERSION.SDK_INT < 29) return "Not reported on this Android version";
        int s = ctx.getSystemService(PowerManager.class).getCurrentThermalStatus();
        // The array is indexed by the platform's thermal status values, NONE (0) through SHUTDOWN
        // (6), so the order must stay fixed.
        String[] names = {"Normal — no throttling", "Warm (light) — no slowdown yet",
                "Hot (moderate) — may slow down slightly",
                "Severe — " + Device.noun(ctx) + " is slowing itself down", "Critical — heavy slowdown",
                "Emergency", "Shutting down from heat"};
        // Any status outside that range, such as a value added by a later platform, shows as
        // "Unknown" instead of throwing.
        return s >= 0 && s < names.length ? names[s] : "Unknown";
    }

    private static long readLong(String path) {
        // Reads only the first line, since sysfs nodes hold a single number; a missing file, empty
        // file (null line, so an NPE) or non-number all end in the catch.
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return Long.parseLong(r.readLine().trim());
        } catch (Exception e) {
            return -1; // absent or unreadable
        }
    }

    /** Current clock in MHz per core; -1 for cores whose clock can't be read (shown as
     *  "off"). Empty when no core reports a clock. */
    public static java.util.List<Long> cpuMhz() {
        java.util.List<Long> out = new java.util.ArrayList<>();
        // Core ids are assumed to run 0 to availableProcessors()-1, matching the cpuN directories.
        int cores = Runtime.getRuntime().availableProcessors();
        boolean any = false;
        for (int c = 0; c < cores; c++) {
            long cur = readLong("/sys/devices/system/cpu/cpu" + c + "/cpufreq/scaling_cur_freq");
            if (cur < 0) // some kernels only expose the hardware reading
                cur = readLong("/sys/devices/system/cpu/cpu" + c + "/cpufreq/cpuinfo_cur_freq");
            // sysfs reports kHz, so 1_800_000 becomes 1800 MHz; unreadable cores stay -1 so the
            // list keeps one slot per core.
            out.add(cur < 0 ? -1 : cur / 1000);
            // The -1 case divides to 0 and so never counts; a list with only -1 entries is treated
            // as unreadable.
            if (cur / 1000 > 0) any = true;
        }
        if (!any) out.clear(); // device keeps its secrets — don't fill the line with blanks
        return out;
    }

    /** Top running clock in GHz for the quick overlay, "" when it's secret. */
    public static String cpuShort() {
        java.util.List<Long> mhz = cpuMhz();
        if (mhz.isEmpty()) return "";
        long top = 0;
        // top starts at 0, so -1 entries for offline cores never win; {1800, -1, 2400} gives
        // "2.4GHz".
        for (long m : mhz) top = Math.max(top, m);
        return String.format(Locale.US, "%.1fGHz", top / 1000.0);
    }

    public static String cpu() {
        int cores = Runtime.getRuntime().availableProcessors();
        java.util.List<Long> mhz = cpuMhz();
        if (mhz.isEmpty())
            return cores + " cores  ·  this device doesn't let apps read CPU speed";
        // Holds MHz despite the K: readLong's -1 divides to 0 and drops out, so unreadable maxima
        // are ignored and the suffix is omitted when none is read.
        long maxK = 0;
        for (int c = 0; c < cores; c++) // the static maximum rides along as context
            maxK = Math.max(maxK, readLong(
                    "/sys/devices/system/cpu/cpu" + c + "/cpufreq/cpuinfo_max_freq") / 1000);
        StringBuilder sb = new StringBuilder().append(cores).append(" cores now: ");
        // Cores print in id order, e.g. "4 cores now: 1.8 / off / 2.4 / 2.4 GHz  ·  max 2.4 GHz".
        for (int c = 0; c < mhz.size(); c++) {
            if (c > 0) sb.append(" / ");
            sb.append(mhz.get(c) < 0 ? "off"
                    : String.format(Locale.US, "%.1f", mhz.get(c) / 1000.0));
        }
        sb.append(" GHz");
        if (maxK > 0) sb.append(String.format(Locale.US, "  ·  max %.1f GHz", maxK / 1000.0));
        return sb.toString();
    }

    public static String uptime() {
        // elapsedRealtime() keeps counting through deep sleep, so this is time since boot, not
        // awake time.
        long s = SystemClock.elapsedRealtime() / 1000;
        // 200_000 s gives 2 days, 27_200 s left, so 7 h; minutes come from the remainder within
        // the hour.
        long days = s / 86400, hours = s % 86400 / 3600, mins = s % 3600 / 60;
        // Only the two largest units are shown, e.g. "2 days 7 h" or "3 h 12 min".
        String up = days > 0 ? days + " days " + hours + " h"
                : hours > 0 ? hours + " h " + mins + " min" : mins + " min";
        return up + " since the last full restart"
                + (days >= 14 ? "  ·  a restart can free memory" : "");
    }

    public static String screen(Context ctx) {
        try {
            // Display id 0 is the built-in or main output, for a TV box usually the HDMI display.
            Display d = ctx.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            Display.Mode m = d.getMode();
            StringBuilder sb = new StringBuilder()
                    .append(m.getPhysicalWidth()).append('×').append(m.getPhysicalHeight())
                    .append(" @ ").append(Math.round(m.getRefreshRate())).append(" Hz  ·  HDR: ");
            // LinkedHashSet drops types reported by both sources while keeping the order they were
            // first seen.
            Set<String> hdr = new LinkedHashSet<>();
            Display.HdrCapabilities caps = d.getHdrCapabilities();
            if (caps != null)
                for (int t : caps.getSupportedHdrTypes()) hdr.add(hdrName(t));
            // Union of the HDR types of every supported mode (API 34+).
            for (Display.Mode mode : d.getSupportedModes()) {
                // Display.Mode.getSupportedHdrTypes() exists only from API 34; earlier systems
                // rely on HdrCapabilities alone.
                if (Build.VERSION.SDK_INT >= 34)
                    for (int t : mode.getSupportedHdrTypes()) hdr.add(hdrName(t));
            }
            return sb.append(hdr.isEmpty() ? "none reported" : join(hdr)).toString();
        } catch (Exception e) {
            return "Screen info unavailable";
        }
    }

    private static String hdrName(int type) {
        switch (type) {
            case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION: return "Dolby Vision";
            case Display.HdrCapabilities.HDR_TYPE_HDR10: return "HDR10";
            case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS: return "HDR10+";
            case Display.HdrCapabilities.HDR_TYPE_HLG: return "HLG";
            // Unknown types keep their number so new formats still appear instead of vanishing.
            default: return "type " + type;
        }
    }

    public static String audio(Context ctx) {
        AudioDeviceInfo[] outs = ctx.getSystemService(AudioManager.class)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        AudioDeviceInfo hdmi = null;
        // Several HDMI outputs can be listed; rank() keeps the strongest link, eARC over ARC over
        // plain HDMI, and the first one wins on a tie.
        for (AudioDeviceInfo d : outs) {
            int t = d.getType();
            if ((t == AudioDeviceInfo.TYPE_HDMI || t == AudioDeviceInfo.TYPE_HDMI_ARC
                    || t == AudioDeviceInfo.TYPE_HDMI_EARC)
                    && (hdmi == null || rank(t) > rank(hdmi.getType())))
                hdmi = d;
        }
        // Without an HDMI-family output nothing else is queried and a fixed explanation is
        // returned.
        if (hdmi == null)
            return "No HDMI ARC/eARC sound system connected — TV speakers play everything as PCM";
        Set<String> enc = new LinkedHashSet<>();
        for (int e : hdmi.getEncodings()) {
            // encName() returns null for PCM and unnamed encodings, so only known compressed
            // formats are listed.
            String n = encName(e);
            if (n != null) enc.add(n);
        }
        // Starts at 2 so a device reporting no channel counts still reads as stereo.
        int ch = 2;
        for (int c : hdmi.getChannelCounts()) ch = Math.max(ch, c);
        String link = hdmi.getType() == AudioDeviceInfo.TYPE_HDMI_EARC ? "HDMI eARC"
                : hdmi.getType() == AudioDeviceInfo.TYPE_HDMI_ARC ? "HDMI ARC" : "HDMI";
        // Based only on the advertised encodings: any of the lossless or Atmos-carrier formats
        // marks 7.1 as passable.
        boolean sevenOne = enc.contains("Dolby TrueHD") || enc.contains("DTS-HD")
                || enc.contains("Dolby MAT (Atmos)");
        return link + " (" + (ch > 2 ? ch + " ch PCM" : "stereo PCM") + ")  ·  "
                + (enc.isEmpty() ? "PCM only" : join(enc)) + "  ·  "
                + (sevenOne ? "lossless 7.1 OK" : "no lossless 7.1 (TrueHD/DTS-HD get converted)");
    }

    private static String encName(int e) {
        switch (e) {
            case AudioFormat.ENCODING_AC3: return "Dolby Digital";
            case AudioFormat.ENCODING_E_AC3: return "Dolby Digital+";
            case AudioFormat.ENCODING_E_AC3_JOC: return "DD+ Atmos";
            case AudioFormat.ENCODING_DOLBY_MAT: return "Dolby MAT (Atmos)";
            case AudioFormat.ENCODING_DTS: return "DTS";
            case AudioFormat.ENCODING_DTS_HD: return "DTS-HD";
            case AudioFormat.ENCODING_DOLBY_TRUEHD: return "Dolby TrueHD";
            case AudioFormat.ENCODING_AC4: return "AC-4";
            case AudioFormat.ENCODING_DTS_UHD_P1: return "DTS:X";
            default: return null;
        }
    }

    /**
     * Row order sets output order; column 0 is the MIME type matched against each decoder, column
     * 1 the label printed.
     */
    private static final String[][] CODECS = {
            {MediaFormat.MIMETYPE_VIDEO_HEVC, "HEVC"},
            {MediaFormat.MIMETYPE_VIDEO_AV1, "AV1"},
            {MediaFormat.MIMETYPE_VIDEO_VP9, "VP9"},
            {MediaFormat.MIMETYPE_VIDEO_AVC, "H.264"}};

    public static String video() {
        // REGULAR_CODECS leaves out codecs meant only for tunneled or secure use, so only
        // general-purpose decoders are compared.
        MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        StringBuilder sb = new StringBuilder();
        for (String[] c : CODECS) {
            MediaCodecInfo.VideoCapabilities best = null;
            for (MediaCodecInfo ci : codecs) {
                // Encoders and software decoders are skipped, so a format handled only in software
                // reads "not supported".
                if (ci.isEncoder() || !hardware(ci)) continue;
                for (String t : ci.getSupportedTypes()) {
                    // Case-insensitive, since codecs report MIME types with varying case.
                    if (!t.equalsIgnoreCase(c[0])) continue;
                    MediaCodecInfo.VideoCapabilities v =
                            ci.getCapabilitiesForType(t).getVideoCapabilities();
                    // When several hardware decoders handle the same format, the one with the
                    // highest upper bitrate supplies the limits.
                    if (v != null && (best == null || v.getBitrateRange().getUpper()
                            > best.getBitrateRange().getUpper()))
                        best = v;
                }
            }
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(c[1]).append(' ').append(best == null ? "not supported" : limits(best));
        }
        return sb.toString();
    }

    private static boolean hardware(MediaCodecInfo ci) {
        // Before API 29 there is no hardware flag, so decoders are judged by name: the platform's
        // own software decoders carry these prefixes.
        if (Build.VERSION.SDK_INT >= 29) return ci.isHardwareAccelerated();
        String n = ci.getName().toLowerCase(Locale.ROOT);
        return !n.startsWith("omx.google.") && !n.startsWith("c2.android.");
    }

    /** The highest size class the decoder handles (4K, else 1080p), with its top standard
     *  frame rate and bitrate; the plain maximum size when neither class fits. */
    private static String limits(MediaCodecInfo.VideoCapabilities v) {
        // Tries 3840×2160 first; if it fails the test falls back to 1920×1080, and cls follows
        // whichever size is kept.
        int w = 3840, h = 2160;
        boolean k4 = v.isSizeSupported(w, h);
        if (!k4) { w = 1920; h = 1080; }
        String cls = k4 ? "4K" : "1080p";
        // Reached only when even 1080p fails; then the separate width and height maxima are
        // printed instead of a class.
        if (!v.isSizeSupported(w, h))
            return v.getSupportedWidths().getUpper() + "×"
                    + v.getSupportedHeights().getUpper();
        double range = v.getSupportedFrameRatesFor(w, h).getUpper();
        int fps = (int) range;
        // Snaps down to the highest standard rate the decoder reaches: 60.0 gives 60, 119.0 gives
        // 60; a range under 24, e.g. 15.0, keeps its truncated value.
        for (int step : new int[]{24, 25, 30, 50, 60, 120})
            if (range >= step) fps = step;
        // Integer division, so 120_000_000 bit/s shows as 120 and anything under 1 Mb/s as 0.
        return cls + " " + fps + " fps, up to "
                + v.getBitrateRange().getUpper() / 1_000_000 + " Mb/s";
    }

    private static String join(Set<String> items) {
        StringBuilder j = new StringBuilder();
        // Comma-separated in the set's insertion order.
        for (String s : items) j.append(j.length() > 0 ? ", " : "").append(s);
        return j.toString();
    }

    /** The full panel for Details: all enabled system items. */
    public static String panel(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // Labels are padded to eight characters so values line up in a monospaced panel; the calls
        // set the panel's line order.
        add(sb, ctx, RAM, "RAM     ", null);
        add(sb, ctx, STORAGE, "Storage ", null);
        add(sb, ctx, HEAT, "Heat    ", null);
        add(sb, ctx, CPU, "CPU     ", null);
        add(sb, ctx, UPTIME, "Uptime  ", null);
        add(sb, ctx, SCREEN, "Screen  ", null);
        add(sb, ctx, AUDIO, "Audio   ", null);
        add(sb, ctx, VIDEO, "Video   ", null);
        // An empty builder means every item was off; trim() removes the final newline.
        return sb.length() == 0
                ? "All system items are switched off.\nOpen Settings → System items to turn some on."
                : sb.toString().trim();
    }

    private static void add(StringBuilder sb, Context ctx, int item, String label, String drop) {
        // Switched-off or hidden items add nothing, not even their label.
        if (!on(ctx, item)) return;
        String v;
        try {
            switch (item) {
                case RAM: v = ram(ctx); break;
                case STORAGE: v = storage(ctx); break;
                case HEAT: v = heat(ctx); break;
                case CPU: v = cpu(); break;
                case UPTIME: v = uptime(); break;
                case SCREEN: v = screen(ctx); break;
                case AUDIO: v = audio(ctx); break;
                // Only VIDEO reaches the default branch from panel().
                default: v = video();
            }
        } catch (Throwable ex) { v = "unavailable"; }
        sb.append(label).append(v).append('\n');
    }

    /** Compact extras for the quick overlay (chosen cheap items only, leading "  "). */
    public static String overlayExtra(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            // Each part begins with two spaces so the result can be appended directly after the
            // speed text; it is empty when no extra is on.
            if (on(ctx, OV_RAM)) sb.append("  RAM: ").append(ramPercent(ctx)).append('%');
            if (on(ctx, OV_CPU)) {
                String cpu = cpuShort();
                // cpuShort() returns "" when clocks are unreadable, so the CPU label is left out
                // rather than shown blank.
                if (!cpu.isEmpty()) sb.append("  CPU: ").append(cpu);
            }
            if (on(ctx, OV_HEAT)) sb.append("  Heat: ").append(heatShort(ctx));
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    private static int rank(int type) {
        // A higher number marks the better audio link; every type other than eARC and ARC ranks as
        // plain HDMI.
        return type == AudioDeviceInfo.TYPE_HDMI_EARC ? 3
                : type == AudioDeviceInfo.TYPE_HDMI_ARC ? 2 : 1;
    }
}
