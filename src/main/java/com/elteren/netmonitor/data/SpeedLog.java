/*
 * Turns a stream of down and up rate samples into history for graphs. sample folds each reading
 * into a ten-second accumulator and a one-minute accumulator. When a sample lands in a new slot,
 * the finished bucket goes into a 360-entry in-memory ring and the finished minute is appended as
 * a line to a file, which prune trims to two days. get builds a Series from the ring for the
 * 15-minute and hour views, or from the file for today, and stats formats its totals. The state is
 * static and shared: sample and clear hold the class lock, and get takes it while reading the
 * ring.
 */
package com.elteren.netmonitor.data;

import android.content.Context;

import com.elteren.netmonitor.net.Net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A rolling history of measured speeds.
 *
 * The recent past lives in memory: one entry per 10 seconds in a 360-slot ring,
 * which covers the last hour.
 *
 * Every minute is also written out to a small text file, where it is kept for two
 * days, as a single line per minute (mean down, mean up and peak down).
 */
public final class SpeedLog {

    /** Ten-second slots for one hour. */
    private static final int BUCKET_COUNT = 360;
    /**
     * Kept in the app's files directory, one line per minute: the minute number, then down, up and
     * peak, separated by |.
     */
    private static final String FILE = "speed.txt";
    private static final long MINUTE = 60000L;

    // Ring buffer of ten-second buckets (the last hour).
    private static final long[] bucketTime = new long[BUCKET_COUNT];
    private static final double[] bucketDown = new double[BUCKET_COUNT];
    private static final double[] bucketUp = new double[BUCKET_COUNT];
    private static final double[] bucketPeak = new double[BUCKET_COUNT];
    /**
     * The number of filled slots, at most BUCKET_COUNT; bucketHead is the next slot to write, so
     * the oldest entry sits bucketCount slots before it.
     */
    private static int bucketCount;
    private static int bucketHead;

    // The bucket and minute currently being filled.
    private static long minStart, accStart;
    /**
     * Sums of down and up plus the highest down rate; they become averages only when the minute or
     * bucket is flushed.
     */
    private static double minPeak, minUp, minDown, accPeak, accUp, accDown;
    private static int minCount, accCount;

    /**
     * Set after the first save in the process, so the file is pruned once before the first append.
     */
    private static boolean pruned;

    private SpeedLog() { }

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), FILE);
    }

    public static synchronized void clear(Context ctx) {
        bucketCount = bucketHead = 0;
        minStart = accStart = 0;
        minPeak = minUp = minDown = accPeak = accUp = accDown = 0;
        minCount = accCount = 0;
        file(ctx).delete();
    }

    /** rx and tx are the current down and up rates. */
    public static synchronized void sample(Context ctx, long now, double rx, double tx) {
        // Start of the ten-second slot; for example, now = 1,234,567 gives 1,230,000.
        long bucket = now - now % 10000;
        // Flushing happens only when a later sample arrives, so the bucket in progress is never in
        // the ring and a slot with no samples leaves no entry; after gaps, the ring spans more
        // than an hour.
        if (accStart != bucket) {
            // Skips the very first call, when accStart is still 0 and nothing has been summed.
            if (accCount > 0) {
                bucketTime[bucketHead] = accStart;
                bucketDown[bucketHead] = accDown / accCount;
                bucketUp[bucketHead] = accUp / accCount;
                bucketPeak[bucketHead] = accPeak;
                bucketHead = (bucketHead + 1) % BUCKET_COUNT;
                // Once the ring is full, the count stays at 360 and the head overwrites the oldest
                // bucket.
                if (bucketCount < BUCKET_COUNT) bucketCount++;
            }
            accStart = bucket;
            accPeak = accUp = accDown = 0;
            accCount = 0;
        }
        accDown += rx;
        accUp += tx;
        accPeak = Math.max(accPeak, rx);
        accCount++;

        long minute = now - now % MINUTE;
        if (minStart != minute) {
            if (minCount > 0) {
                // The minute number counts minutes since the epoch; a minute starting at 120,000
                // ms is saved as 2.
                save(ctx, minStart / MINUTE,
                        minDown / minCount, minUp / minCount, minPeak);
            }
            minStart = minute;
            minPeak = minUp = minDown = 0;
            minCount = 0;
        }
        minDown += rx;
        minUp += tx;
        minPeak = Math.max(minPeak, rx);
        minCount++;
    }

    private static void save(Context ctx, long minute, double rx, double tx, double peak) {
        if (!pruned) {
            prune(ctx);
            pruned = true;
        }
        try (FileWriter out = new FileWriter(file(ctx), true)) {
            // Values are rounded to whole numbers; Locale.US keeps the digits plain, so Long and
            // Double parsing can read them back.
            out.write(String.format(Locale.US, "%d|%.0f|%.0f|%.0f\n",
                    minute, rx, tx, peak));
        } catch (Exception ignored) { }
        // Minute numbers divisible by 1440 start a UTC day, so the file is trimmed again whenever
        // that minute is flushed.
        if (minute % (60 * 24) == 0) prune(ctx);
    }

    private static void prune(Context ctx) {
        // The cutoff comes from the clock, not the minute being saved: lines more than 2880
        // minutes older than now are dropped.
        long cutoff = System.currentTimeMillis() / MINUTE - 60 * 24 * 2;   // two days
        List<String> keep = new ArrayList<>();
        for (String line : lines(ctx)) {
            try {
                if (Long.parseLong(line.split("\\|")[0]) >= cutoff) keep.add(line);
            } catch (Exception e) {
                // Drop anything that does not parse.
            }
        }
        // Rewrites the whole file with only the kept lines.
        try (FileWriter out = new FileWriter(file(ctx), false)) {
            for (String line : keep) out.write(line + "\n");
        } catch (Exception ignored) { }
    }

    private static List<String> lines(Context ctx) {
        List<String> out = new ArrayList<>();
        File f = file(ctx);
        // A missing file gives an empty list; a read error returns the lines read so far.
        if (!f.exists()) return out;
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = in.readLine()) != null) out.add(line);
        } catch (Exception ignored) { }
        return out;
    }

    /** What the graph needs to draw: one value per column plus the headline figures. */
    public static final class Series {
        /**
         * Until get's final loop, down and up hold sums; after it, they hold per-column averages.
         */
        public double[] down, up;
        public boolean[] has;       // true where a column has a sample
        public double busiest;      // highest average rate in a column
        public double peak;         // highest peak rate
        /**
         * Each sample adds its rate times its span, 10 seconds for a ring bucket or 60 for a file
         * line, with the fraction cut off.
         */
        public long usedDown, usedUp;   // amount over the period
        public String caption;      // "last 15 min", "last hour", ...
        public int filled;          // columns that actually have a sample
    }

    /** Speed history for a graph: mode 3 is today, 1 the last 15 minutes, anything else the last hour. */
    public static Series get(Context ctx, int mode) {
        long now = System.currentTimeMillis();
        long start;
        long cell;
        if (mode == 3) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            start = cal.getTimeInMillis();
            cell = 300000;            // five-minute columns
        } else {
            // Ten-second columns: 15 minutes gives 90 of them, and an hour gives 360.
            start = now - (mode == 1 ? 15 : 60) * MINUTE;
            cell = 10000;
        }
        // Round up, or a half-finished bucket at the far end is cut off.
        int width = (int) Math.max(1, (now - start + cell - 1) / cell);

        // For today at 10:02 local time, 602 minutes have passed, which is 120.4 five-minute cells
        // and rounds up to 121 columns.
        Series out = new Series();
        out.down = new double[width];
        out.up = new double[width];
        out.has = new boolean[width];
        int[] samples = new int[width];

        if (mode == 3) {
            for (String line : lines(ctx)) {
                try {
                    String[] parts = line.split("\\|");
                    // Lines before midnight or not yet in the past are skipped; each minute goes
                    // to the column its start falls in, and minutes that share a column are
                    // averaged later.
                    long when = Long.parseLong(parts[0]) * MINUTE;
                    if (when < start || when >= now) continue;
                    double rx = Double.parseDouble(parts[1]);
                    double tx = Double.parseDouble(parts[2]);
                    double pk = Double.parseDouble(parts[3]);
                    add(out, samples, (int) ((when - start) / cell), rx, tx, pk, 60);
                } catch (Exception ignored) { }
            }
        } else {
            synchronized (SpeedLog.class) {
                for (int i = 0; i < bucketCount; i++) {
                    // Walks from oldest to newest: with head 10 and count 10, i = 0 gives slot 0;
                    // with a full ring and head 5, i = 0 gives slot 5.
                    int slot = (bucketHead - bucketCount + i + BUCKET_COUNT) % BUCKET_COUNT;
                    if (bucketTime[slot] < start) continue;
                    // Clamped, so a bucket never indexes past the last column.
                    int col = (int) Math.min(width - 1, (bucketTime[slot] - start) / cell);
                    add(out, samples, col, bucketDown[slot], bucketUp[slot], bucketPeak[slot], 10);
                }
            }
        }

        for (int i = 0; i < width; i++) {
            if (samples[i] > 0) {
                // Divides the sums by the samples in the column; empty columns stay 0 with has
                // false.
                out.down[i] /= samples[i];
                out.up[i] /= samples[i];
                out.busiest = Math.max(out.busiest, out.down[i]);
                out.filled++;
            }
        }
        out.caption = mode == 3 ? "today (5-min averages)"
                : mode == 1 ? "last 15 min" : "last hour";
        return out;
    }

    private static void add(Series out, int[] samples, int col,
                            double rx, double tx, double peak, int seconds) {
        // Out-of-range columns are dropped, and their amounts are not counted in the totals.
        if (col < 0 || col >= out.down.length) return;
        out.down[col] += rx;
        out.up[col] += tx;
        out.has[col] = true;
        samples[col]++;
        out.peak = Math.max(out.peak, peak);
        out.usedDown += (long) (rx * seconds);
        out.usedUp += (long) (tx * seconds);
    }

    /** The headline figures as one line. */
    public static String stats(Series s) {
        // With no samples, the result is an empty string rather than zero figures.
        if (s.filled == 0) return "";
        return "Busiest ↓ " + Net.rate(s.busiest)
                + "     Peak ↓ " + Net.rate(s.peak)
                + "     Used ↓ " + Net.bytes(s.usedDown) + " ↑ " + Net.bytes(s.usedUp);
    }
}
