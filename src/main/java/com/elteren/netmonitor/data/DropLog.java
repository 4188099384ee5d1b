/*
 * Keeps a log of internet drops in drops.txt in the app's files directory. `add` reads every line
 * through `lines`, appends one, trims the oldest beyond KEEP and rewrites the file. `countToday`
 * and `text` only read through `lines`. The write paths and `lines` are synchronized on the class,
 * so one add's read-trim-write does not interleave with another add or a clear.
 */
package com.elteren.netmonitor.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log of internet drops.
 *
 * Format: one "epochMillis|gapMillis" line per drop, keep the newest KEEP.
 */
public final class DropLog {

    /**
     * When the 101st drop is added, the oldest one is removed.
     */
    private static final int KEEP = 100;

    private DropLog() {}

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "drops.txt");
    }

    public static synchronized void clear(Context ctx) {
        file(ctx).delete();
    }

    /**
     * Oldest entries sit at the front of the list, so trimming removes from index 0. The file is
     * opened in overwrite mode, and write errors are swallowed, so the call never throws.
     */
    public static synchronized void add(Context ctx, long startMillis,
            long gapMillis) {
        List<String> lines = lines(ctx);
        lines.add(startMillis + "|" + gapMillis);
        while (lines.size() > KEEP) lines.remove(0);
        try (FileWriter w = new FileWriter(file(ctx), false)) {
            for (String l : lines) w.write(l + "\n");
        } catch (Exception ignored) {}
    }

    /**
     * A missing file gives an empty list, and lines without '|' are skipped. On a read error, the
     * lines read so far are still returned.
     */
    private static synchronized List<String> lines(Context ctx) {
        List<String> out = new ArrayList<>();
        File f = file(ctx);
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.contains("|")) out.add(line);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Drops since local midnight today. */
    public static int countToday(Context ctx) {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        long midnight = startOfDay.getTimeInMillis();
        int n = 0;
        for (String l : lines(ctx)) {
            // The first field is the drop's start time in epoch millis.
            if (Long.parseLong(l.split("\\|")[0]) >= midnight) n++;
        }
        return n;
    }

    /** The drops for the text view, newest first. */
    public static String text(Context ctx, int max) {
        List<String> lines = lines(ctx);
        if (lines.isEmpty()) {
            return "No drops recorded.\n\n"
                    + "Drops are logged while\nthe TV is switched on.";
        }
        SimpleDateFormat when = new SimpleDateFormat("EEE d MMM  HH:mm",
                Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        // Walks from the newest line backwards and stops after max entries.
        for (int i = lines.size() - 1; i >= 0 && shown < max; i--, shown++) {
            String[] p = lines.get(i).split("\\|");
            // The gap is shown as at least 1 second: 400 ms shows as "1 s", and 125000 ms becomes
            // 125 s, shown as "2 min 5 s".
            long secs = Math.max(1, Long.parseLong(p[1]) / 1000);
            String length = secs < 60
                    ? secs + " s"
                    : (secs / 60) + " min " + (secs % 60) + " s";
            sb.append(when.format(new Date(Long.parseLong(p[0]))))
                    .append("  ").append(length).append('\n');
        }
        // The total counts every stored drop, not only the ones shown.
        return sb.append("\nTotal logged: ").append(lines.size()).toString();
    }
}
